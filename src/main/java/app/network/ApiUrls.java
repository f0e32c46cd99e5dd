/*
 * Builds base and page URLs for the service API from one static environment code. Each base getter
 * reads serverEnv through the env checks. The page builders append a path and id to the hw-first
 * base, then an istest flag when the H5 switch is on, then the language parameter and, for shared
 * content, the stat parameters. setServerEnv changes serverEnv for every later call, but URLs
 * built earlier keep the old host.
 */
package app.network;

import com.renvozo.common.AppConfigDialog;
import com.renvozo.common.AppLocalConfig;
import com.renvozo.library.analytics.Teemo;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.CommunitySharePlatform;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtxx.global.config.AppConfig;

public class ApiUrls {
    // 1 = online, 2 = beta, 3 = pre-release, 4 = hw
    private static int serverEnv = 1;

    /**
     * serverEnv holds one value, so at most one check passes, and the order of checks here and in
     * the sibling getters never changes the result: 3 gives pre, 2 beta, 4 hw and anything else
     * online.
     */
    public static String getApiUrl() {
        return isPreEnv() ? "https://pre.service.example/api/" : (isBetaEnv() ? "https://beta.service.example/api/" : (isHwEnv() ? "https://hw.service.example/api/" : "https://service.example/api/"));
    }

    public static String getApiUrlHwFirst() {
        return isPreEnv() ? "https://pre.service.example/api/" : (isHwEnv() ? "https://hw.service.example/api/" : (isBetaEnv() ? "https://beta.service.example/api/" : "https://service.example/api/"));
    }

    public static String getApiUrlPreHwBeta() {
        return isPreEnv() ? "https://pre.service.example/api/" : (isHwEnv() ? "https://hw.service.example/api/" : (isBetaEnv() ? "https://beta.service.example/api/" : "https://service.example/api/"));
    }

    /**
     * Beta (2) is not checked here, so it falls through to the online host.
     */
    public static String getApiUrlNoBeta() {
        return isPreEnv() ? "https://pre.service.example/api/" : (isHwEnv() ? "https://hw.service.example/api/" : "https://service.example/api/");
    }

    public static String buildApiUrl(String subUrl) {
        return getApiUrlPreHwBeta() + subUrl;
    }

    /**
     * Switches on the raw code instead of the env checks. Any code without a case, including 1,
     * keeps the online default.
     */
    public static String buildApiUrlForEnv(String subUrl) {
        int env = getServerEnv();
        String baseUrl = "https://service.example/api/";
        switch (env) {
            case 2:
                baseUrl = "https://beta.service.example/api/";
                break;
            case 3:
                baseUrl = "https://pre.service.example/api/";
                break;
            case 4:
                baseUrl = "https://hw.service.example/api/";
                break;
        }
        return baseUrl + subUrl;
    }

    public static String getMtlabOpenApiUrl(){
        return "https://openapi.lab.example/";
    }

    public static String buildCollectUrl(int shareType, String folderId) {
        StringBuilder builder = new StringBuilder(getApiUrlHwFirst());
        builder.append("collect?folder_id=").append(folderId).append("").append(isH5Test() ? "&istest=1" : "").append(getLangParam()).append(buildStatParams(shareType, folderId));
        return builder.toString();
    }

    public static String buildFeedDetailUrl(int feedType, int shareType, String feedId) {
        String page;
        // Feed type 8 maps to the hot page and 11 to live. Every other type, including unknown
        // ones, maps to detail.
        if (feedType == 8) {
            page = "hot";
        } else if (feedType == 11) {
            page = "live";
        } else {
            page = "detail";
        }
        StringBuilder builder = new StringBuilder(getApiUrlHwFirst());
        builder.append(page).append("?feed_id=").append(feedId).append(isH5Test() ? "&istest=1" : "").append(getLangParam()).append(buildStatParams(shareType, feedId));
        return builder.toString();
    }

    public static String buildTagUrl(int shareType, String tagId) {
        StringBuilder builder = new StringBuilder(getApiUrlHwFirst());
        builder.append("tag?tag_id=").append(tagId).append("").append(isH5Test() ? "&istest=1" : "").append(getLangParam()).append(buildStatParams(shareType, tagId));
        return builder.toString();
    }

    public static String buildMusicUrl(int shareType, String musicId) {
        StringBuilder builder = new StringBuilder(getApiUrlHwFirst());
        builder.append("music?music_id=").append(musicId).append("").append(isH5Test() ? "&istest=1" : "").append(getLangParam()).append(buildStatParams(shareType, musicId));
        return builder.toString();
    }

    public static String buildTopicUrl(int shareType, String tagId) {
        StringBuilder builder = new StringBuilder(getApiUrlHwFirst());
        builder.append("topic?topic_id=").append(tagId).append("").append(isH5Test() ? "&istest=1" : "").append(getLangParam()).append(buildStatParams(shareType, tagId));
        return builder.toString();
    }

    /**
     * Returns null when userBean is null. root_id carries the logged-in uid, and unlike the other
     * page builders no stat parameters are added.
     */
    public static String buildPersonalUrl(UserBean userBean) {
        String url = null;
        if (userBean != null) {
            url = new StringBuilder(getApiUrlHwFirst())
                    .append("personal?uid=").append(userBean.getUid())
                    .append("&root_id=").append(AccountLoginHelper.getCurrentUid())
                    .append(isH5Test() ? "&istest=1" : "")
                    .append(getLangParam())
                    .toString();
        }
        return url;
    }

    /**
     * Each parameter starts with &, so the result must follow an existing query string. stat_uid
     * is added only when the login helper allows skipping, and stat_source only when the share
     * type maps to a platform.
     */
    public static String buildStatParams(int shareType, String id) {
        StringBuilder statBuilder = new StringBuilder();
        statBuilder.append("&stat_id=").append(id).append("&stat_gid=").append(Teemo.getGid());
        if (AccountLoginHelper.isSkipAllowed()) {
            statBuilder.append("&stat_uid=").append(AccountLoginHelper.getCurrentUid());
        }
        CommunitySharePlatform platformByShareType = CommunitySharePlatform.getPlatformByShareType(shareType);
        if (platformByShareType != null) {
            statBuilder.append("&stat_source=").append(platformByShareType.getShareId());
        }
        return statBuilder.toString();
    }

    /**
     * The local H5 switch counts only while config overrides are enabled. Otherwise test mode is
     * off.
     */
    public static boolean isH5Test() {
        if (AppConfigDialog.configOverrideEnabled) {
            return AppLocalConfig.switch_h5_environment.getConfigSwitch();
        }
        return false;
    }

    public static String getLangParam() {
        // Language code 1 gives cn and 2 gives tw. Every other code falls back to en.
        switch (AppConfig.getInstance().getAppLanguage(BaseApplication.getApplication(), true)) {
            case 1:
                return "&lang=cn";
            case 2:
                return "&lang=tw";
            default:
                return "&lang=en";
        }
    }

    public static int getServerEnv() {
        return serverEnv;
    }

    public static boolean isPreview() {
        return isPreEnv();
    }

    public static void setServerEnv(int env) {
        serverEnv = env;
    }

    public static boolean isBetaEnv() {
        return serverEnv == 2;
    }

    public static boolean isPreEnv() {
        return serverEnv == 3;
    }

    public static boolean isHwEnv() {
        return serverEnv == 4;
    }

    /**
     * The hw code counts as online alongside 1. Beta, pre and unknown codes do not.
     */
    public static boolean isOnlineEnv() {
        return serverEnv == 1 || serverEnv == 4;
    }
}
