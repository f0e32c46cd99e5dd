/*
 * Holds one timed text segment that Gson reads from the JSON keys bg, ed, si and onebest, and
 * passes it between Android components as a Parcelable. Writing to a Parcel and the Parcel
 * constructor share one fixed field order, and the copy constructor clones all four fields.
 */
package com.renvozo.app.text.video.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AudioSentenceBean implements Parcelable {

    @SerializedName("bg")
    private long sTime;
    @SerializedName("ed")
    private long eTime;
    @SerializedName("si")
    private String si;
    @SerializedName("onebest")
    private String text;

    public AudioSentenceBean() {
    }

    public String getText() {
        return text;
    }

    public long geteTime() {
        return eTime;
    }

    public long getsTime() {
        return sTime;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void seteTime(long eTime) {
        this.eTime = eTime;
    }

    public void setsTime(long sTime) {
        this.sTime = sTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is sTime, eTime, si, text, and the Parcel constructor reads in the same
        // order; reordering either side shifts every later value.
        dest.writeLong(this.sTime);
        dest.writeLong(this.eTime);
        dest.writeString(si);
        dest.writeString(this.text);
    }

    /**
     * Copy constructor
     */
    public AudioSentenceBean(AudioSentenceBean obj) {
        // A null source leaves times at 0 and strings null, the same state as the no-arg
        // constructor.
        if (obj != null) {
            this.sTime = obj.sTime;
            this.eTime = obj.eTime;
            this.si = obj.si;
            this.text = obj.text;
        }
    }

    protected AudioSentenceBean(Parcel in) {
        this.sTime = in.readLong();
        this.eTime = in.readLong();
        this.si = in.readString();
        this.text = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel; newArray only
     * allocates an empty typed array.
     */
    public static final Parcelable.Creator<AudioSentenceBean> CREATOR = new Parcelable.Creator<AudioSentenceBean>() {
        @Override
        public AudioSentenceBean createFromParcel(Parcel source) {
            return new AudioSentenceBean(source);
        }

        @Override
        public AudioSentenceBean[] newArray(int size) {
            return new AudioSentenceBean[size];
        }
    };
}
