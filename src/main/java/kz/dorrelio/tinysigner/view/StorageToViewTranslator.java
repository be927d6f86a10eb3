/*
 * Maps keystore type names to i18n message keys, so a type can be shown in the user's language and
 * mapped back from that label. Both directions return the input unchanged when no entry matches,
 * so unknown types pass through as raw text.
 */
package kz.dorrelio.tinysigner.view;

import java.util.HashMap;
import java.util.Map;

import kz.dorrelio.tinysigner.utils.Utils;

public class StorageToViewTranslator {

    public final static Map<String, String> translatorMap = new HashMap<>();

    static {
        translatorMap.put("PKCS12", "view.pkcs12.label");
        translatorMap.put("AKKZIDCardStore", "view.akkzid.card.store.label");
        translatorMap.put("AKKaztokenStore", "view.ak.kaztoken.label");
    }

    /**
     * Translates every entry's label and compares it with the given text. If two labels translate
     * the same, HashMap iteration order decides which key is returned.
     */
    public static String viewToStorage(String view) {
        for(Map.Entry<String,String> pair: translatorMap.entrySet()) {
            if(Utils.getI18nMessage(pair.getValue()).equals(view)) {
                return pair.getKey();
            }
        }
        return view;
    }

    public static String storageToView(String storage) {
        if (!translatorMap.containsKey(storage)) {
            return storage;
        }
        return Utils.getI18nMessage(translatorMap.get(storage));
    }
}
