/*
 * Parcelable record of one media item picked from the gallery: an image, video or gif, with its
 * folder, path, Uri, size and video trim settings. The image constructor zeroes duration and trim,
 * the video constructor selects the full clip, and setIsGif retags an item as a gif. checkWid
 * fills in a missing width or height by probing the file on a background thread before it calls
 * back. Two items are equal when their paths are equal, with null and empty paths all equal to one
 * another, and hashCode matches that rule.
 */
package com.renvozo.album2.provider;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renvozo.album2.util.SimpleCallback;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.media.tools.editor.MVEditorTool;

import app.async.BackgroundExecutor;

/**
 * 图片信息
 */
public class ImageInfo implements Parcelable {
    /**
     * 文件夹ID
     **/
    private long mBucketId;
    /**
     * 文件夹名称
     */
    private String mBucketName;
    /**
     * 图片id
     **/
    private long mImageId;
    /**
     * 图片名称
     **/
    private String mImageName;
    /**
     * 文件路径
     **/
    private String mImagePath;
    /**
     * 文件地址
     */
    private Uri mImageUri;
    /**
     * 最后修改时间
     **/
    private long mModifiedDate;
    /**
     * 时长
     **/
    private long mDuration;
    //图片
    public static final int TYPE_IMAGE = 0;
    //视频
    public static final int TYPE_VIDEO = 1;
    //gif
    public static final int TYPE_GIF = 2;
    //类型，0-图片、1-视频、2-gif
    private int mType = 0;
    //视频的分辨率
    private int width;
    private int height;
    //裁剪的开始时间
    private long cropStart;
    //裁剪的时长
    private long cropDuration;
    //是否开启原音
    public boolean isOriginalSoundOpen = false;
    //是否开启视频循环播放
    public boolean isLoopOpen = true;
    //是否为拍摄界面的视频剪辑
    private boolean isCameraVideoClip;





    /**
     * Leaves mType at TYPE_IMAGE and isLoopOpen true, with every other field zero, false or null.
     */
    public ImageInfo() {
    }

    /**
     * Image items have no duration, so both mDuration and cropDuration are set to 0.
     */
    public ImageInfo(long bucketId, String bucketName, long imageId, String imageName, String imagePath, Uri imageUri, long modifiedDate,
                     int width,int height) {
        mBucketId = bucketId;
        mBucketName = bucketName;
        mImageId = imageId;
        mImageName = imageName;
        mImagePath = imagePath;
        mImageUri = imageUri;
        mDuration = 0;
        this.width = width;
        this.height = height;
        this.cropDuration = 0;
        mType = TYPE_IMAGE;
        mModifiedDate = modifiedDate;
    }

    //视频
    public ImageInfo(Context context, long bucketId, String bucketName, long imageId, String imageName, String imagePath, Uri imageUri, long
            duration, long modifiedDate, int width, int height) {
        mBucketId = bucketId;
        mBucketName = bucketName;
        mImageId = imageId;
        mImageName = imageName;
        mImagePath = imagePath;
        mImageUri = imageUri;
        mDuration = duration;
        // The trim starts as the whole clip: cropStart stays 0 and cropDuration equals the
        // duration, so a duration of 15000 gives a range from 0 to 15000.
        cropDuration = duration;
        this.width = width;
        this.height = height;
        mType = TYPE_VIDEO;
        mModifiedDate = modifiedDate;
    }

    /**
     * Reads in the same order writeToParcel writes; the three flags come back as bytes, and any
     * nonzero byte means true.
     */
    protected ImageInfo(Parcel in) {
        mBucketId = in.readLong();
        mBucketName = in.readString();
        mImageId = in.readLong();
        mImageName = in.readString();
        mImagePath = in.readString();
        mImageUri = in.readParcelable(Uri.class.getClassLoader());
        mModifiedDate = in.readLong();
        mDuration = in.readLong();
        mType = in.readInt();
        width = in.readInt();
        height = in.readInt();
        cropStart = in.readLong();
        cropDuration = in.readLong();
        isOriginalSoundOpen = in.readByte() != 0;
        isLoopOpen = in.readByte() != 0;
        isCameraVideoClip = in.readByte() != 0;
    }

    /**
     * A width or height of 0 triggers a probe: the file at mImagePath is read on a
     * BackgroundExecutor thread with the application context, and width and height are replaced
     * only when the probe returns info. The callback then runs on the UI thread, but only if
     * context is an Activity; with any other context it is not called. When both dimensions are
     * already set, the callback runs at once on the caller's thread.
     */
    public void checkWid(Context context, SimpleCallback simpleCallback){
        if (width == 0 || height == 0){
            BackgroundExecutor.execute(()->{
                MVEditorTool.VideoPropertyInfo videoInfo = MVEditorTool.extractVideoPropertyInfo(BaseApplication.getApplication(), mImagePath);
                // A null result leaves width and height as they were, so they can still be 0 when
                // the callback runs.
                if (videoInfo != null) {
                    width = videoInfo.getShowWidth();
                    height = videoInfo.getShowHeight();
                }
                if(context instanceof Activity){
                    Activity activity = (Activity) context;
                    activity.runOnUiThread(simpleCallback::onDone);
                }
            });

        }else {
            simpleCallback.onDone();
        }

    }

