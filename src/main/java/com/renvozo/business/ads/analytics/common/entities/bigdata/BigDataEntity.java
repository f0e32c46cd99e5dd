/*
 * Holds the shared fields of ad events for the big-data log as public fields that callers fill in,
 * with subclasses adding their own. transFields copies one ad's report fields from an
 * AnalyticsAdEntity onto an event. Fields it does not copy, such as event_id, event_type,
 * wake_type and the int counters, keep whatever value the event already holds.
 */
package com.renvozo.business.ads.analytics.common.entities.bigdata;

import com.renvozo.business.ads.analytics.common.entities.BaseEntity;
import java.util.Map;

import entity.AnalyticsAdEntity;

/**
 * Fields shared by the ad events sent to the big-data log (impression, click, play, ...). Each
 * event class adds only its own fields; ReportCollector sends the non-null ones.
 */
public class BigDataEntity extends BaseEntity {
    public String page_id;
    public String page_type;
    public String ad_join_id;
    public String charge_type;
    public String ad_load_type;
    public String ad_type;
    public String ad_pathway;
    public String wake_type;
    public String event_id;
    public String event_type;
    public String ad_id;
    public String ad_idea_id;
    public String ad_owner_id;
    public String ad_score;
    public String ad_cost;
    public String ad_entity_type;
    public String ad_algo_id;
    public String convert_target;
    public String iccid;
    public String android_id;
    public String launch_session_id;
    /**
     * The int fields default to 0 until a caller sets them.
     */
    public int ad_supply_times;
    public int is_prefetch;
    public int ad_idx_order;
    public int is_adpreview;
    public int action_times;
    public int error_code;
    public int jump_type;
    public Map<String, String> event_params;
    public boolean isNeedRecordCount;

    /** Copies the report fields of one ad's analytics entity onto an event. */
    public static void transFields(BigDataEntity target, AnalyticsAdEntity source) {
        // With a null target or source, nothing is copied.
        if (target == null || source == null) {
            return;
        }
        // ad_position_id, ad_network_id and sale_type are not declared here, so they come from
        // BaseEntity.
        target.ad_position_id = source.ad_position_id;
        target.ad_join_id = source.ad_join_id;
        target.ad_network_id = source.ad_network_id;
        target.sale_type = source.sale_type;
        target.charge_type = source.charge_type;
        target.ad_type = source.ad_type;
        target.ad_id = source.ad_id;
        target.ad_idea_id = source.ad_idea_id;
        target.ad_owner_id = source.ad_owner_id;
        target.ad_score = source.ad_score;
        target.ad_cost = source.ad_cost;
        target.ad_entity_type = source.ad_entity_type;
        target.ad_algo_id = source.ad_algo_id;
        target.convert_target = source.convert_target;
        target.page_id = source.page_id;
        target.page_type = source.page_type;
        // A null source map leaves any event_params already on the target in place. A non-null map
        // is assigned by reference, so the target and the source share one map.
        if (source.event_params != null) {
            target.event_params = source.event_params;
        }
    }
}
