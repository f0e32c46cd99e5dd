package com.renvozo.media.mtmvcore;

/**
 * Stand-in for a picture track of the native video engine (the engine is not part of this
 * build): it keeps the picture and its span.
 */
public class MTSpriteTrack extends MTITrack {

    protected MTSpriteTrack(String source, long startPos, long duration) {
        super(source, startPos, duration, 0);
    }

    public static MTSpriteTrack CreatePictureTrack(String path, long startPos, long duration) {
        return new MTSpriteTrack(path, startPos, duration);
    }
}
