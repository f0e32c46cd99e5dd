/*
 * Collects the edit state of one photo as it moves between screens. It records where the photo
 * came from and the paths of its original, processed and watermarked versions. It also holds the
 * chosen filter, beauty and adjustment levels, blur and crop settings, the size and the upload
 * address. Fields are public and callers set them directly; getPublishPath and isRealShot are the
 * only derived queries. writeToParcel flattens the whole object into an Android Parcel, and the
 * Parcel constructor rebuilds it through CREATOR, so the two must keep the same field order and
 * types.
 */
package com.renvozo.album2.multiPic;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renvozo.image_process.types.FaceUtil;

public class PhotoInfoBean implements Parcelable {
    public static final String KEY_PHOTO_INFO_BEAN = "key_photo_info_bean";

    /**
     * Codes for comeFrom. isRealShot treats only codes 1 and 3 as camera shots.
     */
    public static final int ACTION_FROM_CAMERA = 1;// 拍照
    public static final int ACTION_FROM_CAMERA_ALBUM = 2;// 从相册拿图
    public static final int ACTION_FROM_COMMUNITY_CAMERA = 3;// 拍照
    public static final int ACTION_FROM_COMMUNITY_ALBUM = 4;// 从相册拿图
    public static final int ACTION_FROM_PUBLISH = 5;
    public static final int ACTION_FROM_PUBLISH_ALBUM = 6;// 发布页选择照片
    public static final int ACTION_FROM_PIC_RESULT = 7;
    public static final int ACTION_FROM_PIC_OTHER = 8;

    /**
     * Default values for the adjustment and correction fields. The field initializers below use
     * these constants, but both constructors assign the same numbers as literals. Changing a
     * constant therefore also means changing those literals to keep them in step.
     */
    public static final int SENIOR_CONTRAST_DEFAULT_VALUE = 100;//对比度默认值
    public static final int SENIOR_LIGHT_DEFAULT_VALUE = 100;//明暗默认值
    public static final int SENIOR_SATURATION_DEFAULT_VALUE = 100;//饱和度默认值
    public static final int SENIOR_TEMPERATURE_DEFAULT_VALUE = 100;//色温默认值
    public static final int SENIOR_DISPERSION_DEFAULT_VALUE = 0;//去色散默认值
    public static final int SENIOR_HIGHLIGHT_DEFAULT_VALUE = 100;//高光默认值
    public static final int SENIOR_SHADOWS_DEFAULT_VALUE = 100;//阴影默认值
    public static final int SENIOR_FADE_DEFAULT_VALUE = 0;//褪色默认值
    public static final int SENIOR_VIGNETTE_DEFAULT_VALUE = 100;//暗角默认值
    public static final int SENIOR_SHARPEN_DEFAULT_VALUE = 0;//锐化默认值
    public static final int SENIOR_CORRECT_HORIZONTAL_DEFAULT_VALUE = 50;//水平矫正默认值
    public static final int SENIOR_CORRECT_VERTICAL_DEFAULT_VALUE = 50;//垂直矫正默认值
    public static final int SENIOR_CORRECT_CENTRAL_DEFAULT_VALUE = 30;//中心矫正默认值

    /**
     * Holds one of the ACTION_FROM_ codes above. It defaults to 0, which matches none of them.
     */
    public int comeFrom;// 标记照片来源
    public int mCurrentPosition;// 本次操作是对哪个张图进行操作

    // 原始图
    public String srcPath;
    // 处理过的图
    public String processedPath;
    public String pickerProcessPath;
    // 加了水印的图
    public String processedWithWatermarkPath;
    /**
     * Written into the parcel with the other fields, so its pixel data travels along and adds to
     * the parcel's size.
     */
    public Bitmap processedWithWatermark;

    // 滤镜
    public long filterMaterialId;
    public long filterSubCategoryId;
    public long filterCategoryId;
    public int filterAlpha;
    public int filterInnerIndex;

    // 美肤
    public int beautyLevel = -1;
    public int skinCareLevel = 0;
    public int skinColorLevel = 0;
    public boolean beautyShapeEnable;
    public boolean beautyAntiAcneEnable;

