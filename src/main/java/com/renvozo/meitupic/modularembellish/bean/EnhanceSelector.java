/*
 * Holds one enhancement option (an integer type, two string resource ids, and flags for new and
 * changed) so it can be passed through a Parcel. writeToParcel and the Parcel constructor handle
 * the same five fields in the same order.
 */
package com.renvozo.meitupic.modularembellish.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringRes;

public class EnhanceSelector implements Parcelable {
	
	@StringRes
	public int iconTextResId;
	
	@StringRes
	public int textResId;
	
	public boolean isNew;
	
	/**
	 * 用于判断该选项是否有发生改变
	 */
	public boolean haveChanged = false;
	
	/**
	 * 该选项的标识
	 */
	public int type;
	
	public EnhanceSelector(int type, @StringRes int iconTextResId, @StringRes int textResId, boolean isNew) {
		this.iconTextResId = iconTextResId;
		this.textResId = textResId;
		this.isNew = isNew;
		this.type = type;
	}
	
	public void setNew(boolean aNew) {
        isNew = aNew;
    }
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is text id, icon id, new flag, type, changed flag, and the Parcel
		// constructor must read them in exactly this order; swapping the two ints would silently
		// exchange the text and icon ids.
		dest.writeInt(this.textResId);
		dest.writeInt(this.iconTextResId);
		// Booleans go out as byte 1 or 0 and are read back as true for any nonzero byte.
		dest.writeByte(this.isNew ? (byte) 1 : (byte) 0);
		dest.writeInt(this.type);
		dest.writeByte(this.haveChanged ? (byte) 1 : (byte) 0);
	}
	
	public static final Creator<EnhanceSelector> CREATOR = new Creator<EnhanceSelector>() {
		@Override
		public EnhanceSelector createFromParcel(Parcel source) {
			return new EnhanceSelector(source);
		}
		
		@Override
		public EnhanceSelector[] newArray(int size) {
			return new EnhanceSelector[size];
		}
	};
	
	/**
	 * Reached only through CREATOR. Because haveChanged is read back here, it survives the round
	 * trip, even though the public constructor always leaves it false.
	 */
	protected EnhanceSelector(Parcel in) {
		this.textResId = in.readInt();
		this.iconTextResId = in.readInt();
		this.isNew = in.readByte() != 0;
		this.type = in.readInt();
		this.haveChanged = in.readByte() != 0;
	}
}