    /**
     * Only mType changes; duration and trim values stay as the constructor set them.
     */
    public void setIsGif() {
        mType = TYPE_GIF;
    }

    /**
     * isVideo and isGif compare mType exactly, so a gif is not counted as a video.
     */
    public boolean isVideo() {
        return mType == TYPE_VIDEO;
    }

    public boolean isGif(){
        return mType == TYPE_GIF;
    }

    public long getBucketId() {
        return mBucketId;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public long getCropDuration() {
        return cropDuration;
    }

    public long getCropStart() {
        return cropStart;
    }

    public long getDuration() {
        return mDuration;
    }

    public int getHeight() {
        return height;
    }

    public long getImageId() {
        return mImageId;
    }

    public String getImageName() {
        return mImageName;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public long getModifiedDate() {
        return mModifiedDate;
    }

    public int getType() {
        return mType;
    }

    public int getWidth() {
        return width;
    }

    public boolean isCameraVideoClip() {
        return isCameraVideoClip;
    }

    public void setBucketId(long bucketId) {
        mBucketId = bucketId;
    }

    public void setBucketName(String bucketName) {
        mBucketName = bucketName;
    }

    public void setCameraVideoClip(boolean cameraVideoClip) {
        isCameraVideoClip = cameraVideoClip;
    }

    public void setCropDuration(long cropDuration) {
        this.cropDuration = cropDuration;
    }

    public void setCropStart(long cropStart) {
        this.cropStart = cropStart;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImageId(long imageId) {
        mImageId = imageId;
    }

    public void setImageName(String imageName) {
        mImageName = imageName;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public void setImageUri(Uri imageUri) {
        mImageUri = imageUri;
    }

    /**
     * Accepts any int; only 0, 1 and 2 match the TYPE_ constants that isVideo and isGif test.
     */
    public void setType(int type) {
        mType = type;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor; booleans go out as one byte each, 1 for true
     * and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mBucketId);
        dest.writeString(mBucketName);
        dest.writeLong(mImageId);
        dest.writeString(mImageName);
        dest.writeString(mImagePath);
        // Read back with Uri's class loader in the Parcel constructor.
        dest.writeParcelable(mImageUri, flags);
        dest.writeLong(mModifiedDate);
        dest.writeLong(mDuration);
        dest.writeInt(mType);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(cropStart);
        dest.writeLong(cropDuration);
        dest.writeByte((byte) (isOriginalSoundOpen ? 1 : 0));
        dest.writeByte((byte) (isLoopOpen ? 1 : 0));
        dest.writeByte((byte) (isCameraVideoClip ? 1 : 0));
    }

    public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(Parcel in) {
            return new ImageInfo(in);
        }

        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };

    /**
     * Compares mImagePath only; id, type and trim are ignored. Example: two items with path /a.jpg
     * are equal even with different ids, and an item with a null path equals one with an empty
     * path.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImageInfo)) {
            return false;
        }
        ImageInfo imageInfo = (ImageInfo) obj;
        if (!TextUtils.isEmpty(mImagePath)) {
            return mImagePath.equals(imageInfo.mImagePath);
        } else {
            return TextUtils.isEmpty(imageInfo.mImagePath);
        }
    }

    @Override
    public int hashCode() {
        // Null and empty paths both hash to 0, matching equals, which treats them as the same.
        return TextUtils.isEmpty(mImagePath) ? 0 : mImagePath.hashCode();
    }

    @Override
    public String toString() {
        // The string leaves out isLoopOpen and isCameraVideoClip.
        return "ImageInfo{" +
                "mBucketId=" + mBucketId +
                ", mBucketName='" + mBucketName + '\'' +
                ", mImageId=" + mImageId +
                ", mImageName='" + mImageName + '\'' +
                ", mImagePath='" + mImagePath + '\'' +
                ", mImageUri=" + mImageUri +
                ", mModifiedDate=" + mModifiedDate +
                ", mDuration=" + mDuration +
                ", mType=" + mType +
                ", width=" + width +
                ", height=" + height +
                ", cropStart=" + cropStart +
                ", cropDuration=" + cropDuration +
                ", isOriginalSoundOpen=" + isOriginalSoundOpen +
                '}';
    }
}
