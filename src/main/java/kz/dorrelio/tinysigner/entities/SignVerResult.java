/*
 * Outcome of a signature check, given as a localized word.
 */
package kz.dorrelio.tinysigner.entities;

import kz.dorrelio.tinysigner.utils.Utils;

public enum SignVerResult {
    OK("success"),
    FAILED("failed");

    private String keyForI18N;

    SignVerResult(String keyForI18N) {
        this.keyForI18N = keyForI18N;
    }

    /**
     * Looks the text up through Utils.getI18nMessage on every call instead of storing it.
     */
    public String getResult() {
        return Utils.getI18nMessage(keyForI18N);
    }
}
