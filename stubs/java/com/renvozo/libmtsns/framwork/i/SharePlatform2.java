package com.renvozo.libmtsns.framwork.i;

import android.app.Activity;

/**
 * Stand-in for the outside share/sign-in SDK's platform base (sign-in and share services are not
 * rebuilt). No platform app is installed here: every share or sign-in action reports "cancelled"
 * to its listener and nothing is ever authorised.
 */
public abstract class SharePlatform2 {
    private final Activity activity;
    private ShareListener shareListener;

    public SharePlatform2(Activity activity) {
        this.activity = activity;
    }

    public Activity getContext() {
        return activity;
    }

    public void setShareListener(ShareListener listener) {
        shareListener = listener;
    }

    public boolean isAuthorized() {
        return false;
    }

    public void authorize() {
        cancel(0);
    }

    public void authorize(Object params) {
        cancel(0);
    }

    public void share(Object params) {
        cancel(0);
    }

    public void release() {
        shareListener = null;
    }

    /** Reports "not installed / cancelled" for the given action type. */
    protected void cancel(int shareType) {
        if (shareListener != null) {
            shareListener.onCancel(this, shareType);
        }
    }
}
