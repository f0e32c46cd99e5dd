package com.renvozo.meipaimv.sdk.modelmsg;

import android.os.Bundle;
import android.text.TextUtils;

/** Several pictures that the video app makes a photo movie of; their paths in one text. */
public class MeipaiPhotoMVObject extends MeipaiMediaObject {
    public String imagePaths;

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(imagePaths);
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("mp_media_type", "photo_mv");
        bundle.putString("mp_image_paths", imagePaths);
    }
}
