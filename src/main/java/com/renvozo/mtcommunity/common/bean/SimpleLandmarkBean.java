/*
 * Holds a short landmark record: a landmark id, a city landmark id, an owner uid, a name, a cover
 * url and a creation time. The only constructor takes all six values, so code creating one with
 * new must supply every one. The setters then change fields one at a time without checks.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

/**
 * 简单路标 bean
 */
public class SimpleLandmarkBean extends BaseBean {

    private long landmark_id;
    private long city_landmark_id;
    private long uid;
    private String name;
    private String cover_url;
    private long create_time;

    /**
     * It assigns each argument to the field of the same name. The three ids and create_time are
     * longs; name and cover_url are strings.
     */
    public SimpleLandmarkBean(long landmark_id, long city_landmark_id, long uid, String name, String cover_url, long create_time) {
        this.landmark_id = landmark_id;
        this.city_landmark_id = city_landmark_id;
        this.uid = uid;
        this.name = name;
        this.cover_url = cover_url;
        this.create_time = create_time;
    }

    public long getCity_landmark_id() {
        return city_landmark_id;
    }

    public String getCover_url() {
        return cover_url;
    }

    public long getCreate_time() {
        return create_time;
    }

    public long getLandmark_id() {
        return landmark_id;
    }

    public String getName() {
        return name;
    }

    public long getUid() {
        return uid;
    }

    public void setCity_landmark_id(long city_landmark_id) {
        this.city_landmark_id = city_landmark_id;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public void setLandmark_id(long landmark_id) {
        this.landmark_id = landmark_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

}
