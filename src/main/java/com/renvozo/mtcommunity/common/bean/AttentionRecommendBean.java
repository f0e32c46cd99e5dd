/*
 * Carries one recommended user for the follow-recommendation list: user id, display fields,
 * identity details, friendship status, and the scm and pos of the recommendation. equals and
 * hashCode are overridden so two beans are equal when uid, pos and scm all match. A HashSet or a
 * list lookup therefore treats the same user at the same slot with the same scm as one entry. The
 * remaining fields are plain values behind getters and setters.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

/**
 * 关注推荐
 *
 */

public class AttentionRecommendBean extends BaseBean {

    public static final int USER_TYPE_IDENTITY_NORMAL = 0;
    public static final int USER_TYPE_IDENTITY_COMPANY = 1;
    public static final int USER_TYPE_IDENTITY_KOL = 2;

    private String scm;
    private long uid;
    private String screen_name;
    private String avatar_url;
    private String slogan;
    private int identity_status;
    private int identity_type;
    private long identity_time;
    private String identity_desc;
    private String gender;
    private int user_type;
    /**
     * 来源信息
     */
    private int source;
    /**
     * pos, check_type and interest_type start at 0 explicitly; the other primitives also default
     * to 0.
     */
    private int pos = 0;
    private int friendship_status;
    private int check_type = 0;
    private int interest_type = 0;

    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }

        if (o instanceof AttentionRecommendBean) {
            AttentionRecommendBean bean = (AttentionRecommendBean) o;
            boolean isAidEquals = false;
            // uid and pos must match first. scm is then compared by reference, which also covers
            // both being null, and otherwise with equals when the other bean's scm is non-null.
            // For example, other.scm null and this.scm "x" gives false.
            if (bean.uid == uid && bean.pos == pos) {
                if (bean.scm == scm) {
                    isAidEquals = true;
                } else if (bean.scm != null) {
                    isAidEquals = bean.scm.equals(scm);
                }
            }
            return isAidEquals;
        }

        // Any object that is not an AttentionRecommendBean falls through to BaseBean's equals.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // The long, String and int concatenate into one string: uid 123, scm null, pos 2 gives
        // "123null2". Beans that are equal build identical strings. Unequal ones can collide, such
        // as uid 12 with scm "3a" and uid 123 with scm "a".
        String hashCodeStr = uid + scm + pos;
        return hashCodeStr.hashCode();
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    /**
     * The accessor name differs from the field, but Gson binds by field name, so the JSON key
     * stays check_type. The same holds for interest_type.
     */
    public int getChecktype() {
        return check_type;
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

    public int getIdentity_status() {
        return identity_status;
    }

    public long getIdentity_time() {
        return identity_time;
    }

    public int getIdentity_type() {
        return identity_type;
    }

    public int getInteresttype() {
        return interest_type;
    }

    public int getPos() {
        return pos;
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

    public int getSource() {
        return source;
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

    public void setChecktype(int checktype) {
        this.check_type = checktype;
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

    public void setIdentity_status(int identity_status) {
        this.identity_status = identity_status;
    }

    public void setIdentity_time(long identity_time) {
        this.identity_time = identity_time;
    }

    public void setIdentity_type(int identity_type) {
        this.identity_type = identity_type;
    }

    public void setInteresttype(int interesttype) {
        this.interest_type = interesttype;
    }

    public void setPos(int pos) {
        this.pos = pos;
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

    public void setSource(int source) {
        this.source = source;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
    }
}
