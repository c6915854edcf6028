// Stand-in for media3-transformer's export exception: why an export failed, with its error code.
package androidx.media3.transformer;

import androidx.media3.common.PlaybackException;

public final class ExportException extends Exception {
    static final int ERROR_CODE_UNSPECIFIED = 1000;
    static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
    static final int ERROR_CODE_MUXING_FAILED = 7001;

    private final int errorCode;

    ExportException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** The error code's name, e.g. "ERROR_CODE_IO_BAD_HTTP_STATUS". */
    public String getErrorCodeName() {
        if (errorCode == ERROR_CODE_UNSPECIFIED) return "ERROR_CODE_UNSPECIFIED";
        if (errorCode == ERROR_CODE_MUXING_FAILED) return "ERROR_CODE_MUXING_FAILED";
        // Input/output codes are the player's, under the same names.
        if (errorCode >= 2000 && errorCode < 3000) return PlaybackException.getErrorCodeName(errorCode);
        // Only these two codes and the 2000s are named here; media3 names every code it defines.
        return "invalid error code";
    }
}
