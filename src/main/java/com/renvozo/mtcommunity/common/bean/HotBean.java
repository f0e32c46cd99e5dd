/*
 * Represents one item in a mixed hot list: item_type, compared with the TYPE_ constants, tells
 * which payload bean (feed, landmark, H5 banner, ads, tag, topic, H5 card or interest feed) holds
 * the content. Alongside the payloads it carries ad and tracking fields plus display state such as
 * the highlight flag and pager position. equals and hashCode compare by content only for feed and
 * landmark items; other types use reference identity in equals and the inherited hashCode.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.business.ads.core.bean.AllReportInfoBean;
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean;

/**
 * 客户端类型：1图片 2话题 3小站H5 4广告 6地标 7标签 9兴趣点 11发现部分头部数据 14 全屏广告
 */
public class HotBean extends ExposableBean {

    public static final int TYPE_DEFAULT = 0;    //默认类型
    public static final int TYPE_FEED = 1;
    public static final int TYPE_TOPIC = 2;
    public static final int TYPE_H5 = 3;
    public static final int TYPE_ADS = 4;
    public static final int TYPE_LANDMARK = 6;
    public static final int TYPE_TAG = 7;
    public static final int TYPE_VIDEO_ADS = 8;
    public static final int TYPE_INTEREST = 9;
    public static final int TYPE_LANDMARK_LARGE = 10;
    public static final int TYPE_HEAD = 11;
    public static final int TYPE_WEBVIEW_BANNER = 13; //当type=13时，此类型为圈子中webView的banner
    public static final int TYPE_FULL_ADS = 14; //全屏广告
    public static final int TYPE_LOCATION_PERMISSION = 100;

    /**
     * Compared with the TYPE_ constants; equals and hashCode both mix it in.
     */
    private int item_type;

    private String corner_mark;

    private FeedBean feedBean;
    private LandmarkBean landmarkBean;
    private H5BannerBean h5BannerBean;
    private AdsBean adsBean;
    private AllReportInfoBean report;
    private HotH5Bean hotH5Bean;
    private TagBean tagBean;
    private TopicBean topicBean;
    private String ad_type_txt;
    private boolean isHighLight;
    /**
     * Stays -1 until setPositionInPager is called.
     */
    private int positionInPager = -1;
    private InterestFeedBean mInterestFeedBean;
    private TrackingBean tracking;
    private String impression_id;
    private int is_program_ad;
    private int is_business_ad;


    public String getAd_type_txt() {
        return ad_type_txt;
    }

    public void setAd_type_txt(String ad_type_txt) {
        this.ad_type_txt = ad_type_txt;
    }

    public AdsBean getAdsBean() {
        return adsBean;
    }

    public void setAdsBean(AdsBean adsBean) {
        this.adsBean = adsBean;
    }

    public FeedBean getFeedBean() {
        return feedBean;
    }

    public void setFeedBean(FeedBean feedBean) {
        this.feedBean = feedBean;
    }

    public int getItem_type() {
        return item_type;
    }

    public void setItem_type(int item_type) {
        this.item_type = item_type;
    }

    public H5BannerBean getH5BannerBean() {
        return h5BannerBean;
    }

    public void setH5BannerBean(H5BannerBean h5BannerBean) {
        this.h5BannerBean = h5BannerBean;
    }

    public LandmarkBean getLandmarkBean() {
        return landmarkBean;
    }

    public void setLandmarkBean(LandmarkBean landmarkBean) {
        this.landmarkBean = landmarkBean;
    }

    public AllReportInfoBean getReport() {
        return report;
    }

    public void setTagBean(TagBean tagBean) {
        this.tagBean = tagBean;
    }

    public TagBean getTagBean() {
        return tagBean;
    }

    public TopicBean getTopicBean() {
        return topicBean;
    }

    public void setTopicBean(TopicBean topicBean) {
        this.topicBean = topicBean;
    }

    public HotH5Bean getHotH5Bean() {
        return hotH5Bean;
    }

    public void setHotH5Bean(HotH5Bean hotH5Bean) {
        this.hotH5Bean = hotH5Bean;
    }

    public String getCorner_mark() {
        return corner_mark;
    }

    public void setCorner_mark(String corner_mark) {
        this.corner_mark = corner_mark;
    }

    public boolean isHighLight() {
        return isHighLight;
    }

    public void setHighLight(boolean highLight) {
        isHighLight = highLight;
    }

    public InterestFeedBean getInterestFeedBean() {
        return mInterestFeedBean;
    }

    public void setInterestFeedBean(InterestFeedBean mInterestFeedBean) {
        this.mInterestFeedBean = mInterestFeedBean;
    }

    public int getPositionInPager() {
        return positionInPager;
    }

    public void setPositionInPager(int positionInPager) {
        this.positionInPager = positionInPager;
    }

    public TrackingBean getTracking() {
        return tracking;
    }

    public void setTracking(TrackingBean tracking) {
        this.tracking = tracking;
    }

    public String getImpression_id() {
        return impression_id;
    }

    public void setImpression_id(String impression_id) {
        this.impression_id = impression_id;
    }

    public int getIs_program_ad() {
        return is_program_ad;
    }

    public void setIs_program_ad(int is_program_ad) {
        this.is_program_ad = is_program_ad;
    }

    public int getIs_business_ad() {
        return is_business_ad;
    }

    public void setIs_business_ad(int is_business_ad) {
        this.is_business_ad = is_business_ad;
    }

    @Override
    public boolean equals(Object o) {
        // The same instance is equal; otherwise both must be HotBeans with the same item_type.
        // Feed items then compare their FeedBeans and landmark items their LandmarkBeans, while
        // any other type is unequal to every other instance, even with equal payloads.
        if (this == o) {
            return true;
        } else if (o instanceof HotBean) {
            HotBean obj = (HotBean) o;
            if ((obj.getItem_type() == this.item_type)) {
                if (this.item_type == HotBean.TYPE_FEED) {
                    return obj.getFeedBean().equals(this.feedBean);
                } else if (this.item_type == HotBean.TYPE_LANDMARK) {
                    return obj.getLandmarkBean().equals(this.landmarkBean);
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Checks feedBean first whatever item_type is, then landmarkBean, and only then falls back
        // to the inherited hash.
        FeedBean bean = feedBean;
        if (bean != null) {
            // A feed_id that is missing, non-numeric or outside int range hashes by its string
            // value instead.
            String feedId = bean.getFeed_id();
            try {
                // For feed_id "12345" and item_type 1 this returns 12346.
                return Integer.parseInt(feedId) + item_type;
            } catch (NumberFormatException e) {
                return (feedId == null ? 0 : feedId.hashCode()) + item_type;
            }
        } else {
            LandmarkBean landmarkBean = this.landmarkBean;
            if (landmarkBean != null) {
                // Adds item_type to the landmark id and narrows the sum to int; landmark 7 with
                // item_type 6 hashes to 13.
                return (int) (landmarkBean.getLandmark_id() + item_type);
            } else {
                return super.hashCode();
            }
        }
    }
}
