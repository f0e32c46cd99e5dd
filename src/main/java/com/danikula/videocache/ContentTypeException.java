package com.danikula.videocache;

import java.io.IOException;

/** A video address answered with a body that is not video; the content type it sent is kept. */
public class ContentTypeException extends IOException {
    private final String contentType;

    public ContentTypeException(String message, String contentType) {
        super(message);
        this.contentType = contentType;
    }
}
