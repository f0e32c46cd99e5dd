package com.renvozo.libmtsns.framwork.i;

import share.ShareResult;

/**
 * Stand-in for the outside share/sign-in SDK's listener: the callbacks its callers override.
 * The stand-in platforms call onCancel (no share app is installed), save Weibo's sign-in.
 */
public abstract class ShareListener {

    public void onCancel(SharePlatform2 platform, int shareType) {
    }

    public void onResult(SharePlatform2 platform, int shareType, ShareResult result, Object... extra) {
    }

    public void onStatus(SharePlatform2 platform, int shareType, ShareResult result, Object... extra) {
    }

    public void onStatus(SharePlatform2 platform, int shareType) {
    }

    public void onActionStart(SharePlatform2 platform, int flags) {
    }

    public void onProgressUpdate(SharePlatform2 platform, int currentSize, int totalSize) {
    }

    public void onActionResult(SharePlatform2 platform, int flags, ShareResult result, Object... extra) {
    }
}
