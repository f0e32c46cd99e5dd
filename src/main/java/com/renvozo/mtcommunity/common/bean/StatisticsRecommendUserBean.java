/*
 * Identifies a recommended user for exposure statistics by target uid, user type and source code,
 * with the event name and the key for exposure data.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

public class StatisticsRecommendUserBean extends BaseBean {

    public static final String EVENT_EXPOSE = "recommend_user/expose";
    public static final String EXPOSE_DATA_KEY = "recommend_users";

    private long target_uid;
    private int from;
    private int type;

    public StatisticsRecommendUserBean () {

    }

    /**
     * Copies the uid and user type; from stays 0 until setFrom is called, and a null argument
     * leaves all three fields at 0.
     */
    public StatisticsRecommendUserBean(RecommendUserBean recommendUser) {
        if (null != recommendUser) {
            this.target_uid = recommendUser.getUid();
            this.type = recommendUser.getUser_type();
        }
    }

    public int getFrom() {
        return from;
    }

    public long getTarget_uid() {
        return target_uid;
    }

    public int getType() {
        return type;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setTarget_uid(long target_uid) {
        this.target_uid = target_uid;
    }

    public void setType(int type) {
        this.type = type;
    }


    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof StatisticsRecommendUserBean) {
            StatisticsRecommendUserBean bean = (StatisticsRecommendUserBean) o;
            // All three values equal returns true; any difference falls through to super.equals.
            if (target_uid == bean.target_uid
                    && from == bean.from
                    && type == bean.type) {
                return true;
            }
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // The leading empty string forces text concatenation, so uid 42, from 1 and type 3 hash
        // "4213" rather than a numeric sum.
        return (target_uid + "" + from + type).hashCode();

    }


}
