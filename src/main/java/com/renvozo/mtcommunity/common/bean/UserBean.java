/*
 * Holds a community user's profile as a plain data object: identity, display strings, location
 * ids, counters, relation and invitation flags, KOL identity and pendants. Instances come from the
 * constructors, from copy, or from an Android Parcel through CREATOR. writeToParcel is the mirror
 * of the Parcel constructor, and the two must write and read the same fields in the same order,
 * which is not the order the fields are declared in. Equality and hashing rest on uid alone, so
 * two beans with different names but the same uid compare equal. The getters and setters only read
 * and write fields, without checks.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.account.AbsUserBean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * 用户 UserBean
 */

public class UserBean extends AbsUserBean {

    /**
     * kol 用户类型
     */
    public static final int USER_TYPE_IDENTITY_NORMAL = 0; //非kol
    /**
     * These identity values are meant for identity_type, not for type; pinEnable tests only for
     * the government value 3.
     */
    public static final int USER_TYPE_IDENTITY_COMPANY = 1; // 企业
    public static final int USER_TYPE_IDENTITY_KOL = 2; //个人kol
    public static final int USER_TYPE_IDENTITY_GOV = 3; //政府机构


    /**
     * 用户类型
     */
    public static final int USER_TYPE_NORMAL = 0;// 普通用户
    /**
     * type uses its own scale, so the 0 here and the 0 of the identity scale are separate meanings
     * that share a number.
     */
    public static final int USER_TYPE_OFFICE = 1;// 官方账号

    /**
     * The only key used by equals and hashCode; both parcel paths and copy carry it first.
     */
    private long uid; // 用户ID
    private String screen_name; // 用户昵称
    private String avatar_url; // 用户头像地址
    private String gender; // 性别
    private long birthday; // 生日
    private int country_id; // 所在国家ID
    private int province_id; // 所在省份ID
    private int city_id; // 所在城市ID
    private int fan_count; // 粉丝数量
    private int follower_count;
    private String desc; // 用户简介
    /**
     * Stored as int while create_time is a long, so the parcel uses writeInt/readInt for it;
     * changing its type means changing both parcel sides.
     */
    private int last_update_time; // 最后更新时间
    private long create_time; // 创建时间
    private int feed_count; // 发帖数量
    private int magazine_count; //专题数量
    private int feed_like_count;
    private int landmark_count; // 获得勋章数量
    private int favorites_count; // 收藏发帖
    private int feed_favorites_count; // 收藏帖子数量
    /**
     * Held as a long, but the short constructor takes it as an int and widens it, so a value
     * beyond int range can only come in through the other paths.
     */
    private long mt_num; // mt号
    private int be_like_count; // 获赞次数
    private int type; // 用户类型，0（普通用户），1（官方帐号）
    private int identity_type; // KOL类型
    private String identity_desc; // KOL身份描述
    private long identity_time;
    private int is_preset; // 是否是预设用户
    private int friendship_status; // 关系状态
    private int portal_type; // 用户大接口类型
    private int show_producer_level; // 是否显示制作人等级星级
    private String portal_icon; // logo地址，用于客户端显示
    private String portal_url;
    private String background_url; // 用户页背景地址
    private int in_blacklist; // 是否在黑名单中
    private int age; // 年龄
    private String constellation; //星座
    private String link;
    private String screen_name_link; //名字变色
    private String scm; //埋点用的
    /**
     * Parcelled as a single byte, since Parcel has no boolean read in this code.
     */
    private boolean core;// 制作人。是否用户首页的制作人的标识。
    private String landmark_ranking; // 勋章排名
    private int have_unlock_landmark; // 是否解锁隐藏的勋章
    /**
     * May be null; the typed-list parcel calls keep null as null.
     */
    private List<PendantBean> pendants;
    /**
     * Still parcelled and still returned through the overridden getIs_invited, so removing it
     * changes the parcel layout.
     */
    @Deprecated
    private int is_invited; // 是否被邀请
    private int invite_status; // 邀请状态

