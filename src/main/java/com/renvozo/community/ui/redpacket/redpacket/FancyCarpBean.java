/*
 * Data holder for the carp reward's count, type, display flag, message and browse count, made
 * Parcelable so it can be put in a Bundle or Intent. writeToParcel and the Parcel constructor must
 * handle the same five fields in the same order: num, type, is_show, msg, browse_num.
 */
package com.renvozo.community.ui.redpacket.redpacket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 锦鲤
 */
public class FancyCarpBean implements Parcelable {

    private int num;
    private int type;
    private int is_show;
    private String msg;
    private int browse_num;

    public int getBrowse_num() {
        return browse_num;
    }

    public int getIs_show() {
        return is_show;
    }

    public String getMessage() {
        return msg;
    }

    public int getNum() {
        return num;
    }

    public int getType() {
        return type;
    }

    public void setBrowse_num(int browse_num) {
        this.browse_num = browse_num;
    }

    public void setIs_show(int is_show) {
        this.is_show = is_show;
    }

    public void setMessage(String message) {
        this.msg = message;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.num);
        dest.writeInt(this.type);
        dest.writeInt(this.is_show);
        dest.writeString(this.msg);
        dest.writeInt(this.browse_num);
    }

    public FancyCarpBean() {
    }

    /**
     * Reads back in exactly the order writeToParcel wrote; a mismatch would shift every later
     * value into the wrong field.
     */
    protected FancyCarpBean(Parcel in) {
        this.num = in.readInt();
        this.type = in.readInt();
        this.is_show = in.readInt();
        this.msg = in.readString();
        this.browse_num = in.readInt();
    }

    /**
     * Static CREATOR that Parcel uses to rebuild single instances and arrays of this type.
     */
    public static final Parcelable.Creator<FancyCarpBean> CREATOR = new Parcelable.Creator<FancyCarpBean>() {
        @Override
        public FancyCarpBean createFromParcel(Parcel source) {
            return new FancyCarpBean(source);
        }

        @Override
        public FancyCarpBean[] newArray(int size) {
            return new FancyCarpBean[size];
        }
    };
}
