/*
 * Holds one recommended user's profile, identity, media and location data, and passes it between
 * Android components as a Parcelable. writeToParcel first lets ExposableBean write its own part,
 * then appends this class's fields. The protected Parcel constructor reads them back in exactly
 * that order, and CREATOR calls that constructor. The long constructor and the setters fill the
 * same fields for code that builds instances directly.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.mtcommunity.common.bean.impl.ExposableBean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class RecommendUserBean extends ExposableBean {

    /**
     * These are values a caller can store in type. The class keeps whatever int is set and never
     * checks it against these constants.
     */
    public static final int TYPE_DISCOVER = 1;
    public static final int TYPE_FRIEND_TIME_LINE = 2;
    public static final int TYPE_SEARCH = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {

    }

    /**
     * It is written right after the superclass data, so it is the first int this class reads back
     * from a parcel.
     */
    private int type;//来自发现页还是香友页面
    private long uid;
    private String screen_name;
    private String avatar_url;
    private String desc;
    private String slogan;
    private int friendship_status;

    private String gender;
    private int user_type;

    private String scm; //扩展参数

    //认证信息
    private int identity_type;
    private String identity_desc;
    private long identity_time;
    /**
     * It is set only through setReplaceUserId or by unparcelling; the long constructor leaves it
     * null.
     */
    private String mReplaceUserId;

    /**
     * It is parcelled with writeTypedList, so each element goes through FeedMedia's own parcel
     * code, and a null list comes back as null.
     */
    private List<FeedMedia> medias;

    /**
     * Like medias, constellation and the three location ids are not constructor arguments. A bean
     * built by the long constructor keeps null and 0 here until a setter runs.
     */
    private String constellation;//星座
    private int country_id;//国家ID
    private int province_id;//省份ID
    private int city_id;//城市ID

    public String getAvatar_url() {
        return avatar_url;
    }

    public int getCity_id() {
        return city_id;
    }

    public String getConstellation() {
        return constellation;
    }

    public int getCountry_id() {
        return country_id;
    }

    public String getDesc() {
        return desc;
    }

    public int getFriendship_status() {
        return friendship_status;
    }

    public String getGender() {
        return gender;
    }

    public String getIdentity_desc() {
        return identity_desc;
    }

    public long getIdentity_time() {
        return identity_time;
    }

    public int getIdentity_type() {
        return identity_type;
    }

    public List<FeedMedia> getMedias() {
        return medias;
    }

    public int getProvince_id() {
        return province_id;
    }

    public String getReplaceUserId() {
        return mReplaceUserId;
    }

    public String getScm() {
        return scm;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public String getSlogan() {
        return slogan;
    }

    public int getType() {
        return type;
    }

    public long getUid() {
        return uid;
    }

    public int getUser_type() {
        return user_type;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public void setConstellation(String constellation) {
        this.constellation = constellation;
    }

    public void setCountry_id(int country_id) {
        this.country_id = country_id;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFriendship_status(int friendship_status) {
        this.friendship_status = friendship_status;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setIdentity_desc(String identity_desc) {
        this.identity_desc = identity_desc;
    }

    public void setIdentity_time(long identity_time) {
        this.identity_time = identity_time;
    }

    public void setIdentity_type(int identity_type) {
        this.identity_type = identity_type;
    }

    public void setMedias(List<FeedMedia> medias) {
        this.medias = medias;
    }

    public void setProvince_id(int province_id) {
        this.province_id = province_id;
    }

    public void setReplaceUserId(String replaceUserId) {
        mReplaceUserId = replaceUserId;
    }

    public void setScm(String scm) {
        this.scm = scm;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass part must come first, because the Parcel constructor calls super(in)
        // before reading anything else.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.type);
        dest.writeLong(this.uid);
        dest.writeString(this.screen_name);
        dest.writeString(this.avatar_url);
        dest.writeString(this.desc);
        dest.writeString(this.slogan);
        dest.writeInt(this.friendship_status);
        // The replace user id sits between friendship_status and gender in the stream. Reads must
        // keep the same position, or every later field shifts.
        dest.writeString(this.mReplaceUserId);
        dest.writeString(this.gender);
        dest.writeInt(this.user_type);
        dest.writeString(this.scm);

        dest.writeInt(this.identity_type);
        dest.writeString(this.identity_desc);
        dest.writeLong(this.identity_time);

        // For a list of two media this writes a count of 2 and then each item. For null it writes
        // -1, which the reader turns back into null.
        dest.writeTypedList(this.medias);

        dest.writeString(this.constellation);
        dest.writeInt(this.country_id);
        dest.writeInt(this.province_id);
        dest.writeInt(this.city_id);
    }

    /**
     * It sets only the thirteen given fields. medias, mReplaceUserId, constellation and the three
     * location ids keep their defaults.
     */
    public RecommendUserBean(final int type,
                             final long uid,
                             final String screen_name,
                             final String avatar_url,
                             final String desc,
                             final String slogan,
                             final int friendship_status,
                             final String gender,
                             final int user_type,
                             int identity_type,
                             String identity_desc,
                             long identity_time,
                             final String scm) {
        this.type = type;
        this.uid = uid;
        this.screen_name = screen_name;
        this.avatar_url = avatar_url;
        this.desc = desc;
        this.slogan = slogan;
        this.friendship_status = friendship_status;
        this.gender = gender;
        this.user_type = user_type;
        this.identity_type = identity_type;
        this.identity_desc = identity_desc;
        this.identity_time = identity_time;
        this.scm = scm;
    }

    /**
     * Empty constructor for code that fills the bean through setters; every field starts at null
     * or 0.
     */
    public RecommendUserBean() {
    }

    /**
     * It must read the same types in the same order as writeToParcel writes them: long for uid and
     * identity_time, int for the status, type and location fields, and String for the text fields.
     */
    protected RecommendUserBean(Parcel in) {
        super(in);
        this.type = in.readInt();
        this.uid = in.readLong();
        this.screen_name = in.readString();
        this.avatar_url = in.readString();
        this.desc = in.readString();
        this.slogan = in.readString();
        this.friendship_status = in.readInt();
        this.mReplaceUserId = in.readString();
        this.gender = in.readString();
        this.user_type = in.readInt();
        this.scm = in.readString();

        this.identity_type = in.readInt();
        this.identity_desc = in.readString();
        this.identity_time = in.readLong();

        // It rebuilds the list with FeedMedia.CREATOR, which matches writeTypedList on the write
        // side.
        this.medias = in.createTypedArrayList(FeedMedia.CREATOR);

        this.constellation = in.readString();
        this.country_id = in.readInt();
        this.province_id = in.readInt();
        this.city_id = in.readInt();
    }

    /**
     * The framework uses it to rebuild beans from a parcel; newArray only allocates an empty array
     * of the given size.
     */
    public static final Parcelable.Creator<RecommendUserBean> CREATOR = new Parcelable.Creator<RecommendUserBean>() {
        @Override
        public RecommendUserBean createFromParcel(Parcel source) {
            return new RecommendUserBean(source);
        }

        @Override
        public RecommendUserBean[] newArray(int size) {
            return new RecommendUserBean[size];
        }
    };
}
