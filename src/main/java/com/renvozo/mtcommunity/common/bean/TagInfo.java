/*
 * Wraps a list of TagBean under the JSON key "list" and moves it between Android components as a
 * Parcel. writeToParcel writes the list as a typed list, and the private Parcel constructor
 * rebuilds it with TagBean.CREATOR. getList replaces a null list with a new empty one, so callers
 * never receive null.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class TagInfo implements Parcelable {
    public static final String RESULT_EXTRA_KEY_TAG_LIST = "RESULT_EXTRA_KEY_TAG_LIST";
    public static final String RESULT_EXTRA_KEY_INDEX = "RESULT_EXTRA_KEY_INDEX";
    @SerializedName("list")
    private List<TagBean> list = new ArrayList<>();

    /**
     * Stores the list as given, null included; getList replaces a null list later.
     */
    public TagInfo(List<TagBean> list) {
        this.list = list;
    }

    public TagInfo() {
    }

    @NonNull
    public List<TagBean> getList() {
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    public void setList(List<TagBean> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "TagInfo{" +
                "list=" + list +
                '}';
    }

    private TagInfo(Parcel in) {
        // createTypedArrayList yields null when null was written, and getList then supplies an
        // empty list.
        list = in.createTypedArrayList(TagBean.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(list);
    }

    public static final Parcelable.Creator<TagInfo> CREATOR = new Parcelable.Creator<TagInfo>() {
        @Override
        public TagInfo createFromParcel(Parcel source) {
            return new TagInfo(source);
        }

        @Override
        public TagInfo[] newArray(int size) {
            return new TagInfo[size];
        }
    };
}
