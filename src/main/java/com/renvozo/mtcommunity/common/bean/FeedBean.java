/*
 * Models one community feed item that is read from JSON through Gson, stored through greenDAO and
 * passed between Android components as a Parcelable. After a list response arrives, the static
 * configBean stamps each item with its list type and position, builds its cache key, gives child
 * media and text-link records the feed id, and picks the URL, size and color the list cell will
 * show. The user, media, text-link and comment relations load lazily from the DAO session that
 * __setDaoSession attaches; a bean made from JSON or a Parcel has no session, so those getters
 * return what was set, return null, or throw in the case of getMedias. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, and equality depends only on
 * feed_id.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.business.ads.core.bean.AllReportInfoBean;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;
import com.renvozo.mtcommunity.common.database.greendao.FeedBeanDao;
import com.renvozo.mtxx.global.config.AppConfig;

import app.launch.HomeStyleHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.DaoException;

import app.config2.OnOffSwitchConfig;
import app.database.CommunityDatabase;

public class FeedBean extends ExposableBean {

    /**
     * List type codes go into the type field through configBean, and they choose how the key is
     * built and whether a recommend cover is shown.
     */
    public static final int TYPE_HOT = 1;                       // 首页热门列表
    public static final int TYPE_HOT_DETAIL = 2;                // 热门详情列表
    public static final int TYPE_MAGAZINE_HOT = 6;              // 杂志热门列表
    public static final int TYPE_MAGAZINE_TIMELINE = 7;         // 杂志时间线列表
    public static final int TYPE_USER_CENTER_FEED = 5;          // 用户中心 - 用户的作品列表
    public static final int TYPE_USER_CENTER_LIKE_FEED = 21;    // 用户中心 - 用户的喜欢列表
    public static final int TYPE_HOT_SIMILAR_FEED = 22;         // 热门详情列表 - 相似作品

    /**
     * This is the only type whose key puts the location before the feed id. The other
     * non-user-center types append the type to the feed id.
     */
    public static final int NEAR_BY_FEED_TYPE = 4;
    public static final int ATTENTION_FEED_TYPE = 3;            // 关注列表
    public static final int TYPE_COMMENT = 11;                  // 评论
    public static final int TYPE_SEARCH_FEED = 20;              // 搜索结果
    public static final int TYPE_FAVORITES = 25;                // 收藏夹列表
    public static final int TYPE_USER_MAGAZINE_FEED = 15;
    public static final int TYPE_MUSIC_FEEDS = 40;
    /**
     * 关注瀑布流
     */
    public static final int TYPE_FOLLOW_MAGAZINE = 12;

    /**
     * 话题热门 feed type 23
     */
    public static final int TYPE_TOPIC_HOT = 23;

    /**
     * 标签热门 feed type 24
     */
    public static final int TYPE_TAG_HOT = 24;

    /**
     * 用户中心我的杂志列表
     */
    public static final int TYPE_USER_CENTER_MAGAZINE = 13;

    public static final int TYPE_BEAUTY_OR_EDIT_AD = 35;

    public static final int TYPE_REAL_SHOOT = 34;

    /**
     * 地标页的草稿or教程
     */
    public static final int TYPE_LANDMARK_FEED = 30;
    /**
     * 系统生成的杂志数据, detail页面特殊处理
     */
    public static final int TYPE_MAGAZINE_DETAIL = 17;

    /**
     * 地标相似图
     */
    public static final int TYPE_LANDMARK_SIMILAR_FEED = 31;

    public static final int TYPE_VIDEO_RECOMMEND = 33;

    /**
     * feed泳道
     */
    public static final int TYPE_MULTI_TAB_FEED = 32;

    /**
     * 专题列表
     */
    public static final int TYPE_SINGLE_INSTANCE = 16;

    /**
     * 妆容
     */
    public static final int TYPE_BEAUTY_TEAM = 41;

    public static final int TYPE_USER_CENTER_SIMILAR_FEED = 36;

    public static final int TYPE_STICKER_SIMILAR_FEED = 38;

    /**
     * 视频APP广告
     */
    public static final int TYPE_AD_VIDEO_FEED = 37;

    /**
     * 主页喜欢（猜你喜欢那里）
     */
    public static final int TYPE_LIKE_FEEDS = 39;

    public static final int TYPE_USER_LIKES_FEED = 43;

    public static final int TYPE_FUNCTION_SIMILAR_FEED = 42;

    /**
     * 上传
     */
    public final static int SOURCE_IMPORT = 2;

    /**
     * 实拍
     */
    public final static int SOURCE_REAL_SHOT = 12;

    /**
     * 状态 - ON
     */
    public static final int STATUS_ON = 99;

    /**
     * 状态 - 正常
     */
    public static final int STATUS_NORMAL = 0;

    /**
     * 状态 - 删除
     */
    public static final int STATUS_DELETE = 90;

    /**
     * 状态 - 删除
     */
    public static final int STATUS_USER_DELETE = 80;

    public static final int STATUS_SELF_VISIABLE = 70;

    /**
     * 状态 - 禁止/拍砖
     */
    public static final int STATUS_STRIKE = 91;

    // 特殊杂志ID
    public static final long SPECIAL_MAGAZINE_ID = 45222222;

    /**
     * Returns true for exactly three list types: TYPE_HOT_SIMILAR_FEED (22),
     * TYPE_LANDMARK_SIMILAR_FEED (31) and TYPE_MULTI_TAB_FEED (32). Any other code, including an
     * unknown one, gives false.
     */
    public static boolean isInNoCacheTypeList(int type) {
        return type == TYPE_HOT_SIMILAR_FEED
                || type == TYPE_LANDMARK_SIMILAR_FEED
                || type == TYPE_MULTI_TAB_FEED;
    }

    /**
     * Returns true only when the list type is one of five recommendation-style lists and the bean
     * has a non-empty square or recommend cover URL. In that case configBean shows that cover
     * instead of the first media. For example, a TYPE_HOT bean with only recommend_cover_url set
     * returns true, but the same bean under TYPE_FAVORITES returns false. The bean must be
     * non-null.
     */
    public static boolean useRecommentUrlType(int feedType, FeedBean bean) {
        return (feedType == FeedBean.TYPE_HOT
                || feedType == FeedBean.TYPE_MULTI_TAB_FEED
                || feedType == FeedBean.TYPE_HOT_SIMILAR_FEED
                || feedType == FeedBean.TYPE_TAG_HOT
                || feedType == FeedBean.TYPE_TOPIC_HOT
        ) && (!TextUtils.isEmpty(bean.getSquare_cover_url()) || !TextUtils.isEmpty(bean.getRecommend_cover_url()));
    }

    /**
     * Same as the three-argument form, with position -1.
     */
    public static void configBean(FeedBean bean, int type) {
        configBean(bean, type, -1);
    }

    /**
     * Prepares a freshly parsed bean for one list, and it must run before the bean is shown. key,
     * uid, landmark_id, displayUrl, displayWidth, displayHeight and display_color_number are
     * derived only here or through their setters. The user-center branch calls getUser and the
     * display step reads the first media through getMedias. So a detached bean needs its user, for
     * those types, and its medias, for non-recommend display, set before this call.
     */
    public static void configBean(FeedBean bean, int type, int position) {
        bean.setType(type);
        bean.setPosition(position);
        // User-center lists key on the uid followed by the feed id, so the same feed under two
        // users' pages gets two keys. Other types key on the feed id followed by the type, except
        // nearby. For feed "123" in TYPE_HOT the key is "1231"; in the user center of uid 42 it is
        // "42123".
        if (type != TYPE_USER_CENTER_FEED && type != TYPE_USER_CENTER_LIKE_FEED) {
            if (type == NEAR_BY_FEED_TYPE) {
                // For location "A" and feed "9" the key is "A9".
                bean.setKey(bean.getLocation() + bean.getFeed_id());
            } else if (type == ATTENTION_FEED_TYPE
                    || type == TYPE_HOT
                    || type == TYPE_TOPIC_HOT
                    || type == TYPE_LANDMARK_FEED
                    || type == TYPE_HOT_DETAIL
                    || type == TYPE_TAG_HOT
                    || type == TYPE_FAVORITES) {
                bean.setKey(bean.getFeed_id() + type);
            } else {
                bean.setKey(bean.getFeed_id() + type);
            }
        } else {
            // 跟用户中心相关的feed需要加上用户的id前缀
            bean.setKey(String.valueOf(bean.getUser().getUid()) + bean.getFeed_id());
        }

        // Each media gets the parent feed id so it can be stored and found again by queryByFeedId.
        // It also computes the display height that getMediaMeasureHeight reads later. The field is
        // read directly, so no lazy load or detached-entity exception happens here.
        List<FeedMedia> medias = bean.medias;
        if (medias != null && !medias.isEmpty()) {
            for (FeedMedia media : bean.medias) {
                media.setFeed_id(bean.feed_id);
                media.initImageDisplayHeight();
            }
        }

        // uid mirrors the user's id so the user relation can later be reloaded by uid. The field
        // is read directly to skip getUser's lookup.
        UserBean user = bean.user;
        if (user != null) {
            bean.setUid(user.getUid());
        }

        // landmark_id is copied from the nested landmark only when one is present; otherwise the
        // existing id is left as it is.
        LandmarkBean landmarkBean = bean.landmark;
        if (landmarkBean != null) {
            bean.setLandmark_id(landmarkBean.getLandmark_id());
        }

        // Links are tagged with the parent feed id so getText_link_params can find them again
        // through queryByParentFeedId.
        List<TextLinkParam> list = bean.text_link_params;
        if (list != null && !list.isEmpty()) {
            for (TextLinkParam item : list) {
                item.setParent_feed_id(bean.feed_id);
            }
        }

        boolean useRecommend = useRecommentUrlType(type, bean);
        // Fallback cell color, used when the bean has no color value of its own.
        String color = "#A3B1CC";
        if (useRecommend) {
            // When both URLs are present, the square cover wins over the recommend cover.
            if (!TextUtils.isEmpty(bean.getSquare_cover_url())) {
                bean.displayUrl = bean.getSquare_cover_url();
                // A cover whose width and height differ by fewer than 5 is treated as an exact
                // square by using its width for both sides. A 300x303 cover becomes 300x300, while
                // 300x305 keeps its own size because the difference of 5 is not below 5.
                if (Math.abs(bean.square_cover_height - bean.square_cover_width) < 5) {
                    bean.displayWidth = bean.square_cover_width;
                    bean.displayHeight = bean.square_cover_width;
                } else {
                    bean.displayWidth = bean.square_cover_width;
                    bean.displayHeight = bean.square_cover_height;
                }
            } else if (!TextUtils.isEmpty(bean.getRecommend_cover_url())) {
                bean.displayUrl = bean.getRecommend_cover_url();
                // Applies the same near-square rule as the square cover.
                if (Math.abs(bean.recommend_cover_height - bean.recommend_cover_width) < 5) {
                    bean.displayWidth = bean.recommend_cover_width;
                    bean.displayHeight = bean.recommend_cover_width;
                } else {
                    bean.displayWidth = bean.recommend_cover_width;
                    bean.displayHeight = bean.recommend_cover_height;
                }
            }
            // For recommend covers, the color preference is the cover color, then the feed color,
            // then the default.
            if (!TextUtils.isEmpty(bean.getCover_color_number())) {
                bean.setDisplay_color_number(bean.getCover_color_number());
            } else if (!TextUtils.isEmpty(bean.getColor_number())) {
                bean.setDisplay_color_number(bean.getColor_number());
            } else {
                bean.setDisplay_color_number("#A3B1CC");
            }
        } else {
            // Without a recommend cover, the first media supplies the picture. A media of type 1
            // gives its url and any other type gives its thumbnail. getMedia goes through
            // getMedias, which throws for a detached bean whose medias were never set; a bean with
            // an empty media list keeps its previous display URL and size.
            FeedMedia media = bean.getMedia();
            if (media != null) {
                if (media.getType() == 1) {
                    bean.displayUrl = media.getUrl();
                } else {
                    bean.displayUrl = media.getThumb();
                }
                // The displayed size is the media's own size, with no near-square rounding.
                bean.displayWidth = media.getWidth();
                bean.displayHeight = media.getHeight();

            }
            // The cover color is ignored on this path; only the feed color or the default is used.
            bean.setDisplay_color_number(TextUtils.isEmpty(bean.getColor_number()) ? color : bean.getColor_number());
        }
    }

    private boolean isSelected = false;

    /**
     * Defaults to true. While it is true, getComments returns the comments field as it is and
     * never reads the database.
     */
    private boolean isLoadFromNet = true;

    private int mCurState = 1;

    private String mCacheComment;

    private boolean isShowExif; // 是否显示Exif

    private int fakeCommentCount;

    private int curShowMediaPos; // 最于展示的最后一个可见图片/视频位置

    /**
     * Filled by setComments, by the Parcel, or lazily from the database by getComments when
     * isLoadFromNet is false.
     */
    private List<CommentBean> comments;

    private boolean isShownComment;

    private String segC;

    private MagazineBean magazine;

    private String congratulations; // 恭喜

    private boolean mDescBeyondMaxLines;

    private int status = STATUS_NORMAL;

    /**
     * Derived by configBean from a cover or the first media. They are parcelled so a receiving
     * screen sees the same choice.
     */
    private String displayUrl;
    private int displayWidth;
    private int displayHeight;

    private long playPosition;
    /**
     * Parcelled and copied by clone; nothing else in this class reads it.
     */
    private long requestTime;

    /**
     * Another feed this one refers to. It is parcelled as a nested FeedBean, and clone shares the
     * same object with the copy.
     */
    private FeedBean origin_feed;

    @SerializedName("feed_title")
    private String feedTitle;

    /**
     * May be absent from the JSON. writeTypedList writes a null list as null, and
     * createTypedArrayList restores it as null.
     */
    @Nullable
    @SerializedName("tag_flags")
    public List<TagFlag> tagFlags;

    public int getItem_type() {
        return item_type;
    }

    public void setItem_type(int item_type) {
        this.item_type = item_type;
    }

    private int item_type;

    /**
     * scm and segC are written to the Parcel, but clone leaves them null in the copy.
     */
    private String scm;

    private int treasure = 0;

    /**
     * Returns 0 instead of the stored value in a GDPR region, when the new home page is off, when
     * the wallet switch is off, or on the Google channel; the field is returned only when none of
     * these hold. The raw field is parcelled unchanged, so the check runs again on the receiving
     * side.
     */
    public int getTreasure() {
        if (GdprUtils.isInGdprRegion()) {
            return 0;
        }
        if (!HomeStyleHelper.shouldUseNewHomePage() || !OnOffSwitchConfig.isWalletOpen() || AppConfig.isGoogleChannel()) {
            return 0;
        }
        return treasure;
    }

    public void setTreasure(int treasure) {
        this.treasure = treasure;
    }

    public FeedBean getOrigin_feed() {
        return origin_feed;
    }

    public void setOrigin_feed(FeedBean origin_feed) {
        this.origin_feed = origin_feed;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public void setDisplayUrl(String displayUrl) {
        this.displayUrl = displayUrl;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }

    public void setLoadFromNet(boolean loadFromNet) {
        isLoadFromNet = loadFromNet;
    }

    public boolean isLoadFromNet() {
        return isLoadFromNet;
    }

    /**
     * Returns 3 for any feed with more than one media, the single media's own type when there is
     * one, and 0 when there is none. It goes through getMedias, so a detached bean with null
     * medias throws.
     */
    public int getMediaType() {
        List<FeedMedia> medias = getMedias();
        if (medias != null && !medias.isEmpty()) {
            return medias.size() > 1 ? 3 : medias.get(0).getType();
        }
        return 0;
    }

    /**
     * Returns the first media, or null for an empty list. Both getMedias calls return the same
     * list, because the first call stores what it loads in the field.
     */
    public FeedMedia getMedia() {
        List<FeedMedia> medias = getMedias();
        if (medias == null || medias.isEmpty()) {
            return null;
        } else {
            return getMedias().get(0);
        }
    }

    /**
     * Returns the tallest display height across all media, as computed by initImageDisplayHeight
     * in configBean, and 0 for an empty list. It reads the medias field directly, so the field
     * must be non-null.
     */
    public int getMediaMeasureHeight() {
        int height = 0;
        for (FeedMedia media : medias) {
            height = Math.max(media.getImageDisplayHeight(), height);
        }
        return height;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Index of the item in its list, or -1 when set through the two-argument configBean.
     */
    private int position;

    /**
     * Rebuilds beans through the protected Parcel constructor. Arrays are created with their slots
     * left null.
     */
    public static final Parcelable.Creator<FeedBean> CREATOR = new Parcelable.Creator<FeedBean>() {
        @Override
        public FeedBean createFromParcel(Parcel parcel) {
            return new FeedBean(parcel);
        }

        @Override
        public FeedBean[] newArray(int size) {
            return new FeedBean[size];
        }
    };

    public void setCacheComment(String comment) {
        mCacheComment = comment;
    }

    public String getCacheComment() {
        return mCacheComment;
    }

    public void setFakeCommentCount(int count) {
        fakeCommentCount = count;
    }

    public int getFakeCommentCount() {
        return fakeCommentCount;
    }

    public void setShowExif(boolean showExif) {
        isShowExif = showExif;
    }

    public boolean isShowExif() {
        return isShowExif;
    }

    public int getCurShowMediaPos() {
        return curShowMediaPos;
    }

    public void setCurShowMediaPos(int pos) {
        curShowMediaPos = pos;
    }

    public String getFeed_distance() {
        return "";
    }

    public void setFeed_distance(String feed_distance) {
        this.feed_distance = feed_distance;
    }

    private String feed_distance;

    private String title;

    public int getRecommend_cover_width() {
        return recommend_cover_width;
    }

    public void setRecommend_cover_width(int recommend_cover_width) {
        this.recommend_cover_width = recommend_cover_width;
    }

    public int getRecommend_cover_height() {
        return recommend_cover_height;
    }

    public void setRecommend_cover_height(int recommend_cover_height) {
        this.recommend_cover_height = recommend_cover_height;
    }

    public int getSquare_cover_width() {
        return square_cover_width;
    }

    public void setSquare_cover_width(int square_cover_width) {
        this.square_cover_width = square_cover_width;
    }

    public int getSquare_cover_height() {
        return square_cover_height;
    }

    public void setSquare_cover_height(int square_cover_height) {
        this.square_cover_height = square_cover_height;
    }

    public void setShownComment(boolean shownComment) {
        isShownComment = shownComment;
    }

    public boolean isShownComment() {
        return isShownComment;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getSCM() {
        return scm;
    }

    public void setScm(String scm) {
        this.scm = scm;
    }

    public String getSegC() {
        return segC;
    }

    public void setSegC(String segC) {
        this.segC = segC;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public String getRecommend_cover_url() {
        return recommend_cover_url;
    }

    public void setRecommend_cover_url(String recommend_cover_url) {
        this.recommend_cover_url = recommend_cover_url;
    }

    public String getSquare_cover_url() {
        return square_cover_url;
    }

    public void setSquare_cover_url(String square_cover_url) {
        this.square_cover_url = square_cover_url;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMusicBean(MusicBean musicBean) {
        mMusicBean = musicBean;
    }

    public MusicBean getMusicBean() {
        return mMusicBean;
    }

    public DetailInfo getDetailInfo() {
        return mDetailInfo;
    }

    public void setDetailInfo(DetailInfo detailInfo) {
        this.mDetailInfo = detailInfo;
    }

    public String getCongratulations() {
        return congratulations;
    }

    public void setCongratulations(String congratulations) {
        this.congratulations = congratulations;
    }

    public void setCurState(int curState) {
        mCurState = curState;
    }

    public int getCurState() {
        return mCurState;
    }

    public boolean getDescBeyondMaxLines() {
        return mDescBeyondMaxLines;
    }

    public void setDescBeyondMaxLines(boolean full) {
        mDescBeyondMaxLines = full;
    }

    public void setMagazine(MagazineBean fm) {
        magazine = fm;
    }

    public MagazineBean getMagazine() {
        return magazine;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }


    public void setComments(List<CommentBean> comments) {
        this.comments = comments;
    }

    /**
     * Returns the field without triggering the database lookup that getComments may perform.
     */
    public List<CommentBean> getOriginalComments() {
        return comments;
    }

    /**
     * A network bean returns its comments as set, even when null. A cached bean with null comments
     * loads the comments for feed_id once from the session, or returns null when no session is
     * attached. A later setComments or resetComments changes what is returned.
     */
    public List<CommentBean> getComments() {
        if (isLoadFromNet) {
            return comments;
        }
        if (comments == null) {
            if (daoSession == null) {
                return null;
            }
            List<CommentBean> _comments = CommunityDatabase.queryComments(daoSession.getCommentBeanDao(), String.valueOf(feed_id));
            // The query runs without holding the lock, so two threads may both query; only the
            // first result to reach the lock is kept.
            synchronized (this) {
                if (comments == null) {
                    comments = _comments;
                }
            }
        }
        return comments;
    }

    public void setPlayPosition(long playPosition) {
        this.playPosition = playPosition;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    @SerializedName("details_info")
    private DetailInfo mDetailInfo;

    /**
     * The JSON key "comment" maps to an int flag, not to comment text.
     */
    @SerializedName("comment")
    private int mCommentEnable;

    @SerializedName("track")
    private TrackingBean tracking;

    /**
     * The JSON key "on_top" fills hasPin. It is parcelled as a single byte and copied by clone.
     */
    @SerializedName("on_top")
    private boolean hasPin;

    public boolean isHasPin() {
        return hasPin;
    }

    /**
     * Tracking URL data is parcelled with writeStringArray, writeTypedArray and writeParcelable,
     * all of which keep a null value as null on the other side.
     */
    @SerializedName("video_start_tracking_url")
    public String[] videoStartTrackingUrls;

    @SerializedName("video_playing_tracking_url")
    public VideoTrackingBean[] videoPlayingTrackingBeans;

    @SerializedName("video_end_tracking_url")
    public VideoTrackingBean videoPauseTrackingBean;

    public void setCommentEnable(int commentEnable) {
        mCommentEnable = commentEnable;
    }

    public int getCommentEnable() {
        return mCommentEnable;
    }

    public TrackingBean getTracking() {
        return tracking;
    }

    public void setTracking(TrackingBean tracking) {
        this.tracking = tracking;
    }

    public boolean getHasPin() {
        return hasPin;
    }

    public void setHasPin(boolean hasPin) {
        this.hasPin = hasPin;
    }

    public String distanceStr;

    private String relationship;

    private int relationship_type = 0;

    @SerializedName("music")
    private MusicBean mMusicBean;

    private AllReportInfoBean report;

    public AllReportInfoBean getReport() {
        return report;
    }

    public void setReport(AllReportInfoBean report) {
        this.report = report;
    }

    /**
     * Returns 0 when no music is attached.
     */
    public long getMusicID() {
        if (mMusicBean != null) {
            return mMusicBean.getMusicId();
        }
        return 0;
    }

    public int getIs_self_visible() {
        return is_self_visible;
    }

    public void setIs_self_visible(int is_self_visible) {
        this.is_self_visible = is_self_visible;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public LandmarkBean getLandmark() {
        return landmark;
    }

    /**
     * Uses the same lazy pattern as getComments but without the network flag. A null field with an
     * attached session loads links by parent feed id; a null field without a session gives null. A
     * bean rebuilt from a Parcel always has a non-null list, so it never queries.
     */
    public List<TextLinkParam> getText_link_params() {
        if (text_link_params == null) {
            if (daoSession == null) {
                return null;
            }
            List<TextLinkParam> _textLinkParams = daoSession.getTextLinkParamDao().queryByParentFeedId(feed_id);
            synchronized (this) {
                if (text_link_params == null) {
                    text_link_params = _textLinkParams;
                }
            }
        }

        return text_link_params;
    }

    public String getTab_id() {
        return tab_id;
    }

    public void setTab_id(String tab_id) {
        this.tab_id = tab_id;
    }

    public String getLat() {
        return lat;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMDescBeyondMaxLines(boolean mDescBeyondMaxLines) {
        this.mDescBeyondMaxLines = mDescBeyondMaxLines;
    }

    public String getLocation() {
        return location;
    }

    public int getHas_more_favorites() {
        return has_more_favorites;
    }

    public void setFavorites_items(List<FavoritesTrendsBean> favorites_items) {
        this.favorites_items = favorites_items;
    }

    public List<FavoritesTrendsBean> getFavorites_items() {
        return favorites_items;
    }

    public boolean getMDescBeyondMaxLines() {
        return mDescBeyondMaxLines;
    }

    public String getColor_number() {
        return color_number;
    }

    public void setColor_number(String color_number) {
        this.color_number = color_number;
    }

    public String getCover_color_number() {
        return cover_color_number;
    }

    public void setCover_color_number(String cover_color_number) {
        this.cover_color_number = cover_color_number;
    }

    public String getDisplay_color_number() {
        return display_color_number;
    }

    public void setDisplay_color_number(String display_color_number) {
        this.display_color_number = display_color_number;
    }

    public String getFeedTitle() {
        return feedTitle;
    }

    public String getCorner_mark() {
        return corner_mark;
    }

    public void setCorner_mark(String corner_mark) {
        this.corner_mark = corner_mark;
    }

    private int code;

    private int recommend_cover_width;
    private int recommend_cover_height;

    private int square_cover_width;
    private int square_cover_height;

    private int has_more_favorites;

    private List<FavoritesTrendsBean> favorites_items;

    private String recommend_cover_url;

    private String square_cover_url;

    private String ad_type_txt;

    private String color_number;

    private String cover_color_number;

    private String display_color_number;

    public int getIs_business_ad() {
        return is_business_ad;
    }

    public void setIs_business_ad(int is_business_ad) {
        this.is_business_ad = is_business_ad;
    }

    public void setAd_type_txt(String ad_type_txt) {
        this.ad_type_txt = ad_type_txt;
    }

    public String getAd_type_txt() {
        return ad_type_txt;
    }

    private int is_business_ad;

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public String getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    /**
     * Foreign key of the user relation. setUser keeps it in step with the user, and getUser loads
     * the user by it.
     */
    private long uid;

    /**
     * Built by configBean from the list type; the key rules are described there.
     */
    private String key;

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private long landmark_id;

    private String topic_name;

    private String tag_name;

    private String tab_id;

    private String feed_id;

    private String text;

    private String lat;

    private String lng;

    private int is_liked;

    private long like_count;

    private int is_favorites;

    /**
     * False when no user object is held in memory. It reads the field directly, so it never loads
     * the user from the database.
     */
    public boolean pinEnable() {
        return user != null && user.pinEnable();
    }

    private long favorites_count;

    private long comment_count;

    private String location;

    private long create_time;
    private String create_time_str;

    private long view_count; //浏览量

    private String url;

    private long dbCacheKey;

    private long collect_id;

    private int is_self_visible;

    private int source;

    private String corner_mark;

    public void setTag_name(String tag_name) {
        this.tag_name = tag_name;
    }

    public String getTag_name() {
        return tag_name;
    }

    public void setTopic_name(String topic_name) {
        this.topic_name = topic_name;
    }

    public String getTopic_name() {
        return topic_name;
    }

    public long getCollect_id() {
        return collect_id;
    }

    public void setCollect_id(long collect_id) {
        this.collect_id = collect_id;
    }

    private FeedSourceLabelBean source_info;

    public FeedSourceLabelBean getSource_info() {
        return source_info;
    }

    public void setSource_info(FeedSourceLabelBean source_info) {
        this.source_info = source_info;
    }

    public void setFeedTitle(String feedTitle) {
        this.feedTitle = feedTitle;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDbCacheKey(long key) {
        this.dbCacheKey = key;
    }

    public long getDbCacheKey() {
        return dbCacheKey;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * Returns the in-memory user when one is set. Otherwise it compares uid with the key it last
     * resolved; if they differ or nothing was resolved yet, it loads the user for uid from the
     * session. A detached bean with no user returns null.
     */
    public UserBean getUser() {
        if (user == null) {
            long userId = uid;
            Long resolvedKey = user__resolvedKey;
            if (resolvedKey == null || !resolvedKey.equals(userId)) {
                if (daoSession == null) {
                    return null;
                }
                UserBean userNew = daoSession.getUserBeanDao().load(userId);
                synchronized (this) {
                    // A null result is stored as well, so a missing user is remembered for this
                    // uid and is not queried again until uid changes.
                    user = userNew;
                    user__resolvedKey = userId;
                }
            }
        }
        return user;
    }

    /**
     * A null user throws DaoException because the relation is declared not-null. A real user
     * overwrites uid and the resolved key together under the lock, so getUser does not reload it.
     */
    public void setUser(UserBean user) {
        if (user == null) {
            throw new DaoException("To-one property \'uid\' has not-null constraint; cannot set to-one to null");
        } else {
            synchronized (this) {
                this.user = user;
                uid = user.getUid();
                user__resolvedKey = uid;
            }
        }
    }

    /**
     * Unlike the other lazy getters, a detached bean with null medias throws DaoException instead
     * of returning null. setMedias, or a bean filled from JSON with a list, avoids the throw.
     */
    public List<FeedMedia> getMedias() {
        if (medias == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            } else {
                // The query runs outside the lock; when two threads race, both return the first
                // list that was stored.
                List<FeedMedia> mediasNew = daoSession.getFeedMediaDao().queryByFeedId(feed_id);
                synchronized (this) {
                    if (medias == null) {
                        medias = mediasNew;
                    }
                }
                return medias;
            }
        } else {
            return medias;
        }
    }


    /**
     * After a reset, the next getComments either returns null (for a network bean or with no
     * session) or queries again.
     */
    public synchronized void resetComments() {
        comments = null;
    }

    public synchronized void resetText_link_params() {
        text_link_params = null;
    }

    /**
     * After this reset, the next getMedias queries again, or throws when the bean is detached.
     */
    public synchronized void resetMedias() {
        medias = null;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setHas_more_favorites(int has_more_favorites) {
        this.has_more_favorites = has_more_favorites;
    }

    private UserBean user;

    private List<TextLinkParam> text_link_params;

    private LandmarkBean landmark;

    public void setLandmark(LandmarkBean landmark) {
        this.landmark = landmark;
    }

    private List<FeedMedia> medias;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient FeedBeanDao myDao;

    /**
     * The uid the user field was last loaded or set for, and null before the first lookup. It is
     * transient and not parcelled.
     */
    private transient Long user__resolvedKey;

    /**
     * Field-by-field constructor, which clone uses. Fields it does not take keep their declared
     * defaults, such as the relations, display fields, comments, treasure and status.
     */
    public FeedBean(String key, int item_type, int position, int type, long uid,
                    long landmark_id, String topic_name, String tag_name,
                    long collect_id, String tab_id, String feed_id, String text,
                    String feedTitle, String lat, String lng, int is_liked,
                    long like_count, int is_favorites, long favorites_count,
                    int has_more_favorites, long comment_count, String location,
                    long create_time, long view_count, String url, long dbCacheKey,
                    int code, int is_self_visible, String recommend_cover_url,
                    int recommend_cover_width, int recommend_cover_height,
                    String square_cover_url, int square_cover_width,
                    int square_cover_height, int source,
                    boolean mDescBeyondMaxLines, String color_number,
                    String cover_color_number, boolean hasPin) {
        this.key = key;
        this.item_type = item_type;
        this.position = position;
        this.type = type;
        this.uid = uid;
        this.landmark_id = landmark_id;
        this.topic_name = topic_name;
        this.tag_name = tag_name;
        this.collect_id = collect_id;
        this.tab_id = tab_id;
        this.feed_id = feed_id;
        this.text = text;
        this.feedTitle = feedTitle;
        this.lat = lat;
        this.lng = lng;
        this.is_liked = is_liked;
        this.like_count = like_count;
        this.is_favorites = is_favorites;
        this.favorites_count = favorites_count;
        this.has_more_favorites = has_more_favorites;
        this.comment_count = comment_count;
        this.location = location;
        this.create_time = create_time;
        this.view_count = view_count;
        this.url = url;
        this.dbCacheKey = dbCacheKey;
        this.code = code;
        this.is_self_visible = is_self_visible;
        this.recommend_cover_url = recommend_cover_url;
        this.recommend_cover_width = recommend_cover_width;
        this.recommend_cover_height = recommend_cover_height;
        this.square_cover_url = square_cover_url;
        this.square_cover_width = square_cover_width;
        this.square_cover_height = square_cover_height;
        this.source = source;
        this.mDescBeyondMaxLines = mDescBeyondMaxLines;
        this.color_number = color_number;
        this.cover_color_number = cover_color_number;
        this.hasPin = hasPin;
    }

    /**
     * Leaves every field at its declared default: type and position are 0, status is normal,
     * isLoadFromNet is true and mCurState is 1.
     */
    public FeedBean() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the superclass state first, then every field in a fixed order that the Parcel
     * constructor reads back one for one. Adding, removing or reordering a field here without the
     * same change there shifts every field after it. The session and DAO are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(key);
        dest.writeInt(item_type);
        dest.writeInt(position);
        dest.writeInt(type);

        dest.writeLong(uid);
        dest.writeLong(landmark_id);
        dest.writeString(topic_name);
        dest.writeString(tag_name);
        dest.writeLong(collect_id);
        dest.writeString(tab_id);

        dest.writeString(feed_id);
        // The user is written from the field rather than through getUser, so parcelling never
        // touches the database.
        dest.writeParcelable(user, flags);
        dest.writeTypedList(medias);
        dest.writeTypedList(tagFlags);
        dest.writeString(text);

        dest.writeString(feedTitle);
        dest.writeString(lat);
        dest.writeString(lng);
        dest.writeInt(is_liked);
        dest.writeLong(like_count);
        dest.writeInt(is_favorites);
        dest.writeLong(favorites_count);
        dest.writeInt(has_more_favorites);
        dest.writeTypedList(favorites_items);
        dest.writeLong(comment_count);

        dest.writeString(location);
        dest.writeLong(create_time);
        dest.writeString(create_time_str);
        dest.writeLong(view_count);
        dest.writeString(url);

        dest.writeLong(dbCacheKey);
        dest.writeInt(code);
        dest.writeParcelable(landmark, flags);
        dest.writeInt(is_self_visible);
        // writeList is paired with readList into a fresh list on the reading side.
        dest.writeList(text_link_params);

        dest.writeString(recommend_cover_url);
        dest.writeInt(recommend_cover_width);
        dest.writeInt(recommend_cover_height);
        dest.writeString(square_cover_url);
        dest.writeInt(square_cover_width);

        dest.writeInt(square_cover_height);
        dest.writeString(scm);
        dest.writeString(segC);
        // Booleans are written as one byte: 1 for true and 0 for false.
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(title);

        dest.writeByte((byte) (isShownComment ? 1 : 0));
        dest.writeString(feed_distance);
        dest.writeByte((byte) (isShowExif ? 1 : 0));
        dest.writeString(mCacheComment);
        dest.writeInt(fakeCommentCount);

        dest.writeInt(curShowMediaPos);
        dest.writeTypedList(comments);
        dest.writeInt(source);
        dest.writeByte((byte) (isLoadFromNet ? 1 : 0));
        // magazine and report go through Java serialization rather than Parcelable, so their
        // classes must stay Serializable.
        dest.writeSerializable(magazine);

        dest.writeString(congratulations);
        dest.writeByte((byte) (mDescBeyondMaxLines ? 1 : 0));
        dest.writeInt(mCurState);
        dest.writeInt(status);
        dest.writeInt(is_business_ad);

        dest.writeString(ad_type_txt);
        dest.writeString(corner_mark);
        dest.writeInt(treasure);
        dest.writeString(color_number);
        dest.writeString(cover_color_number);

        dest.writeString(display_color_number);
        dest.writeString(displayUrl);
        dest.writeInt(displayWidth);
        dest.writeInt(displayHeight);
        dest.writeLong(playPosition);

        dest.writeParcelable(source_info, flags);
        dest.writeParcelable(mDetailInfo, flags);
        dest.writeInt(mCommentEnable);
        dest.writeParcelable(tracking, flags);
        dest.writeStringArray(videoStartTrackingUrls);

        dest.writeTypedArray(videoPlayingTrackingBeans, flags);
        dest.writeParcelable(videoPauseTrackingBean, flags);
        dest.writeString(distanceStr);
        dest.writeInt(relationship_type);
        dest.writeString(relationship);

        dest.writeParcelable(mMusicBean, flags);
        dest.writeSerializable(report);
        // origin_feed nests another FeedBean, which writes its own origin_feed in turn.
        dest.writeParcelable(origin_feed, flags);
        dest.writeLong(requestTime);
        dest.writeByte((byte) (hasPin ? 1 : 0));
    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them, starting with the
     * superclass. No session is attached, so the lazy getters behave as on a detached bean.
     */
    protected FeedBean(Parcel in) {
        super(in);
        key = in.readString();
        item_type = in.readInt();
        position = in.readInt();
        type = in.readInt();

        uid = in.readLong();
        landmark_id = in.readLong();
        topic_name = in.readString();
        tag_name = in.readString();
        collect_id = in.readLong();
        tab_id = in.readString();

        feed_id = in.readString();
        // Nested objects are read with their own class loaders so their Creators can be found.
        user = in.readParcelable(UserBean.class.getClassLoader());
        medias = in.createTypedArrayList(FeedMedia.CREATOR);
        tagFlags = in.createTypedArrayList(TagFlag.CREATOR);
        text = in.readString();

        feedTitle = in.readString();
        lat = in.readString();
        lng = in.readString();
        is_liked = in.readInt();
        like_count = in.readLong();
        is_favorites = in.readInt();
        favorites_count = in.readLong();
        has_more_favorites = in.readInt();
        favorites_items = in.createTypedArrayList(FavoritesTrendsBean.CREATOR);
        comment_count = in.readLong();

        location = in.readString();
        create_time = in.readLong();
        create_time_str = in.readString();
        view_count = in.readLong();
        url = in.readString();

        dbCacheKey = in.readLong();
        code = in.readInt();
        landmark = in.readParcelable(LandmarkBean.class.getClassLoader());
        is_self_visible = in.readInt();
        // text_link_params always starts as a new list, so a null list that was written comes back
        // empty rather than null.
        text_link_params = new ArrayList<>();
        in.readList(text_link_params, TextLinkParam.class.getClassLoader());

        recommend_cover_url = in.readString();
        recommend_cover_width = in.readInt();
        recommend_cover_height = in.readInt();
        square_cover_url = in.readString();
        square_cover_width = in.readInt();

        square_cover_height = in.readInt();
        scm = in.readString();
        segC = in.readString();
        // Any non-zero byte reads as true.
        isSelected = in.readByte() != 0;
        title = in.readString();

        isShownComment = in.readByte() != 0;
        feed_distance = in.readString();
        isShowExif = in.readByte() != 0;
        mCacheComment = in.readString();
        fakeCommentCount = in.readInt();

        curShowMediaPos = in.readInt();
        comments = in.createTypedArrayList(CommentBean.CREATOR);
        source = in.readInt();
        isLoadFromNet = in.readByte() != 0;
        magazine = (MagazineBean) in.readSerializable();

        congratulations = in.readString();
        mDescBeyondMaxLines = in.readByte() != 0;
        mCurState = in.readInt();
        status = in.readInt();
        is_business_ad = in.readInt();

        ad_type_txt = in.readString();
        corner_mark = in.readString();
        treasure = in.readInt();
        color_number = in.readString();
        cover_color_number = in.readString();

        display_color_number = in.readString();
        displayUrl = in.readString();
        displayWidth = in.readInt();
        displayHeight = in.readInt();
        playPosition = in.readLong();

        source_info = in.readParcelable(FeedSourceLabelBean.class.getClassLoader());
        mDetailInfo = in.readParcelable(DetailInfo.class.getClassLoader());
        mCommentEnable = in.readInt();
        tracking = in.readParcelable(TrackingBean.class.getClassLoader());
        videoStartTrackingUrls = in.createStringArray();

        videoPlayingTrackingBeans = in.createTypedArray(VideoTrackingBean.CREATOR);
        videoPauseTrackingBean = in.readParcelable(VideoTrackingBean.class.getClassLoader());
        distanceStr = in.readString();
        relationship_type = in.readInt();
        relationship = in.readString();

        mMusicBean = in.readParcelable(MusicBean.class.getClassLoader());
        report = (AllReportInfoBean) in.readSerializable();
        origin_feed = in.readParcelable(FeedBean.class.getClassLoader());
        requestTime = in.readLong();
        hasPin = in.readByte() != 0;
    }

    public int getIs_liked() {
        return is_liked;
    }

    public void setIs_liked(int is_liked) {
        this.is_liked = is_liked;
    }

    public long getLike_count() {
        return like_count;
    }

    public void setLike_count(long like_count) {
        this.like_count = like_count;
    }

    /**
     * Sets the like state and keeps like_count in step. Status 1 likes and adds one only if not
     * already liked, and any other value unlikes and subtracts one only if liked. Repeating a call
     * changes nothing: with count 10 and liked, calling with 1 keeps 10, and calling with 0 gives
     * 9.
     */
    public void changeLikeStatus(int status) {
        if (status == 1) {
            if (is_liked != 1) {
                is_liked = 1;
                like_count += 1;
            }
        } else {
            if (is_liked == 1) {
                is_liked = 0;
                like_count -= 1;
            }
        }
    }

    /**
     * Flips the like state: unliking subtracts one and liking adds one, so two calls restore both
     * values. Any is_liked other than 1 counts as not liked, so a value of 2 becomes 1 with one
     * more like.
     */
    public void changeLikeStatus() {
        if (is_liked == 1) {
            is_liked = 0;
            like_count -= 1;
        } else {
            is_liked = 1;
            like_count += 1;
        }
    }

    public String getRelationship() {
        return relationship;
    }

    public int getRelationship_type() {
        return relationship_type;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public void setRelationship_type(int relationship_type) {
        this.relationship_type = relationship_type;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time_str(String create_time_str) {
        this.create_time_str = create_time_str;
    }

    public String getCreate_time_str() {
        return create_time_str;
    }

    public String getLng() {
        return lng;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLandmark_id(long landmark_id) {
        this.landmark_id = landmark_id;
    }

    public long getLandmark_id() {
        return landmark_id;
    }

    public void setIs_favorites(int is_favorites) {
        this.is_favorites = is_favorites;
    }

    public int getIs_favorites() {
        return is_favorites;
    }

    public void setFavorites_count(long favorites_count) {
        this.favorites_count = favorites_count;
    }

    public long getFavorites_count() {
        return favorites_count;
    }

    public long getComment_count() {
        return comment_count;
    }

    public void setComment_count(long comment_count) {
        this.comment_count = comment_count;
    }

    public long getView_count() {
        return view_count;
    }

    public void setView_count(long view_count) {
        this.view_count = view_count;
    }

    // Entity must be attached to a DAO
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Removes this bean's row through the FeedBeanDao that __setDaoSession attached.
        myDao.delete(this);
    }

    // Entity must be attached to a DAO
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Reloads this bean's stored fields from the database into this same object.
        myDao.refresh(this);
    }

    // Entity must be attached to a DAO
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes this bean's current fields back to its row.
        myDao.update(this);
    }

    /**
     * Attaches the session, or detaches it when given null. The lazy getters and delete, refresh
     * and update all depend on it, and clone does not carry it over.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getFeedBeanDao() : null;
    }

    /**
     * Two beans are equal when their feed ids match, whatever their list type, key or other
     * fields. Two beans with null feed ids also compare equal, because TextUtils.equals treats two
     * nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof FeedBean && TextUtils.equals(((FeedBean) o).getFeed_id(), feed_id);
    }

    /**
     * Consistent with equals: derived from feed_id alone, with -1 for a null id.
     */
    @Override
    public int hashCode() {
        return feed_id == null ? -1 : feed_id.hashCode();
    }

    /**
     * Builds a new bean through the field constructor, then shares, rather than copies, this
     * bean's medias, comments, text links, user, landmark, music, origin feed and tag flags, so a
     * change inside those objects shows in both. Fields not passed on here, such as displayUrl,
     * the display sizes, treasure, scm and the tracking data, stay at their defaults.
     */
    @Override
    public Object clone() {
        FeedBean original = new FeedBean(key, item_type, position, type, uid,
                landmark_id, topic_name, tag_name, collect_id, tab_id, feed_id,
                text, feedTitle, lat, lng, is_liked, like_count, is_favorites,
                favorites_count, has_more_favorites, comment_count, location,
                create_time, view_count, url, dbCacheKey, code, is_self_visible,
                recommend_cover_url, recommend_cover_width, recommend_cover_height,
                square_cover_url, square_cover_width, square_cover_height, source,
                mDescBeyondMaxLines, color_number, cover_color_number, hasPin);

        if (medias != null) {
            original.setMedias(medias);
        }

        original.setRequestTime(requestTime);
        original.setSource(source);
        if (comments != null) {
            original.setComments(comments);
        }

        if (text_link_params != null) {
            original.setOriginalLinkParams(text_link_params);
        }

        // The null check matters because setUser throws on null; setUser also sets uid and the
        // resolved key from this user.
        if (user != null) {
            original.setUser(user);
        }

        if (landmark != null) {
            original.setLandmark(landmark);
        }

        if (mMusicBean != null) {
            original.setMusicBean(mMusicBean);
        }

        if (origin_feed != null) {
            original.setOrigin_feed(origin_feed);
        }

        original.setHasPin(hasPin);

        original.tagFlags = tagFlags;

        return original;
    }

    /**
     * Sets the field directly, so getText_link_params returns it without querying.
     */
    public void setOriginalLinkParams(List<TextLinkParam> textLinkParams) {
        this.text_link_params = textLinkParams;
    }

    public void setMedias(List<FeedMedia> medias) {
        this.medias = medias;
    }

    /**
     * Parcelled and carried over by clone, so a copied bean keeps the same time value.
     */
    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public long getRequestTime() {
        return requestTime;
    }
}
