package com.renvozo.business.ads.core.bean;

import java.util.List;

/** Response of the async-load API: for each position, its ad indexes and ads to prefetch. */
public class AsyncLoadApiBean extends ApiBaseBean {
    public List<PositionListBean> position_list;

    public static class PositionListBean extends BaseBean {
        public String position_id;
        public List<AdIdxBean> ad_idx;
        public List<AdDataBean> ad_data;
    }
}
