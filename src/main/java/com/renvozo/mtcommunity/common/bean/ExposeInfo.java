package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One list item's exposure record: when it came into view and left it, how much of it was seen,
 * how often it was shown, and the list request (trace id, refresh number, position) it came from.
 */
public class ExposeInfo implements Parcelable {
    public long mStartExposeTime;
    public long mEndExposeTime;
    public int mMaxVisibleHeight;
    public int mTotalHeight;
    public int mExposeTimes;
    public String mTraceID;
    public int mRelativePos;
    public int mRefreshNum;
    public String currentSegC;

    public static final Creator<ExposeInfo> CREATOR = new Creator<ExposeInfo>() {
        @Override
        public ExposeInfo createFromParcel(Parcel in) {
            return new ExposeInfo(in);
        }

        @Override
        public ExposeInfo[] newArray(int size) {
            return new ExposeInfo[size];
        }
    };

    public ExposeInfo() {
    }

    /** A copy of other's values, so later exposure of the item does not change it. */
    public ExposeInfo(ExposeInfo other) {
        mStartExposeTime = other.mStartExposeTime;
        mEndExposeTime = other.mEndExposeTime;
        mMaxVisibleHeight = other.mMaxVisibleHeight;
        mTotalHeight = other.mTotalHeight;
        mExposeTimes = other.mExposeTimes;
        mTraceID = other.mTraceID;
        mRelativePos = other.mRelativePos;
        mRefreshNum = other.mRefreshNum;
        currentSegC = other.currentSegC;
    }

    protected ExposeInfo(Parcel in) {
        mStartExposeTime = in.readLong();
        mEndExposeTime = in.readLong();
        mMaxVisibleHeight = in.readInt();
        mTotalHeight = in.readInt();
        mExposeTimes = in.readInt();
        mTraceID = in.readString();
        mRelativePos = in.readInt();
        mRefreshNum = in.readInt();
        currentSegC = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mStartExposeTime);
        dest.writeLong(mEndExposeTime);
        dest.writeInt(mMaxVisibleHeight);
        dest.writeInt(mTotalHeight);
        dest.writeInt(mExposeTimes);
        dest.writeString(mTraceID);
        dest.writeInt(mRelativePos);
        dest.writeInt(mRefreshNum);
        dest.writeString(currentSegC);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
