/*
 * Adds the scene and the message to the base extras; the message writes its text and then its
 * media's keys.
 */
package com.renvozo.meipaimv.sdk.modelmsg;

import android.os.Bundle;

import com.renvozo.meipaimv.sdk.modelbase.BaseRequest;

/** Shares a message with the video app (command 1); scene 1 for pictures, 0 for a video. */
public class MeipaiSendMessageRequest extends BaseRequest {
    private MeipaiMessage message;
    private int scene;

    public void setMessage(MeipaiMessage message) {
        this.message = message;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public boolean checkArgs() {
        return message != null && message.checkArgs();
    }

    @Override
    public void toBundle(Bundle bundle) {
        // The base writes command type 1 and the transaction before the scene and message keys go
        // in.
        super.toBundle(bundle);
        bundle.putInt("mp_scene", scene);
        // Call only after checkArgs is true, since the message is used here without a null check.
        message.toBundle(bundle);
    }
}
