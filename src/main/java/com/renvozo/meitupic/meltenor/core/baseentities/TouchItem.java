/*
 * Represents one selectable material item with an id, display text, checked, local and deletable
 * flags and an integer supportScope, and parcels it field by field. SortCategory writes and reads
 * its item list through this class's CREATOR, so any change to this parcel layout also changes
 * SortCategory's.
 */
package com.renvozo.meitupic.meltenor.core.baseentities;

import android.os.Parcel;
import android.os.Parcelable;

public class TouchItem implements Parcelable {

    /**
     * 素材id
     */
    public long id;

    /**
     * 素材显示的文案
     */
    public String text;
    /**
     * These field defaults are overwritten by both constructors, which assign every field.
     */
    public boolean isChecked = true;
    public boolean isLocal = false;
    public boolean canDelete = false;
    /**
     * Stored and parcelled as a plain int; no range is enforced here.
     */
    public int supportScope = 0;

    /**
     * Chains to the six-argument constructor with canDelete set to false.
     */
    public TouchItem(long id, String text, boolean isChecked, boolean isLocal, int supportScope) {
        this(id, text, isChecked, isLocal, false, supportScope);
    }

    /**
     * The write order id, text, isChecked, isLocal, canDelete, supportScope must match the Parcel
     * constructor. Each boolean takes one byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.text);
        dest.writeByte(this.isChecked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isLocal ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canDelete ? (byte) 1 : (byte) 0);
        dest.writeInt(this.supportScope);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public TouchItem(long id, String text, boolean isChecked, boolean isLocal, boolean canDelete,
        int supportScope) {
        this.id = id;
        this.text = text;
        this.isChecked = isChecked;
        this.isLocal = isLocal;
        this.canDelete = canDelete;
        this.supportScope = supportScope;
    }

    /**
     * Reached through CREATOR, including from SortCategory's createTypedArrayList, and reads the
     * layout documented on writeToParcel.
     */
    protected TouchItem(Parcel in) {
        this.id = in.readLong();
        this.text = in.readString();
        this.isChecked = in.readByte() != 0;
        this.isLocal = in.readByte() != 0;
        this.canDelete = in.readByte() != 0;
        this.supportScope = in.readInt();
    }

    public static final Parcelable.Creator<TouchItem> CREATOR = new Parcelable.Creator<TouchItem>() {
        @Override
        public TouchItem createFromParcel(Parcel source) {
            return new TouchItem(source);
        }

        @Override
        public TouchItem[] newArray(int size) {
            return new TouchItem[size];
        }
    };
}
