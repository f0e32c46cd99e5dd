package com.danikula.videocache;

/** The dispatch table holds no file of the asked bitrate and codec (or the source changed). */
public class BitrateNotFoundException extends ProxyCacheException {
    public BitrateNotFoundException(String message) {
        super(message);
    }
}
