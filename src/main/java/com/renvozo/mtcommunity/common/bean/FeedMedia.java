/*
 * Describes one picture or video of a feed. Gson or the database fills it, and it is passed
 * between screens as a Parcel. Besides plain getters and setters, it derives a height-to-width
 * ratio from its size. It also caches a display height, got from FeedMediaSizer, in a transient
 * field that is neither parceled nor parsed. Callers must run initImageDisplayHeight after the
 * size is known, and run it again after changing the size. Otherwise getImageDisplayHeight returns
 * 0 or a stale value.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.util.List;

import community2.FeedMediaSizer;

/**
 * One picture or video of a feed, as the server sends it and as the FEED_MEDIA table keeps it
 * (keyed by media id): its urls, size, duration, the tags placed on it and its "same effect"
 * (beauty team) type and text.
 */
public class FeedMedia extends BaseBean implements Parcelable {
    private String feed_id;
    private long media_id;
    private int type;
    private String url;
    private String dispatch_video;
    private String thumb;
    private String cover_url;
    private String text;
    private int width;
    private int height;
    private long file_size;
    private double duration;
    private List<TagBean> tags;
    private String exif;
    private int bt_type;
    private String bt_text;
    /** the height the picture takes in a feed list, from its ratio (initImageDisplayHeight) */
    private transient int imageDisplayHeight;

    public static final Creator<FeedMedia> CREATOR = new Creator<FeedMedia>() {
        @Override
        public FeedMedia createFromParcel(Parcel in) {
            return new FeedMedia(in);
        }

        @Override
        public FeedMedia[] newArray(int size) {
            return new FeedMedia[size];
        }
    };

    public FeedMedia() {
    }

    /**
     * Sets every stored value in declared order. imageDisplayHeight stays 0 until
     * initImageDisplayHeight runs.
     */
    public FeedMedia(String feed_id, long media_id, int type, String url, String dispatch_video, String thumb, String cover_url, String text, int width, int height, long file_size, double duration, List<TagBean> tags, String exif, int bt_type, String bt_text) {
        this.feed_id = feed_id;
        this.media_id = media_id;
        this.type = type;
        this.url = url;
        this.dispatch_video = dispatch_video;
        this.thumb = thumb;
        this.cover_url = cover_url;
        this.text = text;
        this.width = width;
        this.height = height;
        this.file_size = file_size;
        this.duration = duration;
        this.tags = tags;
        this.exif = exif;
        this.bt_type = bt_type;
        this.bt_text = bt_text;
    }

    /**
     * Reads the sixteen fields in the order writeToParcel writes them. imageDisplayHeight is not
     * parceled, so a media passed to another screen reports 0 until initImageDisplayHeight runs
     * there.
     */
    protected FeedMedia(Parcel in) {
        feed_id = in.readString();
        media_id = in.readLong();
        type = in.readInt();
        url = in.readString();
        dispatch_video = in.readString();
        thumb = in.readString();
        cover_url = in.readString();
        text = in.readString();
        width = in.readInt();
        height = in.readInt();
        file_size = in.readLong();
        duration = in.readDouble();
        // Each tag is rebuilt with TagBean.CREATOR. A null list written by writeTypedList reads
        // back as null, and an empty list reads back as empty.
        tags = in.createTypedArrayList(TagBean.CREATOR);
        exif = in.readString();
        bt_type = in.readInt();
        bt_text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(feed_id);
        dest.writeLong(media_id);
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeString(dispatch_video);
        dest.writeString(thumb);
        dest.writeString(cover_url);
        dest.writeString(text);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(file_size);
        // Written as a double so a fractional duration such as 12.5 keeps its fraction after the
        // round trip.
        dest.writeDouble(duration);
        dest.writeTypedList(tags);
        dest.writeString(exif);
        dest.writeInt(bt_type);
        dest.writeString(bt_text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public long getMedia_id() {
        return media_id;
    }

    public void setMedia_id(long media_id) {
        this.media_id = media_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDispatch_video() {
        return dispatch_video;
    }

    public void setDispatch_video(String dispatch_video) {
        this.dispatch_video = dispatch_video;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public List<TagBean> getTags() {
        return tags;
    }

    public void setTags(List<TagBean> tags) {
        this.tags = tags;
    }

    public String getExif() {
        return exif;
    }

    public void setExif(String exif) {
        this.exif = exif;
    }

    public int getBt_type() {
        return bt_type;
    }

    public void setBt_type(int bt_type) {
        this.bt_type = bt_type;
    }

    public String getBt_text() {
        return bt_text;
    }

    public void setBt_text(String bt_text) {
        this.bt_text = bt_text;
    }

    /** height to width; 1 while the size is unknown */
    public float getRatio() {
        // The cast makes this floating-point division. Width 1080 and height 1920 give about
        // 1.7778, where integer division would give 1. If either side is 0 or less, the method
        // returns 1, so the height is taken equal to the width.
        return width > 0 && height > 0 ? (float) height / width : 1f;
    }

    public void initImageDisplayHeight() {
        // Stores whatever FeedMediaSizer.getMediaDisplayWidth returns for this media. The value is
        // not recomputed on its own, so width and height should be set first.
        imageDisplayHeight = FeedMediaSizer.getMediaDisplayWidth(this);
    }

    /** computes the display height again, from the current size */
    public void resetImageDisplayHeight() {
        // setWidth and setHeight leave imageDisplayHeight as it was, so call this after changing
        // the size.
        initImageDisplayHeight();
    }

    public int getImageDisplayHeight() {
        // Returns 0 until initImageDisplayHeight or resetImageDisplayHeight has run on this
        // instance.
        return imageDisplayHeight;
    }

    /** the tags placed on this picture */
    public List<TagBean> getTagList() {
        // Returns the same list object as getTags, so a change made through either getter shows in
        // both.
        return tags;
    }
}
