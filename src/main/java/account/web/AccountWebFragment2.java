/*
 * Hosts an account web page in a fragment and connects it to native screens. On view creation it
 * sets up the web view and the two top bars, then runs a background task that gathers client,
 * token, device and layout data into a map, passes it to the fragment and only then loads the
 * target URL. The page triggers native actions through command URLs, which are routed to scheme
 * processors that call back into this fragment. Results from the date, region, country-code and
 * photo-crop screens go back to the page as bridge messages built by a single helper. Back
 * handling combines a fast-click guard, a page-loaded flag and the URL recorded at re-login, and a
 * shared settings flag and the temporary token are reset on destroy.
 */
package account.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import account.config.DefaultSettings;
import account.config.JsonUtils;
import util.UriPathResolver;
import account.config.WeakTask;

import app.model2.ActivityInfo;
import app.model2.LogoutNoticeEvent;
import app.system.android.ResourceUtils;

import com.google.gson.JsonParser;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.AccountSdkExtra;
import com.renvozo.library.account.bean.AccountSdkCityBean;
import com.renvozo.library.account.bean.AccountSdkClientConfigs;
import com.renvozo.library.account.bean.AccountSdkContryBean;
import com.renvozo.library.account.bean.AccountSdkMTAppClientInfo;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.city.activity.AccountSdkChooseCityActivity;
import com.renvozo.library.account.city.activity.AccountSdkMobilePhoneCodeActivity;
import com.renvozo.library.account.city.util.AccountSdkMobileCodeBean;
import com.renvozo.library.account.city.util.AccountSdkPlace;
import com.renvozo.library.account.photocrop.AccountSdkCropExtra;
import com.renvozo.library.account.photocrop.AccountSdkPhotoCropActivity;
import com.renvozo.library.account.protocol.AccountSdkCommandProtocol;
import com.renvozo.library.account.protocol.AccountSdkJsFunAccountSwitch;
import com.renvozo.library.account.protocol.AccountSdkJsFunSelectCountryCodes;
import com.renvozo.library.account.protocol.AccountSdkJsFunSelectDate;
import com.renvozo.library.account.protocol.AccountSdkJsFunSelectRegion;
import scheme.SchemeProcessor;
import com.renvozo.library.account.util.AccountLanauageUtil;
import com.renvozo.library.account.util.AccountLocalStore;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.AccountSdkLog.DebugLevel;
import com.renvozo.library.account.util.AccountTokenStore;
import com.renvozo.library.account.util.DeviceIdProvider;
import com.renvozo.library.account.widget.AccountSdkLoadingView;
import com.renvozo.library.account.widget.AccountSdkMDTopBarView;
import com.renvozo.library.account.widget.AccountSdkTopBar;
import com.renvozo.library.account.widget.AccountSdkWebView;
import com.renvozo.library.account.yy.AuthorizeCallback;
import com.renvozo.library.account.yy.MTYYSDK;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.mtscript.MTCommandOpenAlbumScript;

import account.eventbus.AccountSdkFacade;

import datepicker.DatePickerHelper;

import photo.crop.PhotoCropFiles;

import org.greenrobot.eventbus.EventBus;

import display.DensityUtils;

import files.FileUtils;

import java.util.Calendar;
import java.util.HashMap;

public class AccountWebFragment2 extends AccountWebFragment implements SchemeProcessor.SchemeCallback, View.OnClickListener {

    public static final String TAG = AccountWebFragment2.class.getName();
    private AccountSdkLoadingView loadingView;
    private AccountSdkTopBar topBar;
    private AccountSdkMDTopBarView mdTopBar;
    /**
     * Latest error code reported by each social-login platform, keyed by the platform enum's
     * ordinal; a second result for the same platform overwrites the first.
     */
    private SparseIntArray platformCodes = new SparseIntArray();
    /**
     * Background task that builds the page parameters; kept so onDestroy can cancel it and drop
     * the reference.
     */
    private ClientInfoTask initTask;
    /**
     * URL captured by markReLogin; it stays null until that runs, so isCurrentUrlLoaded is false
     * before then.
     */
    private String currentUrl = null;
    /**
     * Set by showWebContent or onPageLoaded; until then tryDispatchBack never handles back itself.
     */
    private boolean pageLoaded = false;

