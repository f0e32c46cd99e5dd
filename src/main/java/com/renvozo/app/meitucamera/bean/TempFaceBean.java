/*
 * Carries the user's face pick between components as a Parcelable: the detected face rectangles,
 * which of them was picked, and the size of the image they were detected in. Parceling writes the
 * list first and then the three ints, and the Parcel constructor reads them back in the same
 * order.
 */
package com.renvozo.app.meitucamera.bean;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The face the user picked among several: the faces' bounds in detection coordinates, the picked
 * index and the detection size.
 */
public class TempFaceBean implements Parcelable {
    /**
     * Starts empty, so a new bean with no faces set returns an empty list instead of null.
     */
    private List<RectF> mFaceList = new ArrayList<>();
    private int mChooseIndex;
    private int mDetectWidth;
    private int mDetectHeight;

    public TempFaceBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other.
     */
    protected TempFaceBean(Parcel in) {
        // Builds a new list of RectF objects read from the parcel, replacing the empty default
        // list.
        mFaceList = in.createTypedArrayList(RectF.CREATOR);
        mChooseIndex = in.readInt();
        mDetectWidth = in.readInt();
        mDetectHeight = in.readInt();
    }

    public static final Creator<TempFaceBean> CREATOR = new Creator<TempFaceBean>() {
        @Override
        public TempFaceBean createFromParcel(Parcel in) {
            return new TempFaceBean(in);
        }

        @Override
        public TempFaceBean[] newArray(int size) {
            return new TempFaceBean[size];
        }
    };

    public List<RectF> getmFaceList() {
        return mFaceList;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show through this
     * bean.
     */
    public void setmFaceList(List<RectF> faceList) {
        mFaceList = faceList;
    }

    public int getmChooseIndex() {
        return mChooseIndex;
    }

    public void setmChooseIndex(int chooseIndex) {
        mChooseIndex = chooseIndex;
    }

    public void setmDetectWidth(int detectWidth) {
        mDetectWidth = detectWidth;
    }

    public int getmDetectHeight() {
        return mDetectHeight;
    }

    public void setmDetectHeight(int detectHeight) {
        mDetectHeight = detectHeight;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list goes first; the three ints that follow must keep this order for the Parcel
        // constructor.
        dest.writeTypedList(mFaceList);
        dest.writeInt(mChooseIndex);
        dest.writeInt(mDetectWidth);
        dest.writeInt(mDetectHeight);
    }
}
