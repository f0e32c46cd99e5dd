package com.renvozo.meipaimv.sdk.modelmsg;

import android.os.Bundle;

/** The media of a message to the video app: a picture, several pictures or a video, by path. */
public abstract class MeipaiMediaObject {

    /** True when the media names a file to share. */
    public abstract boolean checkArgs();

    public abstract void toBundle(Bundle bundle);
}
