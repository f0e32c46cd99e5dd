/*
 * Parcelable record of one voice option with a name, an icon, a vcn string, a local effect package
 * path and a selection flag. Only name, icon and vcn cross a parcel.
 */
package com.renvozo.app.meitucamera.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ChangeVoiceBean implements Parcelable {

    private String name;
    private String vcn;
    private String icon;
    private String voicePath;//下载到本地的配音效果包位置
    private boolean checked;//是否被选中

    public ChangeVoiceBean() {
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getVcn() {
        return vcn;
    }

    public String getVoicePath() {
        return voicePath;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVcn(String vcn) {
        this.vcn = vcn;
    }

    public void setVoicePath(String voicePath) {
        this.voicePath = voicePath;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.icon);
        dest.writeString(this.vcn);
    }

    /**
     * Reads in the same order as writeToParcel; voicePath stays null and checked stays false in
     * the rebuilt object.
     */
    protected ChangeVoiceBean(Parcel in) {
        this.name = in.readString();
        this.icon = in.readString();
        this.vcn = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a parcel and to allocate typed arrays.
     */
    public static final Creator<ChangeVoiceBean> CREATOR = new Creator<ChangeVoiceBean>() {
        @Override
        public ChangeVoiceBean createFromParcel(Parcel source) {
            return new ChangeVoiceBean(source);
        }

        @Override
        public ChangeVoiceBean[] newArray(int size) {
            return new ChangeVoiceBean[size];
        }
    };
}