    /**
     * Parcel values carry no names, so each read must match writeToParcel in position and type;
     * one missing or swapped read shifts every later value, for example an int read where a string
     * was written. New fields have to be appended at the same spot on both sides.
     */
    protected UserBean(Parcel in) {
        uid = in.readLong();
        screen_name = in.readString();
        avatar_url = in.readString();
        gender = in.readString();
        birthday = in.readLong();
        country_id = in.readInt();
        province_id = in.readInt();
        city_id = in.readInt();
        fan_count = in.readInt();
        follower_count = in.readInt();
        desc = in.readString();
        last_update_time = in.readInt();
        create_time = in.readLong();
        feed_count = in.readInt();
        magazine_count = in.readInt();
        // friendship_status follows magazine_count here, out of declaration order, because
        // writeToParcel writes it at that point.
        friendship_status = in.readInt();
        portal_type = in.readInt();
        portal_icon = in.readString();
        portal_url = in.readString();
        in_blacklist = in.readInt();
        age = in.readInt();
        constellation = in.readString();
        type = in.readInt();
        is_invited = in.readInt();
        feed_like_count = in.readInt();
        mt_num = in.readLong();
        invite_status = in.readInt();
        landmark_count = in.readInt();
        landmark_ranking = in.readString();
        have_unlock_landmark = in.readInt();
        identity_type = in.readInt();
        identity_desc = in.readString();
        identity_time = in.readLong();
        favorites_count = in.readInt();
        feed_favorites_count = in.readInt();
        // Any non-zero byte reads as true; writeToParcel writes 1 or 0.
        core = in.readByte() != 0;
        link = in.readString();
        screen_name_link = in.readString();
        scm = in.readString();
        background_url = in.readString();
        is_preset = in.readInt();
        be_like_count = in.readInt();
        // Each pendant is rebuilt through PendantBean.CREATOR; a list written as null comes back
        // as null, not as an empty list.
        pendants = in.createTypedArrayList(PendantBean.CREATOR);
        show_producer_level = in.readInt();
    }


    /**
     * Android looks up this static field by name to rebuild beans from a Parcel; newArray only
     * allocates an array of nulls of the asked size.
     */
    public static final Parcelable.Creator<UserBean> CREATOR = new Parcelable.Creator<UserBean>() {
        @Override
        public UserBean createFromParcel(Parcel in) {
            return new UserBean(in);
        }

        @Override
        public UserBean[] newArray(int size) {
            return new UserBean[size];
        }
    };

    public int getAge() {
        return age;
    }

    @Override
    public String getAvatar_url() {
        return avatar_url;
    }

    public String getBackground_url() {
        return background_url;
    }

    public int getBe_like_count() {
        return be_like_count;
    }

    @Override
    public long getBirthday() {
        return birthday;
    }

    public int getCity_id() {
        return city_id;
    }

    public String getConstellation() {
        return constellation;
    }

    /**
     * Returns the same field as isCore.
     */
    public boolean getCore() {
        return core;
    }

    public int getCountry_id() {
        return country_id;
    }

    public long getCreate_time() {
        return create_time;
    }

    public String getDesc() {
        return desc;
    }

    public int getFan_count() {
        return fan_count;
    }

    public int getFavorites_count() {
        return favorites_count;
    }

    public int getFeed_count() {
        return feed_count;
    }

    public int getFeed_favorites_count() {
        return feed_favorites_count;
    }

    public int getFeed_like_count() {
        return feed_like_count;
    }

    public int getFollower_count() {
        return follower_count;
    }

    public int getFriendship_status() {
        return friendship_status;
    }

    public String getGender() {
        return gender;
    }

