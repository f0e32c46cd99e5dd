/*
 * Holds one user entry for landmark analytics: the target user's uid, a landmark id and a source
 * code. The constructor takes only the uid from UserBean, so landmark_id stays 0 until
 * setLandmark_id is called. equals and hashCode both cover all three fields.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

public class StatisticsUserBean extends BaseBean {

    public static final String FROM_LANDMARK_PAGE = "1";
    public static final String FROM_LANDMARK_USER_LIST = "2";

    public static final String EXPOSE_DATA_KEY = "user_list";

    public static final String EVENT_CLICK = "landmark_user/click";
    public static final String EVENT_EXPOSE = "landmark_user/expose";

    private String from;
    private long landmark_id;
    private long target_uid;

    public StatisticsUserBean(UserBean user, String from) {
        target_uid = user.getUid();
        this.from = from;
    }

    @Override
    public boolean equals(Object obj) {
        // A bean whose source is null equals nothing, itself included.
        if (obj == null || !(obj instanceof StatisticsUserBean) || from == null) {
            return false;
        }

        StatisticsUserBean bean = (StatisticsUserBean) obj;
        if (target_uid == bean.getTarget_uid() && landmark_id == bean.getLandmark_id() && from.equals(bean.getFrom())) {
            return true;
        }

        return false;
    }

    public String getFrom() {
        return from;
    }

    public long getLandmark_id() {
        return landmark_id;
    }

    public long getTarget_uid() {
        return target_uid;
    }

    @Override
    public int hashCode() {
        // long + String + long concatenates as text: uid 42, source "1" and landmark 7 give "4217"
        // before hashing.
        return (target_uid + from + landmark_id).hashCode();
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setLandmark_id(long landmark_id) {
        this.landmark_id = landmark_id;
    }

    public void setTarget_uid(long target_uid) {
        this.target_uid = target_uid;
    }
}
