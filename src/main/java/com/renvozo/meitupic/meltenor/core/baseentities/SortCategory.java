/*
 * Carries a sortable material category across Android Parcel boundaries: its id, sort value,
 * display text, three user-control flags and its touch items. writeToParcel and the Parcel
 * constructor must use exactly the same field order, with each boolean packed as one byte and the
 * items list handed to TouchItem's own parcel layout through its CREATOR.
 */
package com.renvozo.meitupic.meltenor.core.baseentities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SortCategory implements Parcelable {
	/**
	 * 素材分类id
	 */
	public long id;
	/**
	 * 排序值
	 */
	public int sort;
	/**
	 * 显示的文案
	 */
	public String text;

	public boolean hasUserControlSort;

	public boolean hasUserControlUnChecked;

	public boolean hasUserControlDelete;

	/**
	 * Final, so the Parcel constructor fills it with addAll rather than assigning a new list; the
	 * public constructor leaves it empty and the three flags false.
	 */
	public final ArrayList<TouchItem> items = new ArrayList<TouchItem>();

	public SortCategory(long id, int sort, String text) {
		this.id = id;
		this.sort = sort;
		this.text = text;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeInt(this.sort);
		dest.writeString(this.text);
		dest.writeByte(this.hasUserControlSort ? (byte) 1 : (byte) 0);
		dest.writeByte(this.hasUserControlUnChecked ? (byte) 1 : (byte) 0);
		dest.writeByte(this.hasUserControlDelete ? (byte) 1 : (byte) 0);
		dest.writeTypedList(items);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	protected SortCategory(Parcel in) {
		this.id = in.readLong();
		this.sort = in.readInt();
		this.text = in.readString();
		this.hasUserControlSort = in.readByte() != 0;
		this.hasUserControlUnChecked = in.readByte() != 0;
		this.hasUserControlDelete = in.readByte() != 0;
		this.items.addAll(in.createTypedArrayList(TouchItem.CREATOR));
	}

	public static final Parcelable.Creator<SortCategory> CREATOR = new Parcelable.Creator<SortCategory>() {
		@Override
		public SortCategory createFromParcel(Parcel source) {
			return new SortCategory(source);
		}

		@Override
		public SortCategory[] newArray(int size) {
			return new SortCategory[size];
		}
	};
}
