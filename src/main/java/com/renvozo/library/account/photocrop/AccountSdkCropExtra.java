package com.renvozo.library.account.photocrop;

import java.io.Serializable;

/**
 * The crop box of the photo crop screen: its width-to-height ratio, padding, corner radius and
 * frame width (pixels).
 */
public class AccountSdkCropExtra implements Serializable {
    public float mClipBoxRatio = 1f;
    public int mClipBoxPadding;
    public float mClipBoxRadius;
    public float mClipBoxWidth;
}
