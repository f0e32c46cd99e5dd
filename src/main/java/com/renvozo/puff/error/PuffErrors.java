/*
 * Builds failed UploadResults with fixed negative codes and classifies errors. toErrorCode maps an
 * exception to a code, and the two predicates sort codes into network and server groups.
 */
package com.renvozo.puff.error;

import com.renvozo.puff.PuffModels;
import com.renvozo.puff.uploader.library.error.CancelledException;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class PuffErrors {
    public static PuffModels.UploadResult createCancelledError() {
        PuffModels.PuffError error = new PuffModels.PuffError("upload", "cancelled by user", -2);
        return new PuffModels.UploadResult(error);
    }

    public static PuffModels.UploadResult createFileError(String message) {
        PuffModels.PuffError error = new PuffModels.PuffError("upload", message, -3);
        return new PuffModels.UploadResult(error);
    }

    public static PuffModels.UploadResult createRequestError(String message) {
        PuffModels.PuffError error = new PuffModels.PuffError("upload", message, -4);
        return new PuffModels.UploadResult(error);
    }

    public static PuffModels.UploadResult createResponseError(String message) {
        PuffModels.PuffError error = new PuffModels.PuffError("upload", message, -5);
        return new PuffModels.UploadResult(error);
    }

    /**
     * Checks run in order and the first match wins. -2 matches createCancelledError's code, and
     * any exception that matches nothing gives -999.
     */
    public static int toErrorCode(Throwable e) {
        String msg = e.getMessage();
        if (e instanceof CancelledException) {
            return -2;
        } else if (e instanceof UnknownHostException) {
            return -1003;
        } else if (msg != null && msg.indexOf("Broken pipe") == 0) {
            // Reached on message text, not type: only a message that starts with "Broken pipe"
            // gives this code, and the test runs before the timeout and connect checks.
            return -1005;
        } else if (e instanceof SocketTimeoutException) {
            return -1001;
        } else if (e instanceof ConnectException) {
            return -1004;
        } else if (e instanceof FileNotFoundException) {
            return -1;
        } else if (e instanceof FileSizeException) {
            return -20005;
        } else {
            return -999;
        }
    }

    /**
     * True only for the five listed codes, for example -1001 from a SocketTimeoutException.
     */
    public static boolean isNetworkError(int code) {
        return code == -1 || code == -1003 || code == -1004 || code == -1001
                || code == -1005;
    }

    public static boolean isServerError(int code) {
        // Examples: 503 gives true, 579 false, 404 false and 996 true.
        return (code >= 500 && code < 600 && code != 579) || code == 996;
    }
}
