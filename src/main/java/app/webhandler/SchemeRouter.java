/*
 * Turns a URI into a script command and runs it. createHandler picks a factory by exact scheme,
 * each factory picks a command by host, and handleUri executes the result, applies a one-second
 * repeat guard to commands that ask for it, and may finish the calling activity. When no command
 * matches, two schemes are handled directly and everything else is reported as unhandled. The
 * repeat guard keeps its timestamps in a static map shared by all callers.
 */
package app.webhandler;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.observer.param.EventParam;
import com.renvozo.meitupic.framework.web.AbsMainActivity;
import account.eventbus.AccountSdkFacade;
import com.renvozo.mtcommunity.publish.MeituPublishScript;
import com.renvozo.schemetransfer.MTSchemeTransfer;
import com.renvozo.webview.core.CommonWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bridge.CommunityLauncher;
import app.bridge.MelteNorLauncher;
import app.bridge.ModuleBridge;
import app.script2.ScriptBase;

public class SchemeRouter {
    /**
     * Last call time in milliseconds per command class name; it is read and written only inside
     * the synchronized isThrottled and keeps one entry for each distinct class that was checked.
     */
    private static Map<String, Long> lastCallTimes = new HashMap<>();

    public static ScriptBase createHandler(Activity activity, CommonWebView commonWebView, Uri uri) {
        // A null URI, a URI without a scheme, or any scheme other than the four compared below
        // yields null; comparison is exact and case-sensitive, and the four schemes differ, so at
        // most one factory runs.
        String scheme = uri == null ? null : uri.getScheme();
        ScriptBase instance = null;
        if (scheme != null) {
            if ("meituxiuxiu".equals(scheme)) {
                instance = createMeituxiuxiuHandler(activity, commonWebView, uri);
            }
            if ("mtcommand".equals(scheme)) {
                instance = createCommandHandler(activity, commonWebView, uri);
            }
            if ("mtxx".equals(scheme)) {
                instance = createMtxxHandler(activity, commonWebView, uri);
            }
            if ("meizhuazhua".equals(scheme)) {
                instance = createMeizhuazhuaHandler(activity, commonWebView, uri);
            }
        }
        return instance;
    }

    public static boolean handleUri(Activity activity, CommonWebView commonWebView, Uri uri, boolean finish) {
        // Starts as true, so a throttled command, which is skipped, still reports the URI as
        // handled.
        boolean isSuccessHandle = true;
        ScriptBase scriptBase = createHandler(activity, commonWebView, uri);
        if (scriptBase != null) {
            // The guard is only consulted for commands that need it; because of short-circuiting,
            // isThrottled records no time for the others.
            if (!scriptBase.isNeedProcessInterval() || !isThrottled(scriptBase.getClass().getName())) {
                try {
                    isSuccessHandle = scriptBase.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A throwing command counts as a failure but does not stop the steps below.
                    isSuccessHandle = false;
                }
                HashMap<String, Object> paramMap = scriptBase.getParamMap();
                // Tracking fields are gathered only when stat_bgid is present; the others,
                // including id sent as feed_id, are added only alongside it. Every value goes
                // through String.valueOf, so a null value becomes the text null.
                if (paramMap != null) {
                    List<EventParam.Param> params = new ArrayList<>();
                    if (paramMap.containsKey("stat_bgid")) {
                        Object value = paramMap.get("stat_bgid");
                        params.add(new EventParam.Param("bgid", String.valueOf(value)));

                        if (paramMap.containsKey("stat_agid")) {
                            value = paramMap.get("stat_agid");
                            params.add(new EventParam.Param("agid", String.valueOf(value)));
                        }
                        if (paramMap.containsKey("stat_auid")) {
                            value = paramMap.get("stat_auid");
                            params.add(new EventParam.Param("auid", String.valueOf(value)));
                        }
                        if (paramMap.containsKey("stat_buid")) {
                            value = paramMap.get("stat_buid");
                            params.add(new EventParam.Param("buid", String.valueOf(value)));
                        }
                        if (paramMap.containsKey("stat_source")) {
                            value = paramMap.get("stat_source");
                            params.add(new EventParam.Param("source", String.valueOf(value)));
                        }
                        if (paramMap.containsKey("id")) {
                            value = paramMap.get("id");
                            params.add(new EventParam.Param("feed_id", String.valueOf(value)));
                        }
                    }
                }
                if (activity != null && !activity.isFinishing()) {
                    // The caller's activity is finished only when it is still alive, is not an
                    // AbsMainActivity, the command succeeded, the caller passed finish as true,
                    // and the command's canHandle returns true; the three commands in this package
                    // all return false from canHandle.
                    if (!(activity instanceof AbsMainActivity) && isSuccessHandle && finish && scriptBase.canHandle()) {
                        activity.finish();
                    }
                }
            }
        } else {
            // With no matching command a URI can still be consumed directly, but only when it has
            // a scheme and the activity is alive; every other case ends by returning false.
            if (uri != null && activity != null && !activity.isFinishing() && !TextUtils.isEmpty(uri.getScheme())) {
                String scheme = uri.getScheme();
                if ("mtwallet".equals(scheme)) {
                    AccountSdkFacade.openAccountPage(activity);
                    return true;
                } else if (("mtec.mtxx".contains(scheme))) {
                    MTSchemeTransfer.getInstance().processUri(activity, uri);
                    return true;
                }
            }
            isSuccessHandle = false;
        }
        return isSuccessHandle;
    }