    //调整
    public int light = SENIOR_LIGHT_DEFAULT_VALUE;//明暗
    public int contrast = SENIOR_CONTRAST_DEFAULT_VALUE;//对比度
    public int saturation = SENIOR_SATURATION_DEFAULT_VALUE;//饱和度
    public int temperature = SENIOR_TEMPERATURE_DEFAULT_VALUE;//色温
    public int dispersion = SENIOR_DISPERSION_DEFAULT_VALUE;//去色散
    public int highLight = SENIOR_HIGHLIGHT_DEFAULT_VALUE;//高光
    public int shadows = SENIOR_SHADOWS_DEFAULT_VALUE;//阴影
    public int fade = SENIOR_FADE_DEFAULT_VALUE;//褪色
    public int vignette = SENIOR_VIGNETTE_DEFAULT_VALUE;//暗角
    public int sharpen = SENIOR_SHARPEN_DEFAULT_VALUE;//锐化
    /**
     * May be null; writeToParcel and the Parcel constructor carry null through as null.
     */
    public BlurFilterParams blurParams;//模糊参数

    //性别
    public int sex = FaceUtil.MTGender.UNDEFINE_GENDER.id;
    //矫正
    public int correctHorizontal = SENIOR_CORRECT_HORIZONTAL_DEFAULT_VALUE;//水平
    public int correctVertical = SENIOR_CORRECT_VERTICAL_DEFAULT_VALUE;//垂直
    public int correctCentral = SENIOR_CORRECT_CENTRAL_DEFAULT_VALUE;//中心
    //裁剪
    public CutParams cutParams;

    //裁剪类型
    public String cutType;
    //是否来自于图片选择器
    public boolean isFromPicker;
    //是否是通过保存，产生的新文件
    public boolean isSaveNewFile;
    //宽度，高度
    public int width = 0;
    public int height = 0;
    //上传地址
    public String uploadUrl;

    /**
     * 获取发布图片路径
     *
     * @return path
     */
    public String getPublishPath() {
        // Prefers the watermarked path, then the picker-processed path, then processedPath.
        // TextUtils.isEmpty treats null and an empty string alike. So with
        // processedWithWatermarkPath set to an empty string and pickerProcessPath null, the result
        // is processedPath, which may itself be null.
        if (!TextUtils.isEmpty(processedWithWatermarkPath)) {
            return processedWithWatermarkPath;
        }

        return !TextUtils.isEmpty(pickerProcessPath) ? pickerProcessPath : processedPath;
    }

