/*
 * A progress-dialog task whose runTask encodes the image at sourcePath for the facebook channel,
 * then passes that path with the stored title, text, link and image URL to
 * shareHelper.dispatchShareOnUiThread.
 */
package com.renvozo.meitupic.framework.share;

import android.app.Activity;
import android.content.Context;

import com.renvozo.library.uxkit.widget.MtprogressDialog;

import encoder.ShareImageEncoder;

class MtxxShareUtil$1 extends MtprogressDialog {
    String sourcePath;
    Context context;
    String title;
    String text;
    String link;
    String imageUrl;
    ShareHelper shareHelper;

    @Override
    public void runTask() {
        final String facebookSharePath = new ShareImageEncoder().encodeForChannel(sourcePath, "facebook");
        shareHelper.dispatchShareOnUiThread((Activity)context, title, text, facebookSharePath, link, imageUrl, 0, false);
    }

    /**
     * runTask reads every field, so callers must set them all first; context must be an Activity
     * or the cast throws.
     */
    protected MtxxShareUtil$1() {
        super(null, false);
    }
}
