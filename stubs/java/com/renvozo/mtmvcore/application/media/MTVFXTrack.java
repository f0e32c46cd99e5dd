package com.renvozo.mtmvcore.application.media;

import com.renvozo.media.mtmvcore.MTITrack;

/**
 * Stand-in for an effect track of the native video engine (the engine is not part of this build):
 * a music track over the timeline's groups, which keeps its file, span and settings.
 */
public class MTVFXTrack extends MTITrack {

    protected MTVFXTrack(String source, long startPos, long duration, long sourceStart) {
        super(source, startPos, duration, sourceStart);
    }

    /** The music of the file from sourceStart on, played on the timeline from startPos for duration ms. */
    public static MTVFXTrack creatMusic(String path, long startPos, long duration, long sourceStart) {
        return new MTVFXTrack(path, startPos, duration, sourceStart);
    }
}