    public static boolean handleUrlString(Activity activity, CommonWebView commonWebView, String url, boolean finish) {
        // A null or empty string returns false without parsing.
        boolean isSuccessHandle = false;
        if (!TextUtils.isEmpty(url)) {
            isSuccessHandle = handleUri(activity, commonWebView, Uri.parse(url), finish);
        }
        return isSuccessHandle;
    }

    public static boolean handleUrl(Activity activity, String url) {
        // Runs without a web view and never finishes the activity.
        return handleUrlWithFlag(activity, url, false);
    }

    // 带finish判断
    public static boolean handleUrlWithFlag(Activity activity, String url, boolean finish) {
        // Passes a null web view, so any command created from this call has no web view to talk
        // to.
        return handleUrlString(activity, null, url, finish);
    }

    // 同一 key 在 1 秒内重复调用时返回 true
    public synchronized static boolean isThrottled(String key) {
        // Example: calls for the same key at 0 ms and 600 ms throttle the second; a third at 1500
        // ms is also throttled, because the refused 600 ms call still stored a new time. A gap of
        // 1000 ms or more, or a negative gap after the clock goes back, is let through.
        boolean isThrottled = false;
        Long lastCallTime = lastCallTimes.get(key);
        if (lastCallTime != null) {
            long interval = System.currentTimeMillis() - lastCallTime;
            if (interval >= 0 && interval < 1000) {
                isThrottled = true;
            }
        }
        lastCallTimes.put(key, System.currentTimeMillis());
        return isThrottled;
    }

    private static ScriptBase createCommandHandler(Activity activity, CommonWebView commonWebView, Uri uri) {
        // Hosts are matched exactly and case-sensitively; a missing, empty or unknown host gives
        // null. The toast host here creates a ToastCommand directly, unlike the toast host in
        // createMtxxHandler.
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        if (!TextUtils.isEmpty(host)) {
            switch (host) {
                case "saveVideo":
                    return ModuleBridge.createSaveVideoScript(activity, commonWebView, uri);
                case "toast":
                    return new ToastCommand(activity, commonWebView, uri);
                case "login":
                    return ModuleBridge.createCommandLoginScript(activity, commonWebView, uri);
                case "setWebviewHeader":
                    return ModuleBridge.createCommandGetTitleScript(activity, commonWebView, uri);
                case "close":
                    return ModuleBridge.createCommandCloseScript(activity, commonWebView, uri);
                case "updateVersion":
                    return ModuleBridge.createCommandUpdateScript(activity, commonWebView, uri);
                case "result":
                    return ModuleBridge.createCommandResultScript(activity, commonWebView, uri);
                case "photolib":
                    return ModuleBridge.createCommandAlbumScript(activity, commonWebView, uri);
                case "camera":
                    return ModuleBridge.createCommandCameraScript(activity, commonWebView, uri);
                case "BeautifyPictures":
                    return new BeautifyPicturesCommand(activity, commonWebView, uri);
                case "jumpToBind":
                    return new JumpToBindCommand(activity, commonWebView, uri);
            }
        }
        return null;
    }