    /**
     * 判断是否是现拍的照片
     *
     * @return boolean
     */
    public boolean isRealShot() {
        // True only for ACTION_FROM_CAMERA and ACTION_FROM_COMMUNITY_CAMERA; album, publish and
        // result sources return false.
        return comeFrom == ACTION_FROM_CAMERA || comeFrom == ACTION_FROM_COMMUNITY_CAMERA;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format, and the Parcel constructor reads the same
        // sequence. Any new field must be added at the same position in both. Booleans go out as
        // single bytes, 1 or 0.
        dest.writeInt(this.comeFrom);
        dest.writeInt(this.mCurrentPosition);
        dest.writeString(this.srcPath);
        dest.writeString(this.processedPath);
        dest.writeString(this.pickerProcessPath);
        dest.writeString(this.processedWithWatermarkPath);
        dest.writeParcelable(this.processedWithWatermark, flags);
        dest.writeLong(this.filterMaterialId);
        dest.writeLong(this.filterSubCategoryId);
        dest.writeLong(this.filterCategoryId);
        dest.writeInt(this.filterAlpha);
        dest.writeInt(this.filterInnerIndex);
        dest.writeInt(this.beautyLevel);
        dest.writeInt(this.skinCareLevel);
        dest.writeInt(this.skinColorLevel);
        dest.writeByte(this.beautyShapeEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.beautyAntiAcneEnable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.light);
        dest.writeInt(this.contrast);
        dest.writeInt(this.saturation);
        dest.writeInt(this.temperature);
        dest.writeInt(this.dispersion);
        dest.writeInt(this.highLight);
        dest.writeInt(this.shadows);
        dest.writeInt(this.fade);
        dest.writeInt(this.vignette);
        dest.writeInt(this.sharpen);
        dest.writeParcelable(this.blurParams, flags);
        dest.writeInt(this.sex);
        dest.writeInt(this.correctHorizontal);
        dest.writeInt(this.correctVertical);
        dest.writeInt(this.correctCentral);
        dest.writeParcelable(this.cutParams, flags);
        dest.writeString(this.cutType);
        dest.writeByte(this.isFromPicker ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSaveNewFile ? (byte) 1 : (byte) 0);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.uploadUrl);
    }

    /**
     * Sets the same starting values the field initializers already give. width and height stay 0
     * until a caller sets them.
     */
    public PhotoInfoBean() {
        this.skinCareLevel = 0;
        this.skinColorLevel = 0;
        this.light = 100;
        this.contrast = 100;
        this.saturation = 100;
        this.temperature = 100;
        this.dispersion = 0;
        this.highLight = 100;
        this.shadows = 100;
        this.fade = 0;
        this.vignette = 100;
        this.sharpen = 0;
        this.sex = FaceUtil.MTGender.UNDEFINE_GENDER.id;
        this.correctHorizontal = 50;
        this.correctVertical = 50;
        this.correctCentral = 30;
        this.width = 0;
        this.height = 0;
    }

    /**
     * First assigns the no-argument constructor's defaults, then reads every field in the order
     * writeToParcel wrote them. All the defaulted fields are read again below, so the values in
     * the parcel win.
     */
    protected PhotoInfoBean(Parcel in) {
        this.skinCareLevel = 0;
        this.skinColorLevel = 0;
        this.light = 100;
        this.contrast = 100;
        this.saturation = 100;
        this.temperature = 100;
        this.dispersion = 0;
        this.highLight = 100;
        this.shadows = 100;
        this.fade = 0;
        this.vignette = 100;
        this.sharpen = 0;
        this.sex = FaceUtil.MTGender.UNDEFINE_GENDER.id;
        this.correctHorizontal = 50;
        this.correctVertical = 50;
        this.correctCentral = 30;
        this.width = 0;
        this.height = 0;
        this.comeFrom = in.readInt();
        this.mCurrentPosition = in.readInt();
        this.srcPath = in.readString();
        this.processedPath = in.readString();
        this.pickerProcessPath = in.readString();
        this.processedWithWatermarkPath = in.readString();
        // Each nested Parcelable is read with its own class loader, and a null written by
        // writeParcelable comes back as null.
        this.processedWithWatermark = in.readParcelable(Bitmap.class.getClassLoader());
        this.filterMaterialId = in.readLong();
        this.filterSubCategoryId = in.readLong();
        this.filterCategoryId = in.readLong();
        this.filterAlpha = in.readInt();
        this.filterInnerIndex = in.readInt();
        this.beautyLevel = in.readInt();
        this.skinCareLevel = in.readInt();
        this.skinColorLevel = in.readInt();
        // Any nonzero byte becomes true, matching the 1 or 0 that writeToParcel writes.
        this.beautyShapeEnable = in.readByte() != 0;
        this.beautyAntiAcneEnable = in.readByte() != 0;
        this.light = in.readInt();
        this.contrast = in.readInt();
        this.saturation = in.readInt();
        this.temperature = in.readInt();
        this.dispersion = in.readInt();
        this.highLight = in.readInt();
        this.shadows = in.readInt();
        this.fade = in.readInt();
        this.vignette = in.readInt();
        this.sharpen = in.readInt();
        this.blurParams = in.readParcelable(BlurFilterParams.class.getClassLoader());
        this.sex = in.readInt();
        this.correctHorizontal = in.readInt();
        this.correctVertical = in.readInt();
        this.correctCentral = in.readInt();
        this.cutParams = in.readParcelable(CutParams.class.getClassLoader());
        this.cutType = in.readString();
        this.isFromPicker = in.readByte() != 0;
        this.isSaveNewFile = in.readByte() != 0;
        this.width = in.readInt();
        this.height = in.readInt();
        this.uploadUrl = in.readString();
    }

    /**
     * Parcel and Bundle call createFromParcel to rebuild a bean, and newArray when they need a
     * typed array of them.
     */
    public static final Parcelable.Creator<PhotoInfoBean> CREATOR = new Parcelable.Creator<PhotoInfoBean>() {
        @Override
        public PhotoInfoBean createFromParcel(Parcel source) {
            return new PhotoInfoBean(source);
        }

        @Override
        public PhotoInfoBean[] newArray(int size) {
            return new PhotoInfoBean[size];
        }
    };
}
