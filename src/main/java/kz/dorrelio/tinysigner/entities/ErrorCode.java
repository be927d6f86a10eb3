/*
 * Maps each failure kind to a fixed integer code reported to callers. The numbers are set
 * explicitly, so MALFORMED_URL is 17 even though it is declared between 9 and 10.
 */
package kz.dorrelio.tinysigner.entities;

public enum ErrorCode {
    SUCCESS(0),
    GENERAL(1),
    USER_CANCELED(2),
    RESOURCE_ACCESS_ERROR(3),
    RESOURCE_NOT_FOUND(4),
    INTERNAL_NETWORK_ERROR(5),
    SERVER_UNAVAILABLE(6),
    INVALID_REQUEST(7),
    GENERAL_NETWORK_ERROR(8),
    SSL_HANDSHAKE_EXCEPTION(9),
    MALFORMED_URL(17),
    FILE_SAVING_ERROR(10),
    NO_FILE_FOUND(11),
    INVALID_FILE_FORMAT(12),
    MODULE_IN_PROCESS(13),
    MODULE_NOT_IN_PROCESS(14),
    INVALID_ARGS(15),
    INVALID_MODULE_METHOD_NAME(16);

    private int errorCode;

    ErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Use this value rather than ordinal(), because the two differ from MALFORMED_URL onward.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
