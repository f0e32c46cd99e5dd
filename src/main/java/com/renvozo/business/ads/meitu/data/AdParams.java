/*
 * Mutable holder of one ad's identifiers and report info: it is filled through setters and read
 * back through getters. Nothing is checked, so any String field may be null, and saleType reads 0
 * when it was never set.
 */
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
    /**
     * Held by reference, so changes made to the ReportInfoBean after setReportInfo are seen by
     * readers.
     */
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

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAdPositionId(String adPositionId) {
        this.adPositionId = adPositionId;
    }

    public void setDspName(String dspName) {
        this.dspName = dspName;
    }

    public void setSaleType(int saleType) {
        this.saleType = saleType;
    }

    public void setIdeaId(String ideaId) {
        this.ideaId = ideaId;
    }

    public void setAdJoinId(String adJoinId) {
        this.adJoinId = adJoinId;
    }

    public void setReportInfo(ReportInfoBean reportInfo) {
        this.reportInfo = reportInfo;
    }
}
