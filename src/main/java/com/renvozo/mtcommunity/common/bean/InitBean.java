/*
 * Models the startup configuration that the server returns, mapped from JSON by Gson through
 * @SerializedName keys, with one nested static class for each configuration block (activities, red
 * packet, tabs, guide cover, sharing and so on). Most getters return integer switches raw.
 * TabMeConfig, RedPacketBean and BaseConfig instead turn them into booleans by comparing against
 * ON, so any value other than 1 counts as off. Several fields start with a value (folder limit 20,
 * black style 1, follow threshold 100) that stands whenever Gson builds the object through its
 * no-arg constructor and the key is absent. The video bit flags and tab constants are fixed values
 * for callers to compare against.
 */
package com.renvozo.mtcommunity.common.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meitupic.community.bean.CommunityUpdateBean;
import com.renvozo.meitupic.community.bean.TipsBean;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import app.network.ApiUrls;

public class InitBean extends BaseBean {

    /**
     * Every boolean switch helper in this file tests against ON only, so 1 is on and 0, 2 or -1
     * are all off; OFF names the zero value, which is also what an int switch holds when its key
     * is absent.
     */
    public static final int ON = 1;
    public static final int OFF = 0;

    /**
     * Each flag is a distinct bit, so places combine with | and are tested with &. For example,
     * VIDEO_ACTIVE_ON_TAB_MAIN | VIDEO_ACTIVE_ON_TOPIC is 1 | 4 = 5; then (5 &
     * VIDEO_ACTIVE_ON_TOPIC) != 0 while (5 & VIDEO_ACTIVE_ON_TAG) == 0. A new flag must take the
     * next free bit, 1 << 8, or it would overlap an existing one.
     */
    public static final int VIDEO_ACTIVE_ON_TAB_MAIN = 1;
    public static final int VIDEO_ACTIVE_ON_SAVE_AND_SHARE = 1 << 1;
    public static final int VIDEO_ACTIVE_ON_TOPIC = 1 << 2;
    public static final int VIDEO_ACTIVE_ON_TAG = 1 << 3;
    public static final int VIDEO_ACTIVE_ON_LOCATION = 1 << 4;

    /**
     * These continue the same sequence at 32, 64 and 128, so all eight flags fit in the low eight
     * bits of an int.
     */
    public static final int VIDEO_ACTIVE_ON_FAVORITES = 1 << 5;
    public static final int VIDEO_ACTIVE_ON_SEARCH = 1 << 6;
    public static final int VIDEO_ACTIVE_ON_USERMAIN = 1 << 7;

    /**
     * Fixed serialization id: Java serialization checks this value instead of one computed from
     * the class members, so adding a field does not by itself make earlier serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 5488377206487778421L;

    private List<EnableInfo> share;

    private EnableInfo nearby;

    //版本更新bean
    @SerializedName(value = "ent_app_update")
    private CommunityUpdateBean entAppUpdate;

    //tab tips
    @SerializedName("tips_list")
    private List<TipsBean> tipsList;

    /**
     * This and the following int switches are 0 when their key is absent, which equals OFF.
     */
    @SerializedName("need_invite_code")
    private int needInviteCode;

    @SerializedName(value = "enable_show_landmark")
    private int enableShowLandmark;

    @SerializedName(value = "account_sync")
    private int accountSync;

    @SerializedName(value = "aggregate_num")
    private int aggregateNum;

    /**
     * The initial 20 survives only when the JSON lacks max_favorite_folder_num; a present key,
     * even with value 0, overwrites it.
     */
    @SerializedName(value = "max_favorite_folder_num")
    private int maxFavoriteFolderNum = 20;

    /**
     * Starts at 1 rather than 0, so a response without video_black_style still reports style 1
     * from getVideo_black_style.
     */
    @SerializedName(value = "video_black_style")
    private int video_black_style = 1;

    /**
     * Seeded with threshold 100; a follow_conf object in the JSON replaces this instance, so the
     * seed only applies when the key is absent.
     */
    @SerializedName(value = "follow_conf")
    private FollowConf followConfig = new FollowConf(100);

    @SerializedName(value = "guide_cover")
    private GuideCover guideCover;

    @SerializedName(value = "icons")
    private List<IconType> icons;

