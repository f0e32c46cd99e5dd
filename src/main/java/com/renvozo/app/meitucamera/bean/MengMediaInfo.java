package com.renvozo.app.meitucamera.bean;

/**
 * One picture of a face upload or of its answer: the picture as base64 and its profile.
 */
public class MengMediaInfo {
    public String media_data;
    public MengMediaProfiles media_profiles;

    public String getMedia_data() {
        return media_data;
    }
}
