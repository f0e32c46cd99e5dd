/*
 * Adds no state to its parent and parcels exactly as the parent does; its own CREATOR lets a
 * parcel be read back as this subtype.
 */
package com.renvozo.library.media.model.mv;

import android.os.Parcel;

public class MVInfo extends BaseMVInfo {

    public MVInfo() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Reads the parent's fields in the parent's order, since nothing more is written here.
     */
    protected MVInfo(Parcel in) {
        super(in);
    }

    public static final Creator<MVInfo> CREATOR = new Creator<MVInfo>() {
        @Override
        public MVInfo createFromParcel(Parcel source) {
            return new MVInfo(source);
        }

        @Override
        public MVInfo[] newArray(int size) {
            return new MVInfo[size];
        }
    };
}
