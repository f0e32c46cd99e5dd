/*
 * Carries one ExposeInfo, which starts as a new empty instance, and moves it through Android
 * Parcels. writeToParcel writes only that field, and the Parcel constructor reads it back with
 * ExposeInfo's class loader, so any field added later must be written and read in the same order.
 */
package com.renvozo.mtcommunity.common.bean.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.mtcommunity.common.bean.ExposeInfo;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

public class ExposableBean extends BaseBean implements Parcelable {

    private ExposeInfo mExposeInfo = new ExposeInfo();

    public ExposeInfo getExposeInfo() {
        return mExposeInfo;
    }

    public void setExposeInfo(ExposeInfo exposeInfo) {
        mExposeInfo = exposeInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mExposeInfo, flags);
    }

    public ExposableBean() {
    }

    protected ExposableBean(Parcel in) {
        this.mExposeInfo = in.readParcelable(ExposeInfo.class.getClassLoader());
    }

}
