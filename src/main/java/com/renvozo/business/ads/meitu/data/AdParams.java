package com.renvozo.business.ads.meitu.data;

import com.renvozo.business.ads.core.bean.ReportInfoBean;

/** Which ad a click outside the ad views belongs to, as the app hands it to MtbAdLinkUtils. */
public class AdParams {
    private String adId;
    private String adPositionId;
    private String dspName;
    private int saleType;
    private String ideaId;
    private String adJoinId;
    private ReportInfoBean reportInfo;

    public String getAdId() {
        return adId;
    }

    public String getAdPositionId() {
        return adPositionId;
    }

    public String getDspName() {
        return dspName;
    }

    public int getSaleType() {
        return saleType;
    }

    public String getIdeaId() {
        return ideaId;
    }

    public String getAdJoinId() {
        return adJoinId;
    }

    public ReportInfoBean getReportInfo() {
        return reportInfo;
    }
}
