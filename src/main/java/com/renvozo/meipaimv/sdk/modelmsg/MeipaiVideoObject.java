/*
 * Puts media type "video" and the video's path into the extras; checkArgs fails for a null or
 * empty path.
 */
package com.renvozo.meipaimv.sdk.modelmsg;

import android.os.Bundle;
import android.text.TextUtils;

/** One video to share, by path. */
public class MeipaiVideoObject extends MeipaiMediaObject {
    public String videoPath;

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(videoPath);
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("mp_media_type", "video");
        bundle.putString("mp_video_path", videoPath);
    }
}
