/*
 * Packs the fourteen arguments of one share into final fields at construction, so the work can be
 * posted and run later. When run, it calls the static ShareHelper.dispatchMtShare with the helper
 * first and the rest in the constructor's order. Until it runs, it keeps a reference to the
 * Activity and the cover Bitmap it was given.
 */
package com.renvozo.meitupic.framework.share;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Runs one community or video share of ShareHelper on the UI thread: hands its arguments to
 * ShareHelper.dispatchMtShare.
 */
class DetailLayoutListener implements Runnable {
    private final ShareHelper helper;
    private final String url;
    private final boolean toMTCmtyOrIsVideo;
    private final String whichSns;
    private final Activity activity;
    private final String shareText;
    private final String contentTitle;
    private final String imagePath;
    private final int functionId;
    private final boolean showToast;
    private final String source;
    private final Bitmap coverBmp;
    private final int videoWidth;
    private final int videoHeight;

    /**
     * Only stores its arguments; nothing is checked or copied, so the Bitmap and Activity are the
     * caller's own objects.
     */
    DetailLayoutListener(ShareHelper helper, String url, boolean toMTCmtyOrIsVideo, String whichSns,
                         Activity activity, String shareText, String contentTitle, String imagePath,
                         int functionId, boolean showToast, String source, Bitmap coverBmp,
                         int videoWidth, int videoHeight) {
        this.helper = helper;
        this.url = url;
        this.toMTCmtyOrIsVideo = toMTCmtyOrIsVideo;
        this.whichSns = whichSns;
        this.activity = activity;
        this.shareText = shareText;
        this.contentTitle = contentTitle;
        this.imagePath = imagePath;
        this.functionId = functionId;
        this.showToast = showToast;
        this.source = source;
        this.coverBmp = coverBmp;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    @Override
    public void run() {
        // The argument order must match the constructor's, since several neighbouring parameters
        // share a type and a swap would still compile.
        ShareHelper.dispatchMtShare(helper, url, toMTCmtyOrIsVideo, whichSns, activity, shareText,
                contentTitle, imagePath, functionId, showToast, source, coverBmp, videoWidth, videoHeight);
    }
}
