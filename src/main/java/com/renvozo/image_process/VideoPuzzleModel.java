/*
 * Parcelable data holder with video paths, an output width and height, a total duration, music
 * settings, a background item and lists of content and foreground items. Each item is a PuzzleItem
 * with its own path, optional Bitmap, mask, flips, timing, volume and transform. The model is
 * filled through setters and rebuilt from a Parcel through CREATOR. In both classes, writeToParcel
 * and the Parcel constructor must handle fields in the same order.
 */
package com.renvozo.image_process;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

public class VideoPuzzleModel implements Parcelable {

    /**
     * The getter and setter share this array itself, so later changes by either side show up in
     * the model.
     */
    private String[] videoPathList;

    /**
     * Sizes are parceled as given; nothing checks them, so zero or negative values pass through.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Time values are plain longs. Nothing here converts their unit.
     */
    private long totalDuration;

    private String musicPath;
    private float musicVolume;
    private long musicStartTime;
    private long musicDuration;

    /**
     * Not parceled and not printed, so it is null after the model is rebuilt from a Parcel.
     */
    private String contentDir;

    /**
     * May be null: writeParcelable writes a null marker, and readParcelable then returns null.
     */
    private PuzzleItem backgroundItem;

    /**
     * Either list may be null. writeTypedList writes -1 for null, and createTypedArrayList turns
     * that back into null. A non-null list returns as a new ArrayList.
     */
    private List<PuzzleItem> contentItems;

    private List<PuzzleItem> foregroundItems;
    /**
     * scale and isSaveDirect are left out of the parcel and of toString, so a rebuilt model has 0
     * and false.
     */
    private float scale;

    private boolean isSaveDirect;

    /**
     * Fields start at Java defaults: null references, zero numbers and false.
     */
    public VideoPuzzleModel() {
    }

    public PuzzleItem getBackgroundItem() {
        return backgroundItem;
    }

    public String getContentDir() {
        return contentDir;
    }

    public List<PuzzleItem> getContentItems() {
        return contentItems;
    }

    public List<PuzzleItem> getForegroundItems() {
        return foregroundItems;
    }

