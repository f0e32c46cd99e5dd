/*
 * Holds three lists of tracking url strings, impression, view and click, and carries them across a
 * Parcel in that order. writeStringList writes them, and the protected constructor that CREATOR
 * calls reads them back with createStringArrayList. No setters exist, so within this class only
 * that constructor assigns the lists.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.util.List;

/**
 * The third-party tracking urls of an ad item in a feed list: those to call when it is shown
 * (impression), viewed and clicked.
 */
public class TrackingBean extends BaseBean implements Parcelable {
    private List<String> impression;
    private List<String> view;
    private List<String> click;

    public TrackingBean() {
    }

    protected TrackingBean(Parcel in) {
        // createStringArrayList returns null where a null list was written. Each getter can
        // therefore return null after a Parcel round trip, just as it could before, so callers
        // must check.
        impression = in.createStringArrayList();
        view = in.createStringArrayList();
        click = in.createStringArrayList();
    }

    public static final Creator<TrackingBean> CREATOR = new Creator<TrackingBean>() {
        @Override
        public TrackingBean createFromParcel(Parcel in) {
            return new TrackingBean(in);
        }

        @Override
        public TrackingBean[] newArray(int size) {
            return new TrackingBean[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(impression);
        dest.writeStringList(view);
        dest.writeStringList(click);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<String> getImpression() {
        return impression;
    }

    public List<String> getView() {
        return view;
    }

    public List<String> getClick() {
        return click;
    }
}