    /**
     * Wraps a handler name and data into a javascript: URL that loadJs can run. For example,
     * handler "foo" and data "{}" give "javascript:WebviewJsBridge.postMessage({handler: foo,data:
     * {}});". The handler is inserted unquoted, so it must already be valid script text.
     */
    private String buildJsCall(String handler, String data) {
        return "javascript:WebviewJsBridge.postMessage({handler: " + handler + ",data: " + data + "});";
    }

    /**
     * True only when a re-login URL was recorded and the web view still shows exactly that URL,
     * compared as strings.
     */
    private boolean isCurrentUrlLoaded() {
        boolean isEqual = false;
        if (currentUrl != null && webView != null) {
            String url = webView.getUrl();
            if (currentUrl.equals(url)) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     * The extra is stored under the simple class name of AccountSdkExtra, so whatever reads the
     * arguments must use that same key.
     */
    public static AccountWebFragment2 newInstance(AccountSdkExtra accountSdkExtra) {
        Bundle args = new Bundle();
        args.putParcelable(AccountSdkExtra.class.getSimpleName(), accountSdkExtra);
        AccountWebFragment2 fragment = new AccountWebFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateNavigationBar(com.tencent.smtt.sdk.WebView view) {
        // Does nothing unless isMuted is true; the close-button setup in onCreateView runs in the
        // opposite case.
        if (!DefaultSettings.isMuted()) {
            return;
        }

        // Uses the web view's own history to choose between showing a back button and showing a
        // close button.
        if (view.canGoBack()) {
            topBar.showBackButton();
            mdTopBar.hideBackButton();
        } else {
            mdTopBar.showCloseButton();
            topBar.hideCloseButton();
        }
    }

    private void startPhotoCrop(String imagePath, int requestCode) {
        // Returns quietly when the fragment is detached or the image file does not exist, so no
        // crop screen opens and no result arrives.
        if (getActivity() == null) {
            return;
        }

        if (!FileUtils.isFileExist(imagePath)) {
            return;
        }

        AccountSdkPhotoCropActivity.startCropActivity(getActivity(), imagePath, requestCode);
    }

    @Override
    public void onFacebookCodeResult(int errorCode) {
        // Records the code and then asks the facade for the account callback; the same two steps
        // repeat for each platform below.
        platformCodes.put(AccountSdkPlatform.FACEBOOK.ordinal(), errorCode);
        AccountSdkFacade.getAccountCallback();
    }

    @Override
    public void onShareResult(String wechatId, String nickName, String smallAvatar) {
        // Passes the shared account's id, nickname and small avatar on to the local account list.
        AccountLocalStore.updateAccountListFromJson(wechatId, nickName, smallAvatar);
    }

    @Override
    public void showDatePicker(String date) {
        int year = -1;
        int monthOfYear = -1;
        int dayOfMonth = -1;
        Calendar calendar = Calendar.getInstance();

        // Expects "yyyy-MM-dd". For example, "1990-05-12" gives year 1990, month 4 (Calendar
        // months start at 0) and day 12.
        if (date != null && !date.equalsIgnoreCase("")) {
            try {
                year = Integer.parseInt(date.substring(0, 4));
                monthOfYear = Integer.parseInt(date.substring(5, 7)) - 1;
                dayOfMonth = Integer.parseInt(date.substring(8));
            } catch (Exception e) {
                year = calendar.get(Calendar.YEAR);
                monthOfYear = calendar.get(Calendar.MONTH);
                dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            }
        } else {
            year = calendar.get(Calendar.YEAR);
            monthOfYear = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerHelper.show(getActivity(), year, monthOfYear, dayOfMonth, new DatePickerHelper.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int month, int dayOfMonth) {
                String date = year + "-" + DatePickerHelper.format(month, dayOfMonth, "-");
                // Today's date in the same layout as the chosen date, with the month moved back to
                // 1-based.
                String chooseDate = calendar.get(Calendar.YEAR) + "-" + DatePickerHelper.format(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), "-");
                // The two dates are compared as strings. With equal-width fields, string order
                // matches date order, so any date after today is rejected with a toast and nothing
                // is sent to the page.
                if (date.compareTo(chooseDate) > 0) {
                    showToast(R.string.accountsdk_please_set_legal_date);
                    return;
                }
                // Sends the chosen date to the page as "{date:'yyyy-MM-dd'}" through the
                // date-selection handler.
                String jsArgs = "{date:'" + date + "'}";
                loadJs(buildJsCall(AccountSdkJsFunSelectDate.NAME, jsArgs));
            }
        });
    }

    @Override
    public void onQqCodeResult(int errorCode) {
        platformCodes.put(AccountSdkPlatform.QQ.ordinal(), errorCode);
        AccountSdkFacade.getAccountCallback();
    }

    @Override
    public void onSinaCodeResult(int errorCode) {
        platformCodes.put(AccountSdkPlatform.SINA.ordinal(), errorCode);
        AccountSdkFacade.getAccountCallback();
    }

    @Override
    public void onGoogleCodeResult(int errorCode) {
        platformCodes.put(AccountSdkPlatform.GOOGLE.ordinal(), errorCode);
        AccountSdkFacade.getAccountCallback();
    }

    public void finishAccountActivity() {
        if (AccountSdkLog.getDebugLevel() != DebugLevel.NONE) {
            AccountSdkLog.debug("----- finishActivity");
        }
        // After markLogoutNotice, the first call clears the flag and posts an event instead of
        // finishing. A later call finishes the activity, optionally posts a logout notice and
        // deletes temporary crop files.
        if (reloadOnResume) {
            reloadOnResume = false;
            EventBus.getDefault().post(new ActivityInfo(getActivity(), "5002", ""));
        } else {
            getActivity().finish();
            if (extra != null && extra.mIsNoticeLogout) {
                EventBus.getDefault().post(new LogoutNoticeEvent());
            }
            PhotoCropFiles.deleteTempFiles();
        }
    }

    @Override
    public void openMobileCodePage(String jsCallbackStr) {
        // Request code 17 is matched in onActivityResult, which sends the chosen country code back
        // to the page.
        startActivityForResult(new Intent(getActivity(), AccountSdkMobilePhoneCodeActivity.class), 17);
    }

    @Override
    public void showWebContent() {
        // Reveals the web view that onCreateView hid for local URLs and stops the loading
        // animation.
        pageLoaded = true;
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.stop();
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void openCityChooser(String country, String province, String city) {
        startActivityForResult(new Intent(getActivity(), AccountSdkChooseCityActivity.class), 16);
    }

    @Override
    public boolean tryDispatchBack() {
        // A second press within 300 ms is reported as handled, so it neither navigates nor
        // finishes.
        if (BaseAccountFragment.isFastClick(300L)) {
            return true;
        }
        if (!pageLoaded) {
            return false;
        }
        // Returning false here makes onClick finish the activity instead of going back from the
        // re-login page. Otherwise the result of the superclass's back handling decides.
        if (isCurrentUrlLoaded()) {
            //如果当前页面与原始加载页面一致则不处理
            return false;
        } else if (!super.tryDispatchBack()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPageLoadError() {
        // Only hides the loading view; unlike showWebContent it neither sets pageLoaded nor shows
        // the web view.
        if (loadingView != null) {
            loadingView.stop();
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPageLoaded(com.tencent.smtt.sdk.WebView view, String url) {
        pageLoaded = true;
        updateNavigationBar(view);
        // Local pages keep the title set through setTitle or updateTitleBar; remote pages put
        // their document title on both bars.
        if (view != null && !extra.mIsLocalUrl) {
            topBar.setTitle(view.getTitle());
            mdTopBar.setTitle(view.getTitle());
        }
    }

    @Override
    public void markReLogin() {
        // Schedules a history clear and records the current URL for isCurrentUrlLoaded. A URL
        // containing "refer" cancels the pending clear, but the immediate clearHistory call still
        // runs.
        clearHistoryPending = true;
        if (webView != null) {
            currentUrl = webView.getUrl();
            if (currentUrl != null && currentUrl.contains("refer")) {
                clearHistoryPending = false;
            }
            webView.clearHistory();
        }
        AccountSdkLog.i("mIsReLogin true");
    }

    @Override
    public void updateTitleBar(String titleText, String leftText, String rightText) {
        topBar.updateTitle(titleText, leftText, rightText);
        mdTopBar.updateTitle(titleText, leftText, rightText);
    }

    @Override
    public boolean handleProtocolUrl(String url) {

        DebugLevel iLevel = AccountSdkLog.getDebugLevel();
        if (iLevel != DebugLevel.NONE) {
            AccountSdkLog.i("---- progressJS " + url);
        }

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri uri = Uri.parse(url.trim());
        String command = uri.getHost();
        AccountSdkCommandProtocol protocol = AccountSdkCommandProtocol.setHost(command);

        // A "link" host turns on the shared enabled flag even if no protocol matches; onCreateView
        // reads that flag for top-bar visibility and onDestroy resets it.
        if (!TextUtils.isEmpty(uri.getHost()) && "link".equalsIgnoreCase(uri.getHost())) {
            DefaultSettings.enabled = true;
        }

        // Returning false for an unknown host or a protocol without a processor leaves the URL to
        // the caller's normal handling.
        if (protocol == null) {
            return false;
        }

        SchemeProcessor processor = protocol.getSchemeProcessor();
        if (processor == null) {
            return false;
        }

        if (AccountSdkLog.getDebugLevel() != DebugLevel.NONE) {
            AccountSdkLog.i("---- progressJS processor=" + processor + " activity=" + getActivity());
        }

        // The callback and URI are set before process and handle run, because the processor
        // reports back to this fragment.
        processor.setCallback(this);
        processor.setUri(uri);
        processor.process(uri, getActivity(), webView);
        processor.handle(uri);

        // True means the command URL was consumed by a processor.
        return true;
    }

    @Override
    public String getScheme() {
        // Command URLs handled by handleProtocolUrl use this scheme.
        return "mtcommand";
    }

    @Override
    public void finishIfAlive() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public void initYySdk(int errorCode) {
        // Logs out of the external SDK first and then starts a new authorization; all three
        // callbacks do nothing.
        MTYYSDK.logout();
        MTYYSDK.authorize(new AuthorizeCallback() {
            @Override
            public void onAuthorize(String session, String nickName, String imageUrl) {
            }

            @Override
            public void onAuthorizeError(int errorState) {
            }

            @Override
            public void onLogoff() {
            }

        });
    }

    public void loadJs(String jsUrl) {
        // Runs script by loading a javascript: URL; does nothing when the view is gone or the
        // script is empty.
        if (webView != null) {
            if (!TextUtils.isEmpty(jsUrl)) {
                AccountSdkLog.i(jsUrl);
                webView.loadUrl(jsUrl);
            }
        }
    }

    @Override
    public void setTitle(String title) {
        topBar.setTitle(title);
        mdTopBar.setTitle(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code below is started either in this class or by a page command. Every
        // branch acts only on success, and all crop flows use 352 as the crop request code.
        super.onActivityResult(requestCode, resultCode, data);
        // After a camera capture (680), the previously stored imagePath is cropped.
        if (requestCode == 680) {
            if (resultCode == Activity.RESULT_OK) {
                if (!android.text.TextUtils.isEmpty(imagePath)) {
                    startPhotoCrop(imagePath, 352);
                }
            }
        } else if (requestCode == 681) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // For a picked image (681), the returned content URI is resolved to a file path
                // before cropping.
                startPhotoCrop(UriPathResolver.resolvePath(getActivity(), data.getData()), 352);
            }
        } else if (requestCode == 352) {
            if (resultCode == Activity.RESULT_OK) {
                // A finished crop (352) sends the cropped file's path to the page.
                MTCommandOpenAlbumScript.postImageInfoToH5(this.webView, PhotoCropFiles.getCropPath());
            }
        } else if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The country code arrives as text and is sent as an int; a non-numeric code
                // throws, is logged and sends nothing.
                AccountSdkMobileCodeBean bean = (AccountSdkMobileCodeBean) data.getSerializableExtra("MOBILE_CODE_BEAN");
                if (bean != null) {
                    AccountSdkContryBean contry = new AccountSdkContryBean();
                    try {
                        contry.setCountry(Integer.parseInt(bean.getCode()));
                        String code = buildJsCall(AccountSdkJsFunSelectCountryCodes.NAME, JsonUtils.toJson(contry));
                        AccountSdkLog.i(code);
                        loadJs(code);
                    } catch (Exception e) {
                        AccountSdkLog.i(e.toString());
                    }
                }
            }
        } else if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                AccountSdkPlace place = (AccountSdkPlace) data.getSerializableExtra(AccountSdkChooseCityActivity.PLACE_KEY);
                if (place != null) {
                    AccountSdkCityBean city = new AccountSdkCityBean();
                    // Country, province and city are each optional. Their ids are turned into
                    // strings, and parts that are missing are left unset in the JSON.
                    if (place.country != null) {
                        city.setCountry(place.country.id + "");
                        city.setCountry_str(place.country.name);
                    }

                    if (place.province != null) {
                        city.setProvince(place.province.id + "");
                        city.setProvince_str(place.province.name);
                    }

                    if (place.city != null) {
                        city.setCity(place.city.id + "");
                        city.setCity_str(place.city.name);
                    }
                    String code = buildJsCall(AccountSdkJsFunSelectRegion.NAME, JsonUtils.toJson(city));
                    loadJs(code);
                }
            }
        } else if (requestCode == 368) {
            if (resultCode == Activity.RESULT_OK) {
                // Request 368 sends the camera crop path instead of the general crop path.
                MTCommandOpenAlbumScript.postImageInfoToH5(this.webView, PhotoCropFiles.getCameraCropPath());
            }
        } else if (requestCode == 369) {
            if (resultCode == Activity.RESULT_OK) {
                // Requests 369 and 370 crop the picked image with their own fixed clip-box radius,
                // padding, ratio and border width, and their results return through 352.
                String cropPath = UriPathResolver.resolvePath(getActivity(), data.getData());
                AccountSdkCropExtra cropExtra = new AccountSdkCropExtra();
                cropExtra.mClipBoxRadius = DensityUtils.dpToPx(18.0f);
                cropExtra.mClipBoxPadding = (int) DensityUtils.dpToPx(15.0f);
                cropExtra.mClipBoxRatio = 1.5858823f;
                cropExtra.mClipBoxWidth = DensityUtils.dpToPxFloat(1.5f);
                AccountSdkPhotoCropActivity.startCropActivityWithExtra(getActivity(), cropPath, cropExtra, 352);
            }
        } else if (requestCode == 370) {
            if (resultCode == Activity.RESULT_OK) {
                String backgroundImagePath = UriPathResolver.resolvePath(getActivity(), data.getData());
                AccountSdkCropExtra cropExtra = new AccountSdkCropExtra();
                cropExtra.mClipBoxRadius = DensityUtils.dpToPx(0.0f);
                cropExtra.mClipBoxPadding = (int) DensityUtils.dpToPx(48.0f);
                cropExtra.mClipBoxRatio = 0.8368263f;
                cropExtra.mClipBoxWidth = DensityUtils.dpToPxFloat(1.5f);
                AccountSdkPhotoCropActivity.startCropActivityWithExtra(getActivity(), backgroundImagePath, cropExtra, 352);
            }
        } else if (requestCode == 9001) {
            // Only asks the facade for the account callback; the result code and data are ignored.
            AccountSdkFacade.getAccountCallback();
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null)
            return;
        int id = v.getId();
        // The left button first tries in-page back navigation and finishes the activity only if
        // back was not handled.
        if (id == AccountSdkMDTopBarView.LEFT_ID || id == AccountSdkTopBar.LEFT_ID) {
            if (!tryDispatchBack())
                finishAccountActivity();
        } else if (id == AccountSdkMDTopBarView.RIGHT_ID || id == AccountSdkTopBar.RIGHT_ID) {
            finishAccountActivity();
        } else if (id == AccountSdkMDTopBarView.RIGHT_TITLE_ID || id == AccountSdkTopBar.RIGHT_TITLE_ID) {
            // The right title sends an account-switch message with empty data, but only when
            // either bar class has its right title enabled.
            if (AccountSdkMDTopBarView.RIGHT_TITLE_ENABLED || AccountSdkTopBar.RIGHT_TITLE_ENABLED) {
                String accountName = buildJsCall(AccountSdkJsFunAccountSwitch.NAME, "{}");
                loadJs(accountName);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.accountsdk_webview_fragment, container, false);

        loadingView = view.findViewById(R.id.accountsdk_loading);

        AccountSdkWebView webView = view.findViewById(R.id.accountsdk_scroll_webview);
        // When not fullscreen, the web view is switched to software rendering; a failure is only
        // printed.
        if (!DefaultSettings.isFullscreen()) {
            try {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //单独判断本地
        if (extra.mIsLocalUrl) {
            // Local pages start hidden behind the loading view until showWebContent reveals them.
            webView.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            // A positive quality value is used as a color resource for the root background.
            if (DefaultSettings.getQuality() > 0) {
                view.findViewById(R.id.accountsdk_web_root_rl).setBackgroundColor(ResourceUtils.getColor(DefaultSettings.getQuality()));
            }
        }

        // An empty client id defaults to the login client id.
        if (TextUtils.isEmpty(extra.mCurClientId)) {
            extra.mCurClientId = AccountSdkFacade.getLoginClientId();
        }
        // A mismatched id resets the credentials to the login id and secret. The same comparison
        // in ClientInfoTask adds host and module ids to the page parameters.
        if (!extra.mCurClientId.equals(AccountSdkFacade.getLoginClientId())) {
            AccountSdkFacade.setClientCredentials(AccountSdkFacade.getLoginClientId(), AccountSdkFacade.getClientSecretValue());
        }
        webView.setUseCompatibleMode(true);
        DebugLevel iLevel = AccountSdkLog.getDebugLevel();
        if (iLevel != DebugLevel.NONE) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Binding happens before the top bars are looked up, so the bars are still null while the
        // web view is set up.
        bindWebView(webView);

        topBar = view.findViewById(R.id.accountsdk_topbar);
        mdTopBar = view.findViewById(R.id.accountsdk_topbar_md);

        mdTopBar.setOnLeftClickListener(this);
        mdTopBar.setOnRightClickListener(this);
        mdTopBar.setOnRightTitleClickListener(this);

        // Looping mode uses the material-style bar and places the web view below it. In both
        // branches the shared enabled flag then sets the final visibility of the active bar.
        if (DefaultSettings.isLooping()) {
            topBar.setVisibility(View.GONE);
            mdTopBar.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, mdTopBar.getId());
            webView.setLayoutParams(layoutParams);
            AccountSdkFacade.getAccountSession();
            mdTopBar.setVisibility(DefaultSettings.enabled ? View.VISIBLE : View.GONE);
        } else {
            mdTopBar.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(DefaultSettings.enabled ? View.VISIBLE : View.GONE);
        }

        // When not muted, the close-button layout is fixed here and updateNavigationBar leaves it
        // unchanged.
        if (!DefaultSettings.isMuted()) {
            mdTopBar.showCloseButton();
            topBar.hideCloseButton();
        }

        topBar.setOnClickListener(this);
        topBar.setOnClickLeftSubListener(this);
        topBar.setOnClickRighTitleListener(this);

        // The whole view is hidden but stays in the layout, so the page still loads.
        if (extra.mIsInvisibleActivity) {
            view.setVisibility(View.INVISIBLE);
        }

        // The custom agent is put in front of the default one. For example, "X" and a default "Y"
        // give "X Y"; a null default gives "X ".
        if (!TextUtils.isEmpty(extra.userAgent)) {
            String origAgent = webView.getSettings().getUserAgentString();
            if (origAgent == null) {
                origAgent = "";
            }
            webView.getSettings().setUserAgentString(extra.userAgent + " " + origAgent);
            if (AccountSdkLog.getDebugLevel() != DebugLevel.NONE) {
                AccountSdkLog.debug("origAgent => " + origAgent);
                AccountSdkLog.debug("final agent => " + webView.getSettings().getUserAgentString());
            }
        }

        // Runs on the thread pool. The URL is loaded only when the task delivers, so the page
        // starts after its parameters are set.
        initTask = new ClientInfoTask(this, extra);
        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling and clearing the task keeps it from loading a URL into a fragment that is
        // being destroyed.
        if (initTask != null) {
            initTask.cancel(true);
            initTask = null;
        }

        if (loadingView != null) {
            loadingView.stop();
        }
        if (topBar != null) {
            topBar.release();
        }
        AccountSdkCommandProtocol.clearCallBack();
        AccountSdkFacade.getAccountCallback();

        // Resets the shared flag that "link" commands set and clears the temporary access token
        // before the superclass tears down.
        DefaultSettings.enabled = false;
        AccountTokenStore.saveTempAccessToken(getActivity(), "");
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the animation only while the loading view is visible, so after showWebContent
        // or a load error it stays stopped.
        if ((loadingView != null) && (loadingView.getVisibility() == View.VISIBLE)) {
            loadingView.start();
        }
    }

    @Override
    public void closeActivity() {
        Activity activity = getActivity();
        // Does the same as finishIfAlive, finishing only an activity that is attached and not
        // already finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public void onWechatCodeResult(int errorCode) {
        platformCodes.put(AccountSdkPlatform.WECHAT.ordinal(), errorCode);
        AccountSdkFacade.getAccountCallback();
    }

    @Override
    public void markLogoutNotice() {
        // The next finishAccountActivity call posts an event instead of finishing.
        reloadOnResume = true;
    }

    @Override
    public void handleBackPressed() {
        if (getActivity() == null)
            return;
        // If onBack does not handle the press, the activity is finished through the same path as
        // the right button.
        if (!onBack()) {
            finishAccountActivity();
        }

    }

    /**
     * Builds the page's parameter map off the main thread and then hands it to the fragment and
     * loads the URL. The fragment is passed to the WeakTask superclass instead of being held in a
     * field here.
     */
    private static class ClientInfoTask extends WeakTask<Fragment, Void, Void, Boolean> {

        private AccountSdkExtra extra;
        private HashMap<String, String> jsData;

        private HashMap<String, String> buildClientInfo(String curClientId) {
            HashMap<String, String> jsParams = new HashMap<>();
            jsParams.put("language", AccountLanauageUtil.getLanguage());
            jsParams.put("env", AccountSdkFacade.getPlatformType() + "");
            jsParams.put("platform", "2");

            {
                AccountSdkMTAppClientInfo clientInfo = new AccountSdkMTAppClientInfo();
                clientInfo.setClient_id(AccountSdkFacade.getLoginClientId());
                clientInfo.setClient_secret(AccountSdkFacade.getClientSecretValue());
                clientInfo.setAccess_token(AccountSdkFacade.getAccessToken());
                clientInfo.setVersion(DeviceIdProvider.getVersionName());
                clientInfo.setSdk_version(AccountSdkFacade.getSdkVersion());
                clientInfo.setOs_type("android");
                clientInfo.setExpires_at(AccountSdkFacade.getExpiresAt());
                clientInfo.setRefresh_token(AccountSdkFacade.getRefreshToken());
                clientInfo.setRefresh_expires_at(AccountSdkFacade.getRefreshExpiresAt());
                clientInfo.setGid(DeviceIdProvider.getGid());
                clientInfo.setClient_supports(AccountSdkFacade.buildIdentityAuthJson());
                clientInfo.setClient_channel_id(AccountSdkFacade.getClientId());
                clientInfo.setClient_language(AccountLanauageUtil.getLanguage());
                clientInfo.setDevice_id(DeviceIdProvider.getDeviceId(BaseApplication.getApplication(), ""));
                clientInfo.setUid(AccountSdkFacade.getIdEx());

                // When the login client differs from the page's client, the login client's id and
                // secret are also sent as host and module credentials.
                if (!AccountSdkFacade.getLoginClientId().equals(curClientId)) {
                    clientInfo.setHost_client_id(AccountSdkFacade.getLoginClientId());
                    clientInfo.setModule_client_id(AccountSdkFacade.getLoginClientId());
                    clientInfo.setModule_client_secret(AccountSdkFacade.getClientSecretValue());
                }

                // The device-info gate depends on login state: logged-in users are checked against
                // one flag and logged-out users against another.
                boolean allowFlag = AccountSdkFacade.isLoggedIn() ?
                        AccountSdkFacade.isFlagB()
                        : AccountSdkFacade.isFlagA();

                // Network, operator, hardware identifiers and model details are added only when
                // both the provider and the flag allow them.
                if (DeviceIdProvider.isDeviceInfoAllowed() && allowFlag) {
                    clientInfo.setClient_network(DeviceIdProvider.getNetworkType(BaseApplication.getApplication()));
                    clientInfo.setClient_operator(DeviceIdProvider.getOperator(BaseApplication.getApplication()));
                    clientInfo.setImei(DeviceIdProvider.getDeviceId(BaseApplication.getApplication(), ""));
                    clientInfo.setAndroid_id(DeviceIdProvider.getAndroidId(BaseApplication.getApplication()));
                    clientInfo.setClient_model(DeviceIdProvider.getModel());
                    clientInfo.setDevice_name(DeviceIdProvider.getDeviceName());
                    clientInfo.setClient_os(DeviceIdProvider.getOsVersion());
                    clientInfo.setIccid(DeviceIdProvider.getIccid(BaseApplication.getApplication(), ""));
                }

                // Stored history and account lists are attached only if they parse as JSON arrays;
                // any other content is dropped without a message.
                String history = AccountLocalStore.getHistoryUserJson();
                if (!TextUtils.isEmpty(history)) {
                    try {
                        clientInfo.setClient_login_history(
                                new JsonParser().parse(history).getAsJsonArray()
                        );
                    } catch (Exception e) {

                    }
                }
                String user_info = AccountLocalStore.getUserInfoJson();
                if (!TextUtils.isEmpty(user_info)) {
                    try {
                        clientInfo.setClient_switch_account_list(
                                new JsonParser().parse(user_info).getAsJsonArray()
                        );
                    } catch (Exception e) {

                    }
                }
                // Heights are converted from pixels to dp. A status bar height of zero is replaced
                // by 20, which is stored as is and not converted.
                int statusBarHeight = DensityUtils.getStatusBarHeight(BaseApplication.getApplication());
                int actionBarHeight = BaseApplication.getApplication()
                        .getResources().getDimensionPixelOffset(R.dimen.accountsdk_top_bar_height);
                // Falls back to 20 when the status bar height is unknown
                clientInfo.setStatus_bar_height(statusBarHeight == 0 ? 20 : DensityUtils.pxToDp(statusBarHeight));
                clientInfo.setTitle_bar_height(DensityUtils.pxToDp(actionBarHeight));

                // The client info and client configs are each sent to the page as a JSON string
                // value in the map.
                jsParams.put("clientInfo", JsonUtils.toJson(clientInfo));

                AccountSdkClientConfigs configs = AccountSdkFacade.getClientConfigs();
                jsParams.put("clientConfigs", JsonUtils.toJson(configs));
            }
            return jsParams;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no extra, jsData stays null and the task still returns true.
            if (extra != null) {
                long time = System.currentTimeMillis();
                jsData = buildClientInfo(extra.mCurClientId);
                AccountSdkLog.i("init js data time " + (System.currentTimeMillis() - time));
            }
            return true;
        }

        @Override
        protected void deliverResult(@NonNull Fragment ref, Boolean params) {
            // The URL is loaded only when the delivered fragment is this type and an extra exists,
            // and always after its parameters are set.
            if (ref instanceof AccountWebFragment2) {
                if (extra != null) {
                    AccountWebFragment2 fragment = (AccountWebFragment2) ref;
                    fragment.setClientInfoParams(jsData);
                    fragment.loadUrl(extra.url);
                }
            }
        }

        /**
         * Keeps the same extra the fragment uses, so the client id checked here matches the one
         * onCreateView already filled in.
         */
        private ClientInfoTask(Fragment ref, AccountSdkExtra extra) {
            super(ref);
            this.extra = extra;
        }
    }
}