    @SerializedName(value = "tab_list")
    private List<TabInfo> tabList;

    @SerializedName(value = "red_packet")
    private RedPacketBean redPacket;

    /**
     * Mapped from the share_one key, which is why its getter is named getShare_one rather than
     * after the field.
     */
    @SerializedName(value = "share_one")
    private SaveAndShareButtonStyle saveAndSharePostToCommunityText;

    @SerializedName("album_save_text")
    private String saveAndSharePostToAlbumText;

    @SerializedName(value = "plus_bubble")
    private SaveAndShareButtonStyle plusBubble;

    @SerializedName(value = "release_written")
    private SaveAndShareButtonStyle releaseWritten;

    @SerializedName("beautify")
    public BeautifyTipText beautifyTipText;

    @SerializedName("text_course_feed_hint")
    private String textFeedPopText;

    @SerializedName("text_recommend_pop_text")
    private String textEditPopText;

    @SerializedName("phone_bind")
    private int phoneBind;

    /**
     * Top-level master_switch, separate from the master_switch inside each BaseConfig block;
     * getMasterSwitch returns it raw without comparing to ON.
     */
    @SerializedName("master_switch")
    private int masterSwitch;

    @SerializedName("activities_conf")
    private ActivitiesConfig activitiesConfig;

    @SerializedName("effects_switch")
    private int effectsSwitch;

    @SerializedName(value = "bubble_conf")
    private BubbleConf bubbleConf;

    @SerializedName("qipao_share_text")
    private String homeBubbleText;

    /**
     * Gson reads these booleans from JSON true or false. A JSON string is parsed with
     * Boolean.parseBoolean, so anything but "true" becomes false, while a number such as 1 makes
     * parsing fail.
     */
    @SerializedName("self_feed_similar")
    private boolean selfFeedSimilar;

    @SerializedName("custom_feed_similar")
    private boolean customFeedSimilar;

    @SerializedName("customized_way")
    private int customizedWay;

    @SerializedName("comment_hint")
    public String commentHint;

    //蒙层开关
    @SerializedName("mengceng_switch")
    public int isShowHomeFeedMask;

    //自动刷新间隔
    @SerializedName("automatic_refresh_interval")
    private long automatic_refresh_interval;

    //强制黑白视频
    @SerializedName("black_video_switch")
    public int isForceBlackVideo;

    //兴趣选择
    @SerializedName("interest_select_switch")
    public int interestSelectSwitch; //总开关

    /**
     * 兴趣选择数据
     */
    @SerializedName("interest_select")
    public List<InterestBean> interestSelect;


    public ActivitiesConfig getActivitiesConfig() {
        return activitiesConfig;
    }

    public int getAggregateNum() {
        return aggregateNum;
    }

    public long getAutomatic_refresh_interval() {
        return automatic_refresh_interval;
    }

    public BubbleConf getBubbleConf() {
        return bubbleConf;
    }

    public int getCustomizedWay() {
        return customizedWay;
    }

    public int getEffectsSwitch() {
        return effectsSwitch;
    }

    public int getEnableShowLandmark() {
        return enableShowLandmark;
    }

    /**
     * Falls back to 100 when followConfig is null, which Gson produces for an explicit
     * "follow_conf": null. Otherwise it returns the parsed style_threshold:
     * {"follow_conf":{"style_threshold":30}} gives 30, and a response with no follow_conf key
     * keeps the seeded 100.
     */
    public int getFollowTypeThreshold() {
        return followConfig == null ? 100 : followConfig.styleThreshold;
    }

    public GuideCover getGuideCover() {
        return guideCover;
    }

    public String getHomeBubbleText() {
        return homeBubbleText;
    }

    public List<IconType> getIcons() {
        return icons;
    }

    public int getMasterSwitch() {
        return masterSwitch;
    }

    public int getMaxFavoriteFolderNum() {
        return maxFavoriteFolderNum;
    }

    public EnableInfo getNearby() {
        return nearby;
    }

    public int getPhoneBind() {
        return phoneBind;
    }

    public SaveAndShareButtonStyle getPlusBubble() {
        return plusBubble;
    }

    public RedPacketBean getRedPacket() {
        return redPacket;
    }

    public SaveAndShareButtonStyle getReleaseWritten() {
        return releaseWritten;
    }

