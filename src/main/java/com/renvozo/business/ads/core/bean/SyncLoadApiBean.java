package com.renvozo.business.ads.core.bean;

/** Response of the sync-load API: the position's ad index and, for act_type 1, the ad itself. */
public class SyncLoadApiBean extends ApiBaseBean {
    public String ad_position_id;
    public int act_type;
    public AdIdxBean ad_idx;
    public AdDataBean ad_data;
}