    public int getHave_unlock_landmark() {
        return have_unlock_landmark;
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

    public int getIn_blacklist() {
        return in_blacklist;
    }

    public int getInvite_status() {
        return invite_status;
    }

    @Override
    public int getIs_invited() {
        return is_invited;
    }

    public int getIs_preset() {
        return is_preset;
    }

    public int getLandmark_count() {
        return landmark_count;
    }

    public String getLandmark_ranking() {
        return landmark_ranking;
    }

    public int getLast_update_time() {
        return last_update_time;
    }

    public String getLink() {
        return link;
    }

    public int getMagazine_count() {
        return magazine_count;
    }


    public long getMt_num() {
        return mt_num;
    }

    public List<PendantBean> getPendants() {
        return pendants;
    }

    public String getPortal_icon() {
        return portal_icon;
    }

    public int getPortal_type() {
        return portal_type;
    }

    public String getPortal_url() {
        return portal_url;
    }

    public int getProvince_id() {
        return province_id;
    }

    public String getScm() {
        return scm;
    }

    @Override
    public String getScreen_name() {
        return screen_name;
    }

    public String getScreen_name_link() {
        return screen_name_link;
    }

    public int getShow_producer_level() {
        return show_producer_level;
    }

    public int getType() {
        return type;
    }

    public long getUid() {
        return uid;
    }

    public boolean isCore() {
        return core;
    }

    /**
     * True only when identity_type is 3; for example identity_type 2 (KOL) or 1 (company) gives
     * false.
     */
    public boolean pinEnable() {
        return identity_type == USER_TYPE_IDENTITY_GOV;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public void setBackground_url(String background_url) {
        this.background_url = background_url;
    }

    public void setBe_like_count(int be_like_count) {
        this.be_like_count = be_like_count;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public void setConstellation(String constellation) {
        this.constellation = constellation;
    }

    public void setCore(boolean core) {
        this.core = core;
    }

    public void setCountry_id(int country_id) {
        this.country_id = country_id;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFan_count(int fan_count) {
        this.fan_count = fan_count;
    }

    public void setFavorites_count(int favorites_count) {
        this.favorites_count = favorites_count;
    }

    public void setFeed_count(int feed_count) {
        this.feed_count = feed_count;
    }

    public void setFeed_favorites_count(int feed_favorites_count) {
        this.feed_favorites_count = feed_favorites_count;
    }

    public void setFeed_like_count(int feed_like_count) {
        this.feed_like_count = feed_like_count;
    }

    public void setFollower_count(int follower_count) {
        this.follower_count = follower_count;
    }

    public void setFriendship_status(int friendship_status) {
        this.friendship_status = friendship_status;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHave_unlock_landmark(int have_unlock_landmark) {
        this.have_unlock_landmark = have_unlock_landmark;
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

    public void setIn_blacklist(int in_blacklist) {
        this.in_blacklist = in_blacklist;
    }

    public void setInvite_status(int invite_status) {
        this.invite_status = invite_status;
    }

    public void setIs_invited(int is_invited) {
        this.is_invited = is_invited;
    }

    public void setIs_preset(int is_preset) {
        this.is_preset = is_preset;
    }

    public void setLandmark_count(int landmark_count) {
        this.landmark_count = landmark_count;
    }

    public void setLandmark_ranking(String landmark_ranking) {
        this.landmark_ranking = landmark_ranking;
    }

    public void setLast_update_time(int last_update_time) {
        this.last_update_time = last_update_time;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setMagazine_count(int magazine_count) {
        this.magazine_count = magazine_count;
    }

    public void setMt_num(long mt_num) {
        this.mt_num = mt_num;
    }

    public void setPendants(List<PendantBean> pendants) {
        this.pendants = pendants;
    }

    public void setPortal_icon(String portal_icon) {
        this.portal_icon = portal_icon;
    }

    public void setPortal_type(int portal_type) {
        this.portal_type = portal_type;
    }

    public void setPortal_url(String portal_url) {
        this.portal_url = portal_url;
    }

    public void setProvince_id(int province_id) {
        this.province_id = province_id;
    }

    public void setScm(String scm) {
        this.scm = scm;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public void setScreen_name_link(String screen_name_link) {
        this.screen_name_link = screen_name_link;
    }

    public void setShow_producer_level(int show_producer_level) {
        this.show_producer_level = show_producer_level;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    @Override
    public int describeContents() {
        // 0 means the flattened bean holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeString(screen_name);
        dest.writeString(avatar_url);
        dest.writeString(gender);
        dest.writeLong(birthday);
        dest.writeInt(country_id);
        dest.writeInt(province_id);
        dest.writeInt(city_id);
        dest.writeInt(fan_count);
        dest.writeInt(follower_count);
        dest.writeString(desc);
        dest.writeInt(last_update_time);
        dest.writeLong(create_time);
        dest.writeInt(feed_count);
        dest.writeInt(magazine_count);
        dest.writeInt(friendship_status);
        dest.writeInt(portal_type);
        dest.writeString(portal_icon);
        dest.writeString(portal_url);
        dest.writeInt(in_blacklist);
        dest.writeInt(age);
        dest.writeString(constellation);
        dest.writeInt(type);
        dest.writeInt(is_invited);
        dest.writeInt(feed_like_count);
        dest.writeLong(mt_num);
        dest.writeInt(invite_status);
        dest.writeInt(landmark_count);
        dest.writeString(landmark_ranking);
        dest.writeInt(have_unlock_landmark);
        dest.writeInt(identity_type);
        dest.writeString(identity_desc);
        dest.writeLong(identity_time);
        dest.writeInt(favorites_count);
        dest.writeInt(feed_favorites_count);
        // Encodes core as 1 or 0, matching the != 0 test on read.
        dest.writeByte((byte) (core ? 1 : 0));
        dest.writeString(link);
        dest.writeString(screen_name_link);
        dest.writeString(scm);
        dest.writeString(background_url);
        dest.writeInt(is_preset);
        dest.writeInt(be_like_count);
        // A null list is written as a length of -1, which createTypedArrayList turns back into
        // null.
        dest.writeTypedList(pendants);
        dest.writeInt(show_producer_level);
    }

    /**
     * Sets only the listed fields; every other field keeps the Java default (0, null or false).
     */
    public UserBean(long uid, String screen_name, String avatar_url,
                    String desc, int friendship_status, int country_id, int province_id, int city_id, int fan_count, int mtNum,
                    int feed_count, int type, int identity_type, String identity_desc, long identity_time) {
        this.uid = uid;
        this.screen_name = screen_name;
        this.avatar_url = avatar_url;
        this.desc = desc;
        this.friendship_status = friendship_status;
        this.country_id = country_id;
        this.province_id = province_id;
        this.city_id = city_id;
        this.fan_count = fan_count;
        this.mt_num = mtNum;
        this.feed_count = feed_count;
        this.type = type;
        this.identity_type = identity_type;
        this.identity_desc = identity_desc;
        this.identity_time = identity_time;
    }

    /**
     * Takes nearly every field and is the path copy uses; identity_time, in_blacklist, link,
     * screen_name_link, scm, pendants and show_producer_level are not parameters and stay at their
     * defaults.
     */
    public UserBean(final long uid, String screen_name, String avatar_url,
                    String gender, long birthday, int country_id, int province_id, int city_id,
                    int fan_count, int follower_count, String desc, int last_update_time,
                    long create_time, int feed_count, int magazine_count, int friendship_status,
                    int portal_type, String portal_icon, String portal_url, int age,
                    String constellation, int type, int is_invited, int feed_like_count, long mt_num,
                    String background_url, int is_preset, int be_like_count, int invite_status, int landmark_count,
                    String landmark_ranking, int have_unlock_landmark, int identity_type, String identity_desc, int
                            favorites_count, int feed_favorites_count, boolean core) {
        this.uid = uid;
        this.screen_name = screen_name;
        this.avatar_url = avatar_url;
        this.gender = gender;
        this.birthday = birthday;
        this.country_id = country_id;
        this.province_id = province_id;
        this.city_id = city_id;
        this.fan_count = fan_count;
        this.follower_count = follower_count;
        this.desc = desc;
        this.last_update_time = last_update_time;
        this.create_time = create_time;
        this.feed_count = feed_count;
        this.magazine_count = magazine_count;
        this.friendship_status = friendship_status;
        this.portal_type = portal_type;
        this.portal_icon = portal_icon;
        this.portal_url = portal_url;
        this.age = age;
        this.constellation = constellation;
        this.type = type;
        this.is_invited = is_invited;
        this.feed_like_count = feed_like_count;
        this.mt_num = mt_num;
        this.background_url = background_url;
        this.is_preset = is_preset;
        this.be_like_count = be_like_count;
        this.invite_status = invite_status;
        this.landmark_count = landmark_count;
        this.landmark_ranking = landmark_ranking;
        this.have_unlock_landmark = have_unlock_landmark;
        this.identity_type = identity_type;
        this.identity_desc = identity_desc;
        this.favorites_count = favorites_count;
        this.feed_favorites_count = feed_favorites_count;
        this.core = core;
    }

    /**
     * Leaves every field at its default: uid 0, strings and pendants null, core false.
     */
    public UserBean() {
    }

    /**
     * The album's placeholder user: only the name is set.
     */
    public UserBean(String screen_name) {
        // uid stays 0, so such beans compare equal to one another and to any other bean whose uid
        // is 0.
        this.screen_name = screen_name;
    }

    /** The album screens read the name and avatar under these names. */
    public String getScreenName() {
        return screen_name;
    }

    public String getAvatarUrl() {
        return avatar_url;
    }

    /**
     * @param bean 被复制的对象
     */
    public static UserBean copy(final UserBean bean) {
        // A null source yields null instead of throwing.
        if (bean == null) return null;
        // The copy holds exactly what the long constructor accepts, so the seven fields it does
        // not take are default in the copy; string fields refer to the same String objects as the
        // source.
        return new UserBean(bean.getUid(), bean.getScreen_name(), bean.getAvatar_url(), bean.getGender(),
                bean.getBirthday(), bean.getCountry_id(), bean.getProvince_id(), bean.getCity_id(),
                bean.getFan_count(), bean.getFollower_count(), bean.getDesc(), bean.getLast_update_time(),
                bean.getCreate_time(), bean.getFeed_count(), bean.getMagazine_count(), bean.getFriendship_status(),
                bean.getPortal_type(), bean.getPortal_icon(), bean.getPortal_url(), bean.getAge(),
                bean.getConstellation(), bean.getType(), bean.getIs_invited(), bean.getFeed_like_count(),
                bean.getMt_num(), bean.getBackground_url(), bean.getIs_preset(), bean.getBe_like_count(),
                bean.getInvite_status(), bean.getLandmark_count(), bean.getLandmark_ranking(),
                bean.getHave_unlock_landmark(), bean.getIdentity_type(), bean.getIdentity_desc(),
                bean.getFavorites_count(), bean.getFeed_favorites_count(), bean.core);
    }

    @Override
    public boolean equals(Object obj) {
        // Same reference is equal without further checks.
        if (obj == this) return true;
        if (obj instanceof UserBean) {
            // Only uid is compared: two beans with uid 42 are equal even if every other field
            // differs.
            return uid == ((UserBean) obj).uid;
        }
        // Objects that are not UserBeans fall back to the inherited equals.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit uid into 32 bits by XOR of its high and low halves, so equal uids give
        // equal hashes. Example: uid 0x100000002 gives 0x100000002 ^ 0x1 = 0x100000003, whose low
        // 32 bits are 3.
        return (int) (uid ^ (uid >>> 32));
    }


    /**
     * Source retention means the annotation serves only compile-time checks and leaves nothing in
     * the class file; it declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface KolType {

    }


}