    public String getSaveAndSharePostToAlbumText() {
        return saveAndSharePostToAlbumText;
    }

    public List<EnableInfo> getShare() {
        return share;
    }

    public SaveAndShareButtonStyle getShare_one() {
        return saveAndSharePostToCommunityText;
    }

    public List<TabInfo> getTabList() {
        return tabList;
    }

    public String getTextEditPopText() {
        return textEditPopText;
    }

    public String getTextFeedPopText() {
        return textFeedPopText;
    }

    public List<TipsBean> getTipsList() {
        return tipsList;
    }

    public int getVideo_black_style() {
        return video_black_style;
    }

    public boolean isCustomFeedSimilar() {
        return customFeedSimilar;
    }

    public boolean isSelfFeedSimilar() {
        return selfFeedSimilar;
    }

    public void setNearby(EnableInfo nearby) {
        this.nearby = nearby;
    }

    public void setShare(List<EnableInfo> share) {
        this.share = share;
    }

    @Override
    @NonNull
    public String toString() {
        return "InitBean{" +
                "share=" + share +
                ", nearby=" + nearby +
                ", entAppUpdate=" + entAppUpdate +
                ", tipsList=" + tipsList +
                ", needInviteCode=" + needInviteCode +
                ", enableShowLandmark=" + enableShowLandmark +
                ", accountSync=" + accountSync +
                ", aggregateNum=" + aggregateNum +
                ", maxFavoriteFolderNum=" + maxFavoriteFolderNum +
                ", video_black_style=" + video_black_style +
                ", followConfig=" + followConfig +
                ", guideCover=" + guideCover +
                ", icons=" + icons +
                ", tabList=" + tabList +
                ", redPacket=" + redPacket +
                ", saveAndSharePostToCommunityText=" + saveAndSharePostToCommunityText +
                ", plusBubble=" + plusBubble +
                ", releaseWritten=" + releaseWritten +
                ", effectsSwitch=" + effectsSwitch +
                ", phoneBind=" + phoneBind +
                ", activitiesConfig=" + activitiesConfig +
                '}';
    }

    /**
     * Groups the activity entry blocks. box_conf and attention_conf share the LuckyBoxBean shape,
     * and production_conf reuses RedPacketBean, so one class parses both the top-level red_packet
     * and this block. producerLevelConfig is read directly as a public field.
     */
    public static class ActivitiesConfig {
        @SerializedName("box_conf")
        private LuckyBoxBean luckyBoxBean;

        @SerializedName("my_page_config")
        private TabMeConfig tabMeConfig;

        @SerializedName("lucky_charm_conf")
        private FancyCarpConfig fancyCarpConfig;

        @SerializedName("production_conf")
        private RedPacketBean publishRedPacketBean;

        @SerializedName("producer_level_conf")
        public ProducerLevelConfig producerLevelConfig;

        @SerializedName("attention_conf")
        private LuckyBoxBean attentionBean;

        @SerializedName("practice_manual_conf")
        private PracticeConfig practiceManualConfig;

        public LuckyBoxBean getAttentionBean() {
            return attentionBean;
        }

        public FancyCarpConfig getFancyCarpConfig() {
            return fancyCarpConfig;
        }

        public LuckyBoxBean getLuckyBoxBean() {
            return luckyBoxBean;
        }

        public PracticeConfig getPracticeManualConfig() {
            return practiceManualConfig;
        }

        public RedPacketBean getPublishRedPacketBean() {
            return publishRedPacketBean;
        }

        public TabMeConfig getTabMeConfig() {
            return tabMeConfig;
        }
    }

    /**
     * Adds a start and end time, read as longs, to the master_switch, icon, text and jump_url keys
     * inherited from BaseConfig; Gson fills inherited fields as well as declared ones.
     */
    public static class PracticeConfig extends BaseConfig {
        @SerializedName("start_time")
        private long startTime;

        @SerializedName("end_time")
        private long endTime;

        public long getEndTime() {
            return endTime;
        }

        public long getStartTime() {
            return startTime;
        }
    }


    /**
     * Shared base for TabMeConfig, PracticeConfig and RedPacketBean. Being private, it cannot be
     * named outside InitBean, yet its public getters stay callable through those public
     * subclasses. Its fields are protected so the subclasses' toString and getters can read them
     * directly.
     */
    private static class BaseConfig {
        @SerializedName(value = "master_switch")
        protected int masterSwitch;

