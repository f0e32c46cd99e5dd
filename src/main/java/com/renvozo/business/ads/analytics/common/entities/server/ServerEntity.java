package com.renvozo.business.ads.analytics.common.entities.server;

import java.io.Serializable;

/** Fields shared by the ad events reported to the ad server. */
public class ServerEntity implements Serializable {
    public String ad_action;
    public String ad_position_id;
    public String ad_join_id;
    public String ad_network_id;
    public String sale_type;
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
    public int launch_type;
    public int code;
    public int sdk_code;
    public String sdk_msg;
}
