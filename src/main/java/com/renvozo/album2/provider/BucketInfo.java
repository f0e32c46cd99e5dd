/*
 * Parcelable description of one media folder: id, name, path, a thumbnail, an item count, a
 * last-modified time and a Uri. Two instances are equal when their ids match and their paths
 * match, with a null path counting as the empty string, and hashCode follows the same rule.
 * writeToParcel and the Parcel constructor must keep the same field order. mUri is not part of the
 * parcel, so a copy read back has a null Uri.
 */
package com.renvozo.album2.provider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class BucketInfo implements Parcelable {
    /**
     * 预览图
     **/
    private String mThumbName;
    /**
     * 预览图
     **/
    private String mThumbPath;
    /**
     * 文件夹ID
     **/
    private long mBucketId;
    /**
     * 文件夹名称
     */
    private String mBucketName;
    /**
     * 文件夹目录
     **/
    private String mBucketPath;
    /**
     * 文件夹内视频、图片文件个数
     **/
    private int mCount;

    /**
     * Reserved negative ids, named for the combined all-media, all-image and all-video buckets.
     */
    public final static int ALL_VIDEO_IMAGE_BUCKET_ID = -1;
    public final static int ALL_IMAGE_BUCKET_ID = -2;
    public final static int ALL_VIDEO_BUCKET_ID = -3;

    /**
     * Unlike mUri, this value is carried through the parcel; mUri is set only through setUri.
     */
    private long mLastModified;
    private Uri mUri;

    public BucketInfo() {
    }

    /**
     * Example: ids 7 and 7 with paths null and "" are equal, while ids 7 and 8 are not equal
     * whatever their paths are; name, count and thumbnail play no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BucketInfo) {
            BucketInfo bucketInfo = (BucketInfo) obj;
            if (bucketInfo.getBucketId() == this.getBucketId()) {
                String path1 = bucketInfo.getBucketPath();
                String path2 = this.getBucketPath();
                if (path1 == null) {
                    path1 = "";
                }
                if (path2 == null) {
                    path2 = "";
                }
                return path1.equals(path2);
            }
        }
        return false;
    }

    /** Equal buckets (same id, same path with null as "") hash alike, so a set keeps one of them. */
    @Override
    public int hashCode() {
        return java.util.Objects.hash(getBucketId(), getBucketPath() == null ? "" : getBucketPath());
    }

    /**
     * Leaves mLastModified at 0 and mUri null; set them afterwards if they are needed.
     */
    public BucketInfo(String thumbName, String thumbPath, long bucketId, String bucketName, String bucketPath, int count) {
        mThumbName = thumbName;
        mThumbPath = thumbPath;
        mBucketId = bucketId;
        mBucketName = bucketName;
        mBucketPath = bucketPath;
        mCount = count;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a mismatch would shift
     * every later value.
     */
    public BucketInfo(Parcel in) {
        mThumbName = in.readString();
        mThumbPath = in.readString();
        mBucketId = in.readLong();
        mBucketName = in.readString();
        mBucketPath = in.readString();
        mCount = in.readInt();
        mLastModified = in.readLong();
    }

    public long getBucketId() {
        return mBucketId;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public String getBucketPath() {
        return mBucketPath;
    }

    public int getCount() {
        return mCount;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public String getThumbName() {
        return mThumbName;
    }

    public String getThumbPath() {
        return mThumbPath;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setBucketId(long bucketId) {
        mBucketId = bucketId;
    }

    public void setBucketName(String bucketName) {
        mBucketName = bucketName;
    }

    public void setBucketPath(String bucketPath) {
        mBucketPath = bucketPath;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }

    public void setThumbName(String thumbName) {
        mThumbName = thumbName;
    }

    public void setThumbPath(String thumbPath) {
        mThumbPath = thumbPath;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild BucketInfo objects and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<BucketInfo> CREATOR = new Creator<BucketInfo>() {
        @Override
        public BucketInfo createFromParcel(Parcel in) {
            return new BucketInfo(in);
        }

        @Override
        public BucketInfo[] newArray(int size) {
            return new BucketInfo[size];
        }
    };

    @Override
    public String toString() {
        // The string leaves out mLastModified and mUri.
        return "BucketInfo{" +
                "ThumbName='" + mThumbName + '\'' +
                ", ThumbPath='" + mThumbPath + '\'' +
                ", BucketId=" + mBucketId +
                ", BucketName='" + mBucketName + '\'' +
                ", BucketPath='" + mBucketPath + '\'' +
                ", Count=" + mCount +
                '}';
    }

    /**
     * Any field added here must be read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mThumbName);
        dest.writeString(mThumbPath);
        dest.writeLong(mBucketId);
        dest.writeString(mBucketName);
        dest.writeString(mBucketPath);
        dest.writeInt(mCount);
        dest.writeLong(mLastModified);
    }
}