        @SerializedName(value = "icon")
        protected String icon;

        @SerializedName(value = "text")
        protected String text;

        @SerializedName(value = "jump_url")
        protected String jumpUrl;

        public String getIcon() {
            return icon;
        }

        public String getJumpUrl() {
            return jumpUrl;
        }

        public String getText() {
            return text;
        }

        /**
         * True only for exactly 1; 0, an absent key, or any other number such as 2 all read as
         * off.
         */
        public boolean isMasterSwitch() {
            return masterSwitch == ON;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }

    /**
     * Adds my_page_switch on top of the BaseConfig keys. The same shape is parsed both under
     * activities_conf.my_page_config and inside red_packet's my_page_conf.
     */
    public static class TabMeConfig extends BaseConfig {
        @SerializedName("my_page_switch")
        private int tabMeEnable;

        public boolean isTabMeEnable() {
            return tabMeEnable == ON;
        }

        @Override
        @NonNull
        public String toString() {
            return "TabMeConfig{" +
                    "tabMeEnable=" + tabMeEnable +
                    ", icon='" + icon + '\'' +
                    ", text='" + text + '\'' +
                    ", jumpUrl='" + jumpUrl + '\'' +
                    '}';
        }
    }

    /**
     * Repeats BaseConfig's master_switch, icon and text keys without extending it, and text lands
     * in title. isShow holds the raw master_switch int, so callers compare it to ON themselves.
     */
    public static class ProducerLevelConfig {
        @SerializedName("master_switch")
        public int isShow;
        @SerializedName("icon")
        public String icon;
        @SerializedName("text")
        public String title;
        @SerializedName("no_production_url")
        public String noProductionUrl;
        @SerializedName("producer_url")
        public String producerUrl;
    }

    /**
     * enhanceGl holds "strengthen" and obvaVik holds "doodle_pen". A field can be renamed freely
     * as long as its annotation keeps the key.
     */
    public static class BeautifyTipText {
        @SerializedName("text")
        public String text;
        @SerializedName("strengthen")
        public String enhanceGl;
        @SerializedName("filter")
        public String filter;
        @SerializedName("frame")
        public String frame;
        @SerializedName("mosaic")
        public String mosaic;
        @SerializedName("doodle_pen")
        public String obvaVik;
    }

    /**
     * The only nested class here that implements Serializable, with its own fixed id, so an
     * instance can pass through Java serialization by itself. Its switches come back as raw ints,
     * unlike BaseConfig's boolean helpers, so callers compare them with ON themselves.
     */
    public static class LuckyBoxBean implements Serializable {
        private static final long serialVersionUID = 4868220661277103401L;

        @SerializedName(value = "master_switch")
        private int masterSwitch;

        @SerializedName(value = "home_page_switch")
        private int homePageSwitch;

        @SerializedName(value = "save_share_page_switch")
        private int saveSharePageSwitch;

        @SerializedName(value = "width")
        private int width;

        @SerializedName(value = "height")
        private int height;

        @SerializedName(value = "url")
        private String url;

        @SerializedName(value = "version")
        private int version;

        public int getHeight() {
            return height;
        }

        public int getHomePageSwitch() {
            return homePageSwitch;
        }

        public int getMasterSwitch() {
            return masterSwitch;
        }

        public int getSaveSharePageSwitch() {
            return saveSharePageSwitch;
        }

        public String getUrl() {
            return url;
        }

        public int getVersion() {
            return version;
        }

        public int getWidth() {
            return width;
        }

        @Override
        @NonNull
        public String toString() {
            return "LuckyBoxBean{" +
                    "masterSwitch=" + masterSwitch +
                    ", homePageSwitch=" + homePageSwitch +
                    ", saveSharePageSwitch=" + saveSharePageSwitch +
                    ", width=" + width +
                    ", height=" + height +
                    ", url='" + url + '\'' +
                    ", version='" + version + '\'' +
                    '}';
        }
    }

    /**
     * 幸运锦鲤入口的配置
     */
    public static class FancyCarpConfig {

        @SerializedName("master_switch")
        private int masterSwitch;

