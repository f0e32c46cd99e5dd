package com.renvozo.meipaimv.sdk.modelmsg;

import android.os.Bundle;

/** A message to the video app: its media and the text that goes with it (set by reflection). */
public class MeipaiMessage {
    private String textPlus;
    private MeipaiMediaObject mediaObject;

    public void setMediaObject(MeipaiMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    boolean checkArgs() {
        return mediaObject != null && mediaObject.checkArgs();
    }

    void toBundle(Bundle bundle) {
        bundle.putString("mp_message_text", textPlus);
        mediaObject.toBundle(bundle);
    }
}
