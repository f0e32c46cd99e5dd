package com.renvozo.meitupic.camera;

import android.os.Parcelable;

/**
 * The parameters that a camera screen hands on to the next screen in its intent.
 */
public abstract class BaseIntentExtra implements Parcelable {
}
