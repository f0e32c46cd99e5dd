package com.renvozo.library.media.model.mv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One source (picture or video) of an MV; parcelled by its subclass, after this part.
 */
public abstract class AbsMVMetadata implements Parcelable {

    protected AbsMVMetadata() {
    }

    protected AbsMVMetadata(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
