/*
 * Stores the crop-and-rotate state of one picture and passes it through an Android Parcel. The
 * state is a rotation angle, a progress value, a crop rectangle, a flip type, an x/y offset and a
 * statistics string. hasChanged compares an instance against the values a fresh instance starts
 * with.
 */
package com.renvozo.album2.multiPic;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class CutParams implements Parcelable {
    public static final int SENIOR_EDIT_NORMAL = 0;
    private static final int SEEK_BAR_PROGRESS_VALUE = 20;

    public int angle;//旋转角度
    public int progress;
    /**
     * Defaults to the unit rectangle from 0,0 to 1,1, which hasChanged treats as no crop.
     */
    public RectF rectF = new RectF(0, 0, 1, 1);//坐标
    public int flipType = SENIOR_EDIT_NORMAL;//翻转类型
    public int offsetX, offsetY;
    public String statisticValue = "";//裁剪数据统计

    public CutParams() {
    }

    /**
     * Checks angle, progress, rectangle, flip type and offsets in turn, and returns true at the
     * first one that differs from its default. statisticValue is not checked, and a null rectF
     * counts as unchanged. For example, angle 0, progress 0 and rectF (0, 0, 1, 0.8) return true
     * at the rectangle step, because bottom is not 1.
     */
    public static boolean hasChanged(@NonNull CutParams cutParams) {
        //0.默认参数,未发生变化
        boolean hasChanged = false;

        //1.角度改变
        hasChanged = cutParams.angle != 0;
        if (hasChanged) {
            return true;
        }

        //2.SeekBar改变
        hasChanged = cutParams.progress != 0;
        if (hasChanged) {
            return true;
        }

        //3.坐标改变
        RectF rectF = cutParams.rectF;
        hasChanged = rectF != null && (rectF.left != 0 || rectF.top != 0 || rectF.right != 1 || rectF.bottom != 1);
        if (hasChanged) {
            return true;
        }

        //4.翻转改变
        hasChanged = cutParams.flipType != 0;
        if (hasChanged) {
            return true;
        }

        //5.平移改变
        hasChanged = cutParams.offsetX != 0 || cutParams.offsetY != 0;
        if (hasChanged) {
            return true;
        }

        // Reached only when every check above was false, so this always returns false.
        return hasChanged;
    }

    @Override
    public String toString() {
        return "CutParams: " + "angle: " + angle
                + " ;progress: " + progress
                + " ;rectF: " + rectF
                + " ;flipType: " + flipType
                + " ;a: " + offsetX
                + " ;b: " + offsetY
                + " ;statisticValue: " + statisticValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.angle);
        dest.writeInt(this.progress);
        // writeParcelable also accepts a null rectF, and the Parcel constructor then reads null
        // back rather than the unit rectangle.
        dest.writeParcelable(this.rectF, flags);
        dest.writeInt(this.flipType);
        dest.writeInt(this.offsetX);
        dest.writeInt(this.offsetY);
        dest.writeString(this.statisticValue);
    }

    protected CutParams(Parcel in) {
        this.angle = in.readInt();
        this.progress = in.readInt();
        this.rectF = in.readParcelable(RectF.class.getClassLoader());
        this.flipType = in.readInt();
        this.offsetX = in.readInt();
        this.offsetY = in.readInt();
        // readString returns null when null was written, so statisticValue can come back null even
        // though a fresh instance starts with an empty string.
        this.statisticValue = in.readString();
    }

    public static final Creator<CutParams> CREATOR = new Creator<CutParams>() {
        @Override
        public CutParams createFromParcel(Parcel source) {
            return new CutParams(source);
        }

        @Override
        public CutParams[] newArray(int size) {
            return new CutParams[size];
        }
    };
}
