/*
 * Puts media type "image" and the picture's path into the extras; checkArgs fails for a null or
 * empty path.
 */
package com.renvozo.meipaimv.sdk.modelmsg;

import android.os.Bundle;
import android.text.TextUtils;

/** One picture to share, by path. */
public class MeipaiImageObject extends MeipaiMediaObject {
    public String imagePath;

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(imagePath);
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("mp_media_type", "image");
        bundle.putString("mp_image_path", imagePath);
    }
}