        @SerializedName("home_page_switch")
        private int homePageSwitch;

        @SerializedName("save_share_page_switch")
        private int saveSharePageSwitch;

        @SerializedName("guajian_switch")
        private int pendantSwitch;

        @SerializedName("my_page_switch")
        private int myPageSwitch;

        @SerializedName("my_page_text")
        private String myPageText;

        @SerializedName("guajian_img")
        private String pendantImage;

        @SerializedName("jump_h5_url")
        private String link;

        @SerializedName("version")
        private int version;

        public String getLink() {
            return link;
        }

        public int getMasterSwitch() {
            return masterSwitch;
        }

        public int getMyPageSwitch() {
            return myPageSwitch;
        }

        public int getPendantSwitch() {
            return pendantSwitch;
        }

        public int getVersion() {
            return version;
        }

        /**
         * Setters exist for link, master switch and version, letting code adjust a parsed config
         * in place; each replaces the value Gson read.
         */
        public void setLink(final String link) {
            this.link = link;
        }

        public void setMasterSwitch(final int masterSwitch) {
            this.masterSwitch = masterSwitch;
        }

        public void setVersion(final int version) {
            this.version = version;
        }

        @NonNull
        @Override
        public String toString() {
            return "FancyCarpConfig{" +
                    "masterSwitch=" + masterSwitch +
                    ", homePageSwitch=" + homePageSwitch +
                    ", saveSharePageSwitch=" + saveSharePageSwitch +
                    ", pendantSwitch=" + pendantSwitch +
                    ", myPageSwitch=" + myPageSwitch +
                    ", myPageText='" + myPageText + '\'' +
                    ", pendantImage='" + pendantImage + '\'' +
                    ", link='" + link + '\'' +
                    ", version=" + version +
                    '}';
        }
    }


    /**
     * Extends BaseConfig, so master_switch, icon, text and jump_url come from the base while this
     * class adds its own switches. enable and master_switch are separate keys: isEnable and
     * isMasterEnable test them independently, each true only for 1.
     */
    public static class RedPacketBean extends BaseConfig {
        @SerializedName("item")
        private List<String> item;

        @SerializedName("red_img")
        private String redImg;

        @SerializedName("enable")
        private int enable;

        @SerializedName("home_page_switch")
        private int homeEnable;

        @SerializedName("my_page_switch")
        private int tabMeEnable;

        @SerializedName("save_share_page_switch")
        private int saveAndShareEnable;

        @SerializedName("popup_switch")
        private int isShowPublishDialog;

        @SerializedName("my_page_conf")
        private TabMeConfig tabMeConfig;

        @SerializedName("version")
        private int version;

        @SerializedName("start_time")
        private int startTime;

        @SerializedName("end_time")
        private int endTime;

        @SerializedName("bubble_text")
        private String bubbleText;

        @SerializedName("publish_text")
        private String publishText;

        @SerializedName("publish_icon")
        private String publishIcon;

        @SerializedName("popup_cycle")
        private int popupCycle;

        public String getBubbleText() {
            return bubbleText;
        }

        public int getEndTime() {
            return endTime;
        }

        public List<String> getItem() {
            return item;
        }

        /**
         * Returns the inherited jump_url field unchanged, the same value BaseConfig.getJumpUrl
         * would give.
         */
        @Override
        public String getJumpUrl() {
            return jumpUrl;
        }

        public int getPopupCycle() {
            return popupCycle;
        }

        public String getPublishIcon() {
            return publishIcon;
        }

        public String getPublishText() {
            return publishText;
        }

        public String getRedImg() {
            return redImg;
        }

        public int getStartTime() {
            return startTime;
        }

        public TabMeConfig getTabMeConfig() {
            return tabMeConfig;
        }

        public int getVersion() {
            return version;
        }

        public boolean isEnable() {
            return enable == ON;
        }

        public boolean isLoginHomeEnable() {
            return homeEnable == ON;
        }

        public boolean isLoginTabMeEnable() {
            return tabMeEnable == ON;
        }

        /**
         * Reads the master_switch inherited from BaseConfig with the same comparison as
         * isMasterSwitch, so the two always agree.
         */
        public boolean isMasterEnable() {
            return masterSwitch == ON;
        }

        public boolean isSaveAndShareEnable() {
            return saveAndShareEnable == ON;
        }

