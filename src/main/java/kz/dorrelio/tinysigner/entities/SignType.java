/*
 * Lists the kinds of signing request, including signing a file from a URL or a local path, and a
 * download progress report.
 */
package kz.dorrelio.tinysigner.entities;

public enum SignType {
    SIGN_JSON,
    SIGN_FILE,
    SIGN_FILE_URL,
    SIGN_FILE_LOCAL,
    DOWNLOAD_PROGRESS_SIGN
}
