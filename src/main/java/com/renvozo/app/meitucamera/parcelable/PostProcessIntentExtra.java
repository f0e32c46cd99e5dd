/*
 * Carries the settings passed from capture or album selection into post-processing: image and
 * entry source, aspect ratio, orientation, file path, crop, effect mode and output Uri. It is
 * passed as a Parcelable and also decides whether the watermark applies. writeToParcel and the
 * Parcel constructor must handle the nine fields in the same order, or every later field is read
 * from the wrong bytes.
 */
package com.renvozo.app.meitucamera.parcelable;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.meitupic.camera.BaseIntentExtra;

import app.camera.settings.CameraSettings;

import logo2.LogoHelper;

/**
 * 从拍照或选择界面进入后期处理界面的参数
 *
 */
public class PostProcessIntentExtra extends BaseIntentExtra {

    public static final String INTENT_KEY = "PostProcessIntentExtra";

    private static final String TAG = "PostProcessIntentExtra";

    public static final int IMAGE_SOURCE__ALBUM_PICK = 1;
    public static final int IMAGE_SOURCE__CAMERA_TAKEN = 2;
    public static final int IMAGE_SOURCE__SURFACE_CAPTURE = 3;
    public static final int FUNCTION_SOURCE_PUBLISH = 2;
    public static final int FUNCTION_SOURCE_CAMERA = 1; //从相机进入
    public static final int FUNCTION_SOURCE_AI = 3; //从AI中途进入 需要添加美图水印

    //图片来源
    public int imageSource = IMAGE_SOURCE__CAMERA_TAKEN;
    //功能来源
    public int functionSource = FUNCTION_SOURCE_CAMERA;

    //图片宽高比
    public float aspectRatio = 1f;
    //原图的旋转角度
    public int orientation = 90;
    //锁定"滤镜"页面的色调
    public boolean hueEffectLocked = false;
    public String cropValue;
    //拍照 和 图片选择导人的图片
    public String imageFilePath;
    /**
     * Defaults to 0, the same value as MODE_CAMERA_OUTPUT.
     */
    public int effectMode = 0;
    //图片导出的path
    public Uri outputFileUri;

    public static final int MODE_CAMERA_OUTPUT = 0;
    public static final int MODE_IMPORT = 1;

    /**
     * The instance carries the field defaults: camera-taken image, camera function source, ratio
     * 1, orientation 90.
     */
    public static PostProcessIntentExtra getDefault() {
        return new PostProcessIntentExtra();
    }

    /**
     * If LogoHelper.canUseLogo returns false, the AR watermark setting decides alone. Otherwise
     * the watermark applies to camera entries whose image was not picked from the album, or to any
     * AI entry; camera source with an album-picked image gives false.
     */
    public boolean isMeituWatermarkEnable() {
        if (!LogoHelper.canUseLogo()) {
            return CameraSettings.arWatermarkEnabled.getBoolean();
        } else {
            return (functionSource == FUNCTION_SOURCE_CAMERA && imageSource != IMAGE_SOURCE__ALBUM_PICK)
                    || functionSource == FUNCTION_SOURCE_AI;
        }
    }

    public PostProcessIntentExtra() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.imageSource);
        dest.writeFloat(this.aspectRatio);
        dest.writeInt(this.orientation);
        // The boolean is written as 1 or 0; the reader treats only 1 as true.
        dest.writeInt(this.hueEffectLocked ? 1 : 0);
        dest.writeString(this.imageFilePath);
        dest.writeInt(this.effectMode);
        dest.writeParcelable(this.outputFileUri, flags);
        dest.writeString(this.cropValue);
        dest.writeInt(this.functionSource);
    }

    protected PostProcessIntentExtra(Parcel in) {
        this.imageSource = in.readInt();
        this.aspectRatio = in.readFloat();
        this.orientation = in.readInt();
        this.hueEffectLocked = in.readInt() == 1;
        this.imageFilePath = in.readString();
        this.effectMode = in.readInt();
        // The Uri is read back with Uri's class loader, matching writeParcelable above.
        this.outputFileUri = in.readParcelable(Uri.class.getClassLoader());
        this.cropValue = in.readString();
        this.functionSource = in.readInt();
    }

    public static final Parcelable.Creator<PostProcessIntentExtra> CREATOR = new Parcelable
            .Creator<PostProcessIntentExtra>() {
        @Override
        public PostProcessIntentExtra createFromParcel(Parcel source) {
            return new PostProcessIntentExtra(source);
        }

        @Override
        public PostProcessIntentExtra[] newArray(int size) {
            return new PostProcessIntentExtra[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
