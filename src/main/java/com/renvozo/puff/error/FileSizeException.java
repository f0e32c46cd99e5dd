package com.renvozo.puff.error;

import java.io.IOException;

/**
 * A file that can't be uploaded for its size: empty, or larger than its token allows.
 */
public class FileSizeException extends IOException {
    public FileSizeException(String message) {
        super(message);
    }
}
