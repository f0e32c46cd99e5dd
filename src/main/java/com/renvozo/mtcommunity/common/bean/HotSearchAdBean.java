/*
 * Holds one hot-search advertisement (an image, a target url, and report and tracking data), with
 * value equality over all four fields.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.business.ads.core.bean.AllReportInfoBean;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.util.Objects;

public class HotSearchAdBean extends BaseBean {

    private String img;
    private String url;
    private AllReportInfoBean report;
    private TrackingBean track;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // HotSearchAdBean, even when all four fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HotSearchAdBean that = (HotSearchAdBean) o;
        return Objects.equals(img, that.img) &&
                Objects.equals(url, that.url) &&
                Objects.equals(report, that.report) &&
                Objects.equals(track, that.track);

    }

    public String getImg() {
        return img;
    }

    public AllReportInfoBean getReport() {
        return report;
    }

    public TrackingBean getTrack() {
        return track;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {

        // Hashes the same four fields that equals compares, so equal beans give equal hash codes
        // and work as HashMap or HashSet keys; Objects.hash counts a null field as 0.
        return Objects.hash(img, url, report, track);
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setReport(AllReportInfoBean report) {
        this.report = report;
    }

    public void setTrack(TrackingBean track) {
        this.track = track;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "HotSearchAdBean{" +
                "img='" + img + '\'' +
                ", url='" + url + '\'' +
                '}' + " ";
    }
}