        public boolean isShowPublishDialog() {
            return isShowPublishDialog == ON;
        }

        public void setEnable(int enable) {
            this.enable = enable;
        }

        public void setItem(List<String> item) {
            this.item = item;
        }

        /**
         * Takes the raw int, so passing ON makes isShowPublishDialog return true and any other
         * value makes it false.
         */
        public void setShowDialog(int isShow) {
            this.isShowPublishDialog = isShow;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        @Override
        @NonNull
        public String toString() {
            return "RedPacketBean{" +
                    "item=" + item +
                    ", redImg='" + redImg + '\'' +
                    ", enable=" + enable +
                    ", homeEnable=" + homeEnable +
                    ", tabMeEnable=" + tabMeEnable +
                    ", saveAndShareEnable=" + saveAndShareEnable +
                    ", masterSwitch=" + masterSwitch +
                    ", isShowPublishDialog=" + isShowPublishDialog +
                    ", tabMeConfig=" + tabMeConfig +
                    ", version=" + version +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", bubbleText='" + bubbleText + '\'' +
                    ", publishText='" + publishText + '\'' +
                    ", publishIcon='" + publishIcon + '\'' +
                    ", jumpUrl='" + jumpUrl + '\'' +
                    ", popupCycle='" + popupCycle + '\'' +
                    '}';
        }
    }


    /**
     * Parsed for three keys (share_one, plus_bubble and release_written), each giving icon from
     * icon_3x plus written.
     */
    public static class SaveAndShareButtonStyle {
        @SerializedName("icon_3x")
        private String icon;

        @SerializedName("written")
        private String written;


        public String getIcon() {
            return icon;
        }

        public String getWritten() {
            return written;
        }

        @Override
        @NonNull
        public String toString() {
            return "SaveAndShareButtonStyle{" +
                    ", written='" + written + '\'' +
                    '}';
        }
    }

    /**
     * Value type over id, icon, scheme and tip; equals compares all four and uses getClass, and
     * hashCode hashes the same four, so equal icons hash alike.
     */
    public static class GameAdIcon {
        public static String KEY = "game_ad_icon";
        private long id;
        private String icon;
        private String scheme;
        private String tip;


        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            GameAdIcon that = (GameAdIcon) o;
            return id == that.id &&
                    Objects.equals(icon, that.icon) &&
                    Objects.equals(scheme, that.scheme) &&
                    Objects.equals(tip, that.tip);

        }

        public String getIcon() {
            return icon;
        }

        public long getId() {
            return id;
        }

        public String getScheme() {
            return scheme;
        }

        public String getTip() {
            return tip;
        }

