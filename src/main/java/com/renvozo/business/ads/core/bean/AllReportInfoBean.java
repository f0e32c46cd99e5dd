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
