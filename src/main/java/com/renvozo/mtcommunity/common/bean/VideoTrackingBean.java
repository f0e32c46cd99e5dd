/*
 * Carries a time string and an array of URLs as a Parcelable value, written by writeToParcel and
 * read back in the same order by the Parcel constructor that CREATOR calls.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

public class VideoTrackingBean extends BaseBean implements Parcelable {
    public String time;
    public String[] urls;

    public VideoTrackingBean() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(time);
        // A null array is written as a length of -1 and comes back as null from createStringArray.
        dest.writeStringArray(urls);
    }

    protected VideoTrackingBean(Parcel in) {
        time = in.readString();
        urls = in.createStringArray();
    }

    public static final Creator<VideoTrackingBean> CREATOR = new Creator<VideoTrackingBean>() {
        @Override
        public VideoTrackingBean createFromParcel(Parcel in) {
            return new VideoTrackingBean(in);
        }

        @Override
        public VideoTrackingBean[] newArray(int size) {
            return new VideoTrackingBean[size];
        }
    };
}