    private static ScriptBase createMeituxiuxiuHandler(Activity activity, CommonWebView commonWebView, Uri uri) {
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        if (!TextUtils.isEmpty(host)) {
            if ("wallet".equals(host)) {
                // When the wallet check fails, no later branch can match this host, and the method
                // falls through to return null.
                if (ModuleBridge.isNeedShowWallet()) {
                    return ModuleBridge.createWalletScript(activity, commonWebView, uri);
                }
            } else if ("TextImageEdit".equals(host)) {
                return ModuleBridge.createTextualPictureScript(activity, commonWebView, uri);
            } else if ("TextVideoRecording".equals(host)) {
                return ModuleBridge.createTextualVideoScript(activity, commonWebView, uri);
            } else if (host.contains("redirectModular") || host.contains("meihua") || host.contains("meirong")
                    || host.contains("puzzle") || host.contains("camera") || host.contains("videobeauty")) {
                return ModuleBridge.createRedirectModularScript(activity, commonWebView, uri);
            } else if ("AutoBeauty".equals(host)) {
                return ModuleBridge.createRedirectAutoBeautyScript(activity, commonWebView, uri);
            } else if ("sketchselfie".equals(host)) {
                return ModuleBridge.createRedirectZaldeMexScript(activity, commonWebView, uri);
            } else if ("webview".equals(host)) {
                return ModuleBridge.createOpenWebviewScript(activity, commonWebView, uri);
            } else if ("meltenor".equals(host)) {
                return MelteNorLauncher.getRedirectMelteNorScript(activity, commonWebView, uri);
            } else if ("community".equals(host) || "community_enable".equals(host)) {
                return CommunityLauncher.getRedirectScript(activity, commonWebView, uri);
            } else if ("ecenter".equals(host)) {
                ModuleBridge.isNeedShowECenter();
            } else if ("album_detail".equals(host)) {
                return MelteNorLauncher.getRedirectAlbumDetailScript(activity, commonWebView, uri);
            } else if ("artist_main".equals(host)) {
                return MelteNorLauncher.getRedirectArtistMainScript(activity, commonWebView, uri);
            } else if (host.contains("home")) {
                return ModuleBridge.createOpenHomeScript(activity, commonWebView, uri);
            } else if (host.contains("feedBack")) {
                return ModuleBridge.createOpenFeedbackScript(activity, commonWebView, uri);
            } else if (host.contains("memberCenter")) {
                return ModuleBridge.createMemberCenterScript(activity, commonWebView, uri);
            } else if ("private_album".equals(host)) {
                // Only the first path segment decides: host private_album with path /detail/7
                // gives the detail script, while an empty path or any other first segment gives
                // null.
                List<String> paths = uri.getPathSegments();
                if (paths != null && !paths.isEmpty()) {
                    if ("create_feed".equals(paths.get(0))) {
                        return ModuleBridge.createMelveBexCreateScript(activity, commonWebView, uri);
                    } else if ("detail".equals(paths.get(0))) {
                        return ModuleBridge.createMelveBexDetailScript(activity, commonWebView, uri);
                    }
                }
            }
        }
        return null;
    }

    private static ScriptBase createMtxxHandler(Activity activity, CommonWebView commonWebView, Uri uri) {
        // Exact host switch; any host not listed, including one that differs only in case, gives
        // null.
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        if (!TextUtils.isEmpty(host)) {
            switch (host) {
                case "toast":
                    return ModuleBridge.createToastScript(activity, commonWebView, uri);
                case "saveVideo":
                    return ModuleBridge.createSaveVideoScript(activity, commonWebView, uri);
                case "publish":
                    return new MeituPublishScript(activity, commonWebView, uri);
                case "count_appsflyer":
                    return ModuleBridge.createCountAppsFlyerScript(activity, commonWebView, uri);
                case "abtest":
                    return ModuleBridge.createMtxxAbTestScript(activity, commonWebView, uri);
                case "artistinfoupdate":
                    return ModuleBridge.createArtistInfoUpdateScript(activity, commonWebView, uri);
            }
        }
        return null;
    }

    private static ScriptBase createMeizhuazhuaHandler(Activity activity, CommonWebView commonWebView, Uri uri) {
        // Only the count host produces a command; every other host gives null.
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        if (!TextUtils.isEmpty(host)) {
            switch (host) {
                case "count":
                    return ModuleBridge.createPrizeClawScript(activity, commonWebView, uri);
            }
        }
        return null;
    }
}
