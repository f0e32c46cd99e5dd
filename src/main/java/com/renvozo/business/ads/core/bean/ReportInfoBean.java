/*
 * Holds the report fields the ad server attaches to an ad. toAnalyticsAdEntity builds a new
 * analytics entity from those fields together with the event's identifiers.
 */
package com.renvozo.business.ads.core.bean;

import entity.AnalyticsAdEntity;

/** The report fields the ad server attaches to an ad, copied into each analytics event. */
public class ReportInfoBean extends BaseBean {
    public String ad_position_id;
    public String ad_join_id;
    public String ad_network_id;
    public String sale_type;
    public String charge_type;
    public String ad_type;
    public String ad_owner_id;
    public String ad_score;
    public String ad_cost;
    public String ad_entity_type;
    public String ad_algo_id;
    public String convert_target;

    /** The analytics entity of one ad event, with the report fields of the bean. */
    public static AnalyticsAdEntity toAnalyticsAdEntity(ReportInfoBean bean, String eventId, String eventType,
            String adId, String ideaId, java.util.Map<String, String> eventParams) {
        // Always returns a new entity, even when the bean is null.
        AnalyticsAdEntity entity = new AnalyticsAdEntity();
        // With a null bean, the report fields stay unset, but the event, ad and parameter
        // arguments are still set.
        if (bean != null) {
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
        }
        // These five values are always taken from the arguments, never from the bean. The
        // eventParams map is stored by reference.
        entity.event_id = eventId;
        entity.event_type = eventType;
        entity.ad_id = adId;
        entity.ad_idea_id = ideaId;
        entity.event_params = eventParams;
        return entity;
    }
}
