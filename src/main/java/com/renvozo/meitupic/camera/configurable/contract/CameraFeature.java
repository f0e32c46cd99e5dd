package com.renvozo.meitupic.camera.configurable.contract;

import androidx.annotation.NonNull;

import com.renvozo.mtxx.global.config.AppConfig;

/**
 * 外部可配置、参与逻辑的功能调用接口
 */
public enum CameraFeature {

    FILTER(true),                   //Display camera filter panel
    AR(true),                       //Display camera AR model panel
    OPERATE_AR(true),               //Operate camera AR model
    SHOOT_VIDEO(true),              //Shoot video
    WATERMARK_FREE_PHOTO(false),    //Take photo without watermark

    /*
     * 拍照目的或渠道
     */
    PHOTO_FOR_INTERNAL_PURPOSE(false),  //For internal using
    PHOTO_FOR_EXTERNAL_PURPOSE(false),  //For external call
    MEI_YIN_PURPOSE(false),
    CLOUD_FILTER_PURPOSE(false),        //For import to cloud filter
    LITTLE_PROGRAM_PURPOSE(false),      //for little program
    BEAUTY_FILE_PURPOSE(false),

    SWITCH_PREVIEW_RATIO(true), //Switch preview ratio
    SWITCH_VOLUME(true),        //Switch volume
    CAMERA_SETTING(true),
    SWITCH_ASPECT(true),

    STATE_TAB_ALBUM(true),//Album tab

    THUMB_ALBUM_ENTRANCE(false),//Thumb photo and album entrance

    FACE_CONTOUR_UI(false),

    /**
     * Publish photo on community
     */
    PUBLISH_PHOTO_TO_COMMUNITY(AppConfig.isTestingEnabled()),
    SHARE_PHOTO_TO_SNS(!AppConfig.isTestingEnabled()),
    /**
     * Publish video on community
     */
    PUBLISH_VIDEO_TO_COMMUNITY(AppConfig.isTestingEnabled()),

    FACE_Q_TAKE_PHOTO(false),

    FACE_Q_PREVIEW(false),

    // 设置手动纹理拍照
    TEXTURE_IMAGE(false),

    /**
     * 相机单例模式
     */
    CAMERA_SINGLE_INSTANCE(true);

    private boolean defaultEnabled;

    CameraFeature(boolean defaultEnabled) {
        this.defaultEnabled = defaultEnabled;
    }

    @NonNull
    public String getName() {
        return name();
    }

    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }
}
