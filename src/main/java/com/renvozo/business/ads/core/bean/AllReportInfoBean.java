package com.renvozo.business.ads.core.bean;

import adentity.AllAnalyticsAdEntity;

/** The full report info of a feed or search ad: the report fields plus the ad and page it belongs to. */
public class AllReportInfoBean extends ReportInfoBean {
    public String ad_id;
    public String ad_idea_id;
    public String page_id;
    public String page_type;
    /** "realtime" for an ad fetched with its page. */
    public String ad_load_type;
    /** 1 for a first page, 2 for a later one. */
    public int refresh_type;
    /** The page of the feed the ad came with, counted from 1. */
    public int refresh_num;
    public String event_id;
    public String event_type;
    /** The device, app, page and event fields every analytics event of the ad carries. */
    public String app_key;
    public String app_version;
    public String os_type;
    public String channel;
    public String imei;
    public String mac_addr;
    public String os_version;
    public String sdk_version;
    public String device_model;
    public String resolution;
    public String carrier;
    public String network;
    public String language;
    public String ad_position_type;
    public String ad_position_sub_id;
    public String country;
    public String city;
    public String iccid;
    public String uid;
    public String timezone;
    public String local_ip;
    public String is_root;
    public java.util.Map<String, String> event_params;
    public String launch_type;
    public double duration;
    public String create_time;
    public String province;
    public String ad_supply_times;
    public String cate_channel;
    public String ad_feed_type;
    public String is_1st_refresh;
    public String ad_sub_position;
    public String action_times;
    public int media_time;
    public float play_time;
    public String wake_type;
    public String gid;
    public String android_id;
    public String device_brand;
    public String is_prefetch;
    public String data_id;
    public String jump_type;
    public String resolution_logical;
    public String ad_idx_order;
    public String ad_pathway;
    public String error_code;
    public String is_adpreview;
    public String ad_bid;
    public String is_privacy;
    public String ad_action;

    public static AllAnalyticsAdEntity toAnalyticsAdEntity(AllReportInfoBean bean) {
        AllAnalyticsAdEntity entity = new AllAnalyticsAdEntity();
        if (bean == null) {
            return entity;
        }
        entity.ad_position_id = bean.ad_position_id;
        entity.ad_join_id = bean.ad_join_id;
        entity.ad_network_id = bean.ad_network_id;
        entity.sale_type = bean.sale_type;
        entity.charge_type = bean.charge_type;
        entity.ad_type = bean.ad_type;
        entity.ad_owner_id = bean.ad_owner_id;
        entity.ad_score = bean.ad_score;
        entity.ad_cost = bean.ad_cost;
        entity.ad_entity_type = bean.ad_entity_type;
        entity.ad_algo_id = bean.ad_algo_id;
        entity.convert_target = bean.convert_target;
        entity.ad_id = bean.ad_id;
        entity.ad_idea_id = bean.ad_idea_id;
        entity.page_id = bean.page_id;
        entity.page_type = bean.page_type;
        return entity;
    }
}