        @Override
        public int hashCode() {

            return Objects.hash(id, icon, scheme, tip);
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setScheme(String scheme) {
            this.scheme = scheme;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        @Override
        @NonNull
        public String toString() {
            return "GameAdIcon{" +
                    "id=" + id +
                    ", icon='" + icon + '\'' +
                    ", scheme='" + scheme + '\'' +
                    ", tip='" + tip + '\'' +
                    '}';
        }
    }

    /**
     * The only constructor is package-private and takes the threshold, so code outside this
     * package cannot create one; InitBean uses it to seed its default of 100.
     */
    public static class FollowConf {
        @SerializedName(value = "style_threshold")
        private int styleThreshold;

        FollowConf(int styleThreshold) {
            this.styleThreshold = styleThreshold;
        }
    }

    /**
     * Combines server-sent tab fields with feedType, which the app assigns. Two separate type
     * systems live here: tabType from tab_type uses TAB_TYPE_FEED and TAB_TYPE_BUSINESS_WEB (1 and
     * 2), while feedType uses TYPE_HOT through TYPE_BUSINESS (102 to 105), so the ranges never
     * overlap.
     */
    public static class TabInfo {
        public static final int TAB_TYPE_FEED = 1;
        public static final int TAB_TYPE_BUSINESS_WEB = 2;

        /**
         * Evaluates to "2147483646". Like every tab id here it is a String, so it must be compared
         * with equals, not ==.
         */
        public static final String TAB_HOT_ID = String.valueOf(Integer.MAX_VALUE - 1);
        /**
         * Chosen once, when TabInfo is first initialized: "1328" if ApiUrls.isPreview() is true at
         * that moment, otherwise "1254". Changing the preview setting later does not update it.
         */
        public static final String TAB_TEXT_RECOMMEND_OLD = String.valueOf(ApiUrls.isPreview() ? 1328 : 1254);
        public static final String TAB_TEXT_RECOMMEND = String.valueOf(18);
        public static final String TAB_ENHANCE_RECOMMEND = String.valueOf(14);
        public static final String TAB_FILTER_RECOMMEND = String.valueOf(13);
        public static final String TAB_FRAME_RECOMMEND = String.valueOf(15);
        public static final String TAB_MOSAIC_RECOMMEND = String.valueOf(16);
        public static final String TAB_MAGIC_PEN_RECOMMEND = String.valueOf(17);

        /**
         * Follow and business ids are the negative strings "-1" and "-2", while every recommend
         * tab id above is a positive number string.
         */
        public static final String TYPE_FOLLOW_ID = "-1";
        public static final String TYPE_BUSINESS_ID = "-2";
        public static final int TYPE_HOT = 102;
        public static final int TYPE_COMMON = 103;
        public static final int TYPE_FOLLOW = 104;
        public static final int TYPE_BUSINESS = 105;

        /**
         * 当前的信息流类型（App内部定义）
         */
        private int feedType = TYPE_COMMON;

        /**
         * 是否为默认Tab（服务器定义）
         */
        @SerializedName(value = "is_default")
        private int is_default;

        /**
         * Tab id(服务器定义)
         */
        private String tab_id;

        /**
         * Tab名称（服务器定义）
         */
        private String name;

        /**
         * Tab Url（服务器定义）
         */
        @SerializedName(value = "url")
        private String url;

        /**
         * Starts at TAB_TYPE_FEED, so a tab without tab_type is treated as type 1.
         */
        @SerializedName(value = "tab_type")
        public int tabType = TAB_TYPE_FEED;

        @SerializedName(value = "is_activity")
        private int is_activity;

        /**
         * Has no annotation, so it is read from a JSON key named ratio and stays 0.0 when that key
         * is absent.
         */
        private float ratio;

        public int getFeedType() {
            return feedType;
        }

        public int getIs_activity() {
            return is_activity;
        }

        public int getIs_default() {
            return is_default;
        }

        public String getName() {
            return name;
        }

        public float getRatio() {
            return ratio;
        }

        public String getTab_id() {
            return tab_id;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Accepts any int; nothing here checks it against the TYPE_ constants.
         */
        public void setFeedType(int feedType) {
            this.feedType = feedType;
        }

        public void setIs_default(int is_default) {
            this.is_default = is_default;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setRatio(float ratio) {
            this.ratio = ratio;
        }

        public void setTab_id(final String tab_id) {
            this.tab_id = tab_id;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public static class IconType {
        @SerializedName(value = "icon_url")
        private String iconUrl;

        public String getIconUrl() {
            return iconUrl;
        }
    }

    /**
     * getIds returns the array field itself, not a copy, so changes made through it show in this
     * item.
     */
    public static class StickerRainItem {
        public String album;
        public String[] ids;

        public String getAlbum() {
            return album;
        }

        public String[] getIds() {
            return ids;
        }
    }

    public static class BubbleConf {
        @SerializedName(value = "bubble_text")
        private String bubbleText;

        public String getBubbleText() {
            return bubbleText;
        }
    }

    /**
     * version and interval have no annotation and are read from keys of the same names; when those
     * keys are absent they keep 0 and 3.
     */
    public static class GuideCover {
        private int version = 0;
        private int interval = 3;

        public int getInterval() {
            return interval;
        }

        public int getVersion() {
            return version;
        }

        @Override
        @NonNull
        public String toString() {
            return "GuideCover{" +
                    "version=" + version +
                    ", interval=" + interval +
                    '}';
        }
    }

    /**
     * Pairs a platform string with an int enable flag, both mapped by field name. The setters let
     * entries be built in code for setShare and setNearby.
     */
    public static class EnableInfo {
        private int enable;
        private String platform;

        public int getEnable() {
            return enable;
        }

        public String getPlatform() {
            return platform;
        }

        public void setEnable(int enable) {
            this.enable = enable;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }
    }
}
