/*
 * Holds one music track's data, filled from JSON by Gson through the serialized key names and
 * passed between Android components as a Parcelable. The display getters fill gaps from the
 * attached UserBean: an empty name, singer or thumbnail falls back to the user's screen name or
 * avatar, and getMusicName also stores its fallback in the field. setMusicOP parses a JSON string
 * into clip start, clip end and volume. updateRecordDuration pushes the track length, capped at
 * five minutes, into the camera and video-edit settings. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import toast.ToastUtil;

import com.google.gson.annotations.SerializedName;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.app.VideoEditConstants;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import org.json.JSONException;
import org.json.JSONObject;

import app.camera.settings.PhotoSizeConfig;

public class MusicBean extends BaseBean implements Parcelable {
    @SerializedName("music_id")
    private long mMusicId;
    @SerializedName("feed_id")
    private long mFeedID;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("singer")
    private String mSinger;
    @SerializedName("user")
    private UserBean mUser;
    @SerializedName("thumbnail")
    private String mThumbnail;
    @SerializedName("music_source")
    private int mMusicSource;
    @SerializedName("view_count")
    private int mViewCount;
    @SerializedName("name")
    private String mMusicName;
    @SerializedName("music_op")
    private String mMusicOP;
    @SerializedName("share")
    private int mEnableUse = 1;
    @SerializedName("first_publish")
    private int mFirstPublishStatue;

    /**
     * Clip bounds come from the music_op JSON, and -1 marks that no clip is set; setMusicOP puts
     * both back to -1 when given an empty string.
     */
    private long mStartPos = -1;
    private long mEndPos = -1;
    /**
     * Starts at 50 and changes only through the "volume" key in setMusicOP or through
     * setMusicVolume.
     */
    private int mMusicVolume = 50;
    private int ellipsisCount = -1;
    /**
     * Track length in seconds, since updateRecordDuration multiplies it by 1000 to get
     * milliseconds.
     */
    private float duration;

    /**
     * 按音乐时长设置录制时长，最长5分钟
     */
    public static void updateRecordDuration(MusicBean musicBean) {
        if (musicBean == null) {
            return;
        }
        // The cap is 300000 ms. For example, a duration of 42.5 gives 42500 ms and stays as it is,
        // while 400 gives 400000 and is cut to 300000, which the toast shows as 300.0. An unset
        // duration of 0 gives 0.
        long maxDuration = 5 * 60 * 1000;
        // The cast to long drops any fraction of a millisecond.
        long reportInterval = (long) (musicBean.getDuration() * 1000);
        maxDuration = Math.min(reportInterval, maxDuration);
        ToastUtil.showShortToast(BaseApplication.getApplication().getString(R.string.community_music_bean_video_source_camera_toase, Float.toString(maxDuration / 1000f)));
        // The same capped value goes to both settings, after the toast has shown it in seconds.
        PhotoSizeConfig.setReportInterval(maxDuration);

        VideoEditConstants.setMaxDuration(maxDuration);
    }


    public void setDuration(float duration) {
        this.duration = duration;
    }

    public float getDuration() {
        return duration;
    }

    public int getViewCount() {
        return mViewCount;
    }

    public void setViewCount(int viewCount) {
        mViewCount = viewCount;
    }

    public void setMusicSource(int musicSource) {
        mMusicSource = musicSource;
    }

    public int getMusicSource() {
        return mMusicSource;
    }

    /**
     * Reads the raw fields rather than the getters' fallbacks, so a name filled in from the user
     * appears here only after getMusicName has run once.
     */
    public String getMusicDescription() {
        if (TextUtils.isEmpty(mSinger)) {
            return mMusicName;
        } else {
            return mMusicName + " " + mSinger;
        }
    }

    public String getMusicName() {
        // The formatted fallback is written into mMusicName, so later calls and
        // getMusicDescription see it without formatting it again.
        if (TextUtils.isEmpty(mMusicName) && mUser != null) {
            mMusicName = BaseApplication.getApplication().getString(R.string.community_music_bean_video_source_voice, mUser.getScreen_name());
        }
        return mMusicName;
    }

    public void setMusicName(String musicName) {
        mMusicName = musicName;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public long getMusicId() {
        return mMusicId;
    }

    public void setMusicId(long musicId) {
        mMusicId = musicId;
    }

    public String getSinger() {
        // Unlike getMusicName, this fallback is not stored; mSinger stays empty.
        if (TextUtils.isEmpty(mSinger) && mUser != null) {
            return mUser.getScreen_name();
        } else {
            return mSinger;
        }
    }

    public void setSinger(String singer) {
        mSinger = singer;
    }

    public UserBean getUser() {
        return mUser;
    }

    public void setUser(UserBean user) {
        mUser = user;
    }

    public String getThumbnail() {
        // With no thumbnail, the user's avatar URL is used instead, and the field is left
        // unchanged.
        if (TextUtils.isEmpty(mThumbnail) && mUser != null) {
            return mUser.getAvatar_url();
        }
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }

    public long getFeedID() {
        return mFeedID;
    }

    public void setFeedID(long feedID) {
        mFeedID = feedID;
    }

    public void setMusicOP(String op) {
        // The raw string is kept even when it fails to parse, so getMusicOP returns exactly what
        // was passed in.
        mMusicOP = op;
        if (!TextUtils.isEmpty(op)) {
            JSONObject jsonObject;
            try {
                // Keys are read in the order start_time, end_time, volume. A missing or malformed
                // key throws and stops the reading at that key, so earlier fields keep their new
                // values and later ones keep their old values. Example:
                // {"start_time":100,"end_time":900} sets start 100 and end 900 but leaves the
                // volume as it was.
                jsonObject = new JSONObject(mMusicOP);
                mStartPos = jsonObject.getLong("start_time");
                mEndPos = jsonObject.getLong("end_time");
                mMusicVolume = jsonObject.getInt("volume");
            } catch (JSONException e) {
                //do nothing;
            }
        } else {
            // An empty op clears only the clip bounds; the volume keeps its last value.
            mStartPos = -1;
            mEndPos = -1;
        }
    }

    public String getMusicInfo() {
        // Branches: an id of 0 or less gives null; source 1 or 2, an attached user, or an empty
        // singer gives just the name; otherwise the result is name and singer. Example: id 7,
        // source 0, no user, name "A", singer "B" gives "A -- B".
        if (mMusicId <= 0) {
            return null;
        } else {
            if (mMusicSource == 1 || mMusicSource == 2) {
                return getMusicName();
            } else if (mUser != null || TextUtils.isEmpty(mSinger)) {
                return getMusicName();
            } else {
                return getMusicName() + " -- " + getSinger();
            }
        }
    }

    public String getMusicOP() {
        return mMusicOP;
    }


    public void setStartPos(long startPos) {
        mStartPos = startPos;
    }

    public long getStartPos() {
        return mStartPos;
    }

    public void setEndPos(long endPos) {
        mEndPos = endPos;
    }

    public long getEndPos() {
        return mEndPos;
    }

    public void setEnableUse(int enableUse) {
        mEnableUse = enableUse;
    }

    public void setFirstPublishStatue(int firstPublishStatue) {
        mFirstPublishStatue = firstPublishStatue;
    }

    public int getFirstPublishStatue() {
        return mFirstPublishStatue;
    }

    public int getEnableUse() {
        return mEnableUse;
    }

    /**
     * Set only through setTid and not written to the parcel.
     */
    private String tid;

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getTid() {
        return tid;
    }

    public int getMusicVolume() {
        return mMusicVolume;
    }

    public void setMusicVolume(int musicVolume) {
        mMusicVolume = musicVolume;
    }

    public int getEllipsisCount() {
        return ellipsisCount;
    }

    public void setEllipsisCount(int ellipsisCount) {
        this.ellipsisCount = ellipsisCount;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in MusicBean(Parcel) must match this write order exactly. Volume,
        // ellipsis count and tid are not written.
        dest.writeLong(this.mMusicId);
        dest.writeLong(this.mFeedID);
        dest.writeString(this.mUrl);
        dest.writeString(this.mSinger);
        dest.writeParcelable(this.mUser, flags);
        dest.writeString(this.mThumbnail);
        dest.writeInt(this.mMusicSource);
        dest.writeInt(this.mViewCount);
        dest.writeString(this.mMusicName);
        dest.writeString(this.mMusicOP);
        dest.writeInt(this.mEnableUse);
        dest.writeInt(this.mFirstPublishStatue);
        dest.writeLong(this.mStartPos);
        dest.writeLong(this.mEndPos);
        dest.writeFloat(this.duration);

    }

    public MusicBean() {
    }

    /**
     * Field initializers run before this body, so the fields not in the parcel come back as 50, -1
     * and null.
     */
    protected MusicBean(Parcel in) {
        this.mMusicId = in.readLong();
        this.mFeedID = in.readLong();
        this.mUrl = in.readString();
        this.mSinger = in.readString();
        // UserBean's class loader is passed so that the nested parcelable can be built again.
        this.mUser = in.readParcelable(UserBean.class.getClassLoader());
        this.mThumbnail = in.readString();
        this.mMusicSource = in.readInt();
        this.mViewCount = in.readInt();
        this.mMusicName = in.readString();
        this.mMusicOP = in.readString();
        this.mEnableUse = in.readInt();
        this.mFirstPublishStatue = in.readInt();
        this.mStartPos = in.readLong();
        this.mEndPos = in.readLong();
        this.duration = in.readFloat();

    }

    /**
     * Android uses this static creator to rebuild beans from a parcel; newArray supplies typed
     * arrays for parcelled lists.
     */
    public static final Parcelable.Creator<MusicBean> CREATOR = new Parcelable.Creator<MusicBean>() {
        @Override
        public MusicBean createFromParcel(Parcel source) {
            return new MusicBean(source);
        }

        @Override
        public MusicBean[] newArray(int size) {
            return new MusicBean[size];
        }
    };
}
