/*
 * Carries one city row of a user's landmark list: the city name and id, the lit landmark count,
 * the has_more value and the owning uid. Each value is a plain mutable field with one getter and
 * one setter. The DAO hands in its session through __setDaoSession, and no getter here reads it.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;

/**
 * A city with the number of landmarks a user has lit there, as kept in CITY_LAND_MARK_BEAN.
 */
public class CityLandMarkBean extends BaseBean {
    private String city_name;
    private long city_landmark_id;
    private int landmark_count;
    private int has_more;
    private long uid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    public CityLandMarkBean() {
    }

    /**
     * Takes the five stored values in declared order. daoSession stays null until __setDaoSession
     * is called, and the primitive fields start at 0 under the empty constructor.
     */
    public CityLandMarkBean(String city_name, long city_landmark_id, int landmark_count, int has_more, long uid) {
        this.city_name = city_name;
        this.city_landmark_id = city_landmark_id;
        this.landmark_count = landmark_count;
        this.has_more = has_more;
        this.uid = uid;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public long getCity_landmark_id() {
        return city_landmark_id;
    }

    public void setCity_landmark_id(long city_landmark_id) {
        this.city_landmark_id = city_landmark_id;
    }

    public int getLandmark_count() {
        return landmark_count;
    }

    public void setLandmark_count(int landmark_count) {
        this.landmark_count = landmark_count;
    }

    public int getHas_more() {
        return has_more;
    }

    public void setHas_more(int has_more) {
        this.has_more = has_more;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    /** called by the DAO when the bean is loaded or stored */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