    public long getMusicDuration() {
        return musicDuration;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public long getMusicStartTime() {
        return musicStartTime;
    }

    public float getMusicVolume() {
        return musicVolume;
    }

    public float getScale() {
        return scale;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public String[] getVideoPathList() {
        return videoPathList;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public boolean isSaveDirect() {
        return isSaveDirect;
    }

    public void setBackgroundItem(PuzzleItem backgroundItem) {
        this.backgroundItem = backgroundItem;
    }

    public void setContentDir(String contentDir) {
        this.contentDir = contentDir;
    }

    public void setContentItems(List<PuzzleItem> contentItems) {
        this.contentItems = contentItems;
    }

    public void setForegroundItems(List<PuzzleItem> foregroundItems) {
        this.foregroundItems = foregroundItems;
    }

    public void setMusicDuration(long musicDuration) {
        this.musicDuration = musicDuration;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    public void setMusicStartTime(long musicStartTime) {
        this.musicStartTime = musicStartTime;
    }

    public void setMusicVolume(float musicVolume) {
        this.musicVolume = musicVolume;
    }

    public void setSaveDirect(boolean saveDirect) {
        isSaveDirect = saveDirect;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoPathList(String[] videoPathList) {
        this.videoPathList = videoPathList;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    /**
     * One item of the model, with public fields set directly. loop is neither parceled nor
     * printed, so it is false after unparceling.
     */
    public static class PuzzleItem implements Parcelable {
        public int type;
        public String path;
        public Bitmap image;
        public String maskPath;
        public boolean isVerticalFlipped;
        public boolean isHorizontalFlipped;
        public long start;
        public long duration;
        public float volume;
        public float translateX;
        public float translateY;
        public float rotate;
        /**
         * Only a freshly built item starts at 1; an item read from a Parcel takes the written
         * value.
         */
        public float scale = 1;
        public int substrateOutset;
        /**
         * Either rectangle may be null; each is parceled separately with its own null marker.
         */
        public Rect resRect, cropRect;
        public boolean loop;

        public PuzzleItem() {
        }

        /**
         * The image appears through Bitmap's own toString, not its pixels.
         */
        @Override
        public String toString() {
            return "PuzzleItem{" +
                    "type=" + type +
                    ", path='" + path + '\'' +
                    ", image=" + image +
                    ", maskPath='" + maskPath + '\'' +
                    ", isVerticalFlipped=" + isVerticalFlipped +
                    ", isHorizontalFlipped=" + isHorizontalFlipped +
                    ", start=" + start +
                    ", duration=" + duration +
                    ", volume=" + volume +
                    ", translateX=" + translateX +
                    ", translateY=" + translateY +
                    ", rotate=" + rotate +
                    ", scale=" + scale +
                    ", substrateOutset=" + substrateOutset +
                    ", resRect=" + resRect +
                    ", cropRect=" + cropRect +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.type);
            dest.writeString(this.path);
            dest.writeParcelable(this.image, flags);
            dest.writeString(this.maskPath);
            // Each flip flag is stored as a byte, 1 for true and 0 for false. Reading treats any
            // non-zero byte as true.
            dest.writeByte(this.isVerticalFlipped ? (byte) 1 : (byte) 0);
            dest.writeByte(this.isHorizontalFlipped ? (byte) 1 : (byte) 0);
            dest.writeLong(this.start);
            dest.writeLong(this.duration);
            dest.writeFloat(this.volume);
            dest.writeFloat(this.translateX);
            dest.writeFloat(this.translateY);
            dest.writeFloat(this.rotate);
            dest.writeFloat(this.scale);
            dest.writeInt(this.substrateOutset);
            dest.writeParcelable(this.resRect, flags);
            dest.writeParcelable(this.cropRect, flags);
        }

        /**
         * Reads fields in exactly the order writeToParcel wrote them. A new field must be added at
         * the same position in both.
         */
        protected PuzzleItem(Parcel in) {
            this.type = in.readInt();
            this.path = in.readString();
            // The class loaders let readParcelable resolve the Bitmap and Rect classes.
            this.image = in.readParcelable(Bitmap.class.getClassLoader());
            this.maskPath = in.readString();
            this.isVerticalFlipped = in.readByte() != 0;
            this.isHorizontalFlipped = in.readByte() != 0;
            this.start = in.readLong();
            this.duration = in.readLong();
            this.volume = in.readFloat();
            this.translateX = in.readFloat();
            this.translateY = in.readFloat();
            this.rotate = in.readFloat();
            this.scale = in.readFloat();
            this.substrateOutset = in.readInt();
            this.resRect = in.readParcelable(Rect.class.getClassLoader());
            this.cropRect = in.readParcelable(Rect.class.getClassLoader());
        }

        /**
         * The Parcel machinery looks up this static field to rebuild items, as
         * createTypedArrayList does below.
         */
        public static final Parcelable.Creator<PuzzleItem> CREATOR = new Parcelable.Creator<PuzzleItem>() {
            @Override
            public PuzzleItem createFromParcel(Parcel source) {
                return new PuzzleItem(source);
            }

            @Override
            public PuzzleItem[] newArray(int size) {
                return new PuzzleItem[size];
            }
        };
    }

    @Override
    public String toString() {
        return "VideoPuzzleModel{" +
                "videoPathList=" + Arrays.toString(videoPathList) +
                ", videoWidth=" + videoWidth +
                ", videoHeight=" + videoHeight +
                ", totalDuration=" + totalDuration +
                ", musicPath='" + musicPath + '\'' +
                ", musicVolume=" + musicVolume +
                ", musicStartTime=" + musicStartTime +
                ", musicDuration=" + musicDuration +
                ", backgroundItem=" + backgroundItem +
                ", contentItems=" + contentItems +
                ", foregroundItems=" + foregroundItems +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is what the Parcel constructor reads back: paths, size, duration, music,
        // background, content items, foreground items.
        dest.writeStringArray(this.videoPathList);
        dest.writeInt(this.videoWidth);
        dest.writeInt(this.videoHeight);
        dest.writeLong(this.totalDuration);
        dest.writeString(this.musicPath);
        dest.writeFloat(this.musicVolume);
        dest.writeLong(this.musicStartTime);
        dest.writeLong(this.musicDuration);
        dest.writeParcelable(this.backgroundItem, flags);
        dest.writeTypedList(this.contentItems);
        dest.writeTypedList(this.foregroundItems);
    }

    protected VideoPuzzleModel(Parcel in) {
        this.videoPathList = in.createStringArray();
        this.videoWidth = in.readInt();
        this.videoHeight = in.readInt();
        this.totalDuration = in.readLong();
        this.musicPath = in.readString();
        this.musicVolume = in.readFloat();
        this.musicStartTime = in.readLong();
        this.musicDuration = in.readLong();
        // PuzzleItem's class loader lets readParcelable find the nested class.
        this.backgroundItem = in.readParcelable(PuzzleItem.class.getClassLoader());
        // Each list is rebuilt item by item with PuzzleItem.CREATOR.
        this.contentItems = in.createTypedArrayList(PuzzleItem.CREATOR);
        this.foregroundItems = in.createTypedArrayList(PuzzleItem.CREATOR);
    }

    public static final Parcelable.Creator<VideoPuzzleModel> CREATOR = new Parcelable.Creator<VideoPuzzleModel>() {
        @Override
        public VideoPuzzleModel createFromParcel(Parcel source) {
            return new VideoPuzzleModel(source);
        }

        @Override
        public VideoPuzzleModel[] newArray(int size) {
            return new VideoPuzzleModel[size];
        }
    };
}
