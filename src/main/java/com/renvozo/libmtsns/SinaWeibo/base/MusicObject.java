/*
 * Music share payload for the Weibo SDK: it adds a duration and two data URLs to BaseMediaObject
 * and carries them through Parcel writes and reads.
 */
package com.renvozo.libmtsns.SinaWeibo.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.sina.weibo.sdk.api.BaseMediaObject;

public class MusicObject extends BaseMediaObject {


	public int duration;
	public String dataUrl;
	public String dataHdUrl;

	public MusicObject() {
		super();
	}


	@Override
	public boolean checkArgs() {
		return super.checkArgs();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// The order must match the Parcel constructor: base fields first, then dataUrl, dataHdUrl,
		// duration. Swapping any line here or there misreads every later value.
		out.writeString(dataUrl);
		out.writeString(dataHdUrl);
		out.writeInt(duration);
	}

	/**
	 * Used by CREATOR to rebuild an instance, reading fields in exactly the order writeToParcel
	 * wrote them.
	 */
	public MusicObject(Parcel in) {
		super(in);
		dataUrl = in.readString();
		dataHdUrl = in.readString();
		duration = in.readInt();
	}

	public static final Parcelable.Creator<MusicObject> CREATOR = new Parcelable.Creator<MusicObject>() {
		@Override
		public MusicObject createFromParcel(Parcel parcel) {
			return new MusicObject(parcel);
		}

		@Override
		public MusicObject[] newArray(int size) {
			return new MusicObject[size];
		}
	};

	@Override
	public int getObjType() {
		return 7;
	}

	@Override
	protected String toExtraMediaString() {
		return null;
	}


	/**
	 * Returns this same object for any strType, so no conversion takes place.
	 */
	@Override
	protected BaseMediaObject toExtraMediaObject(String strType) {
		return this;
	}

}
