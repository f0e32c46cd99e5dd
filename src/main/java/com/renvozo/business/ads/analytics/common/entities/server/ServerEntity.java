/*
 * Holds the public fields shared by ad events sent to the ad server, all strings except the two
 * integer codes; subclasses add their own fields and set the inherited ad_action.
 */
package com.renvozo.business.ads.analytics.common.entities.server;

import com.renvozo.business.ads.analytics.common.entities.BaseEntity;

/** Fields shared by the ad events reported to the ad server. */
public class ServerEntity extends BaseEntity {
    public String ad_join_id;
    public String charge_type;
    public String ad_type;
    public String ad_id;
    public String ad_idea_id;
    public String ad_owner_id;
    public String ad_score;
    public String ad_cost;
    public String ad_entity_type;
    public String load_duration;
    public String log_time;
    public String page_id;
    public String device_id;
    public int code;
    public int sdk_code;
    public String sdk_msg;
}
