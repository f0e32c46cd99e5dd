/*
 * Builds the settings screen. onCreateView inflates the layout and binds the toolbar and menu rows
 * to this fragment's click handler, and onResume refreshes the new-version and attention badges
 * from default shared preferences. The cache size on the screen is computed off the main thread by
 * CacheSizeTask, started from onCreate through the handler. It is replaced by the value
 * CleanCacheActivity returns under request code 257. Account events arrive through an EventBus
 * receiver registered in onCreate and unregistered in onDestroy. onClick sends each row to its
 * activity, the store page, the mail chooser or the logo gallery.
 */
package com.renvozo.toolcollection.videoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.renvozo.account.AccountEvent;
import com.renvozo.event.CountEvent;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.modularembellish.logo.LogoGalleryLauncher;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.toolcollection.videoeditor.update.CheckUpdateActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;

import org.greenrobot.eventbus.ThreadMode;

import account.eventbus.AccountSdkFacade;

import base.BaseFragment;

import clickutil.RapidActionGuard;

import app.bridge.CommunityLauncher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.file.FileUtils;

import app.window.WindowInsetsUtils;

import logo2.LogoHelper;

import notch.NotchUtil;

import app.prefs.PreferenceUtils;

import analytics.report.StatisticsManager;

public class SystemSettingFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    /**
     * Bound to the looper of the creating thread; onCreate posts the first cache-size refresh
     * through it so the refresh starts after onCreate returns rather than inside it.
     */
    private final Handler handler = new Handler();
    private final AccountEventReceiver eventReceiver = new AccountEventReceiver();

    private TextView softUpdateBadge;
    private TextView attentionBadge;
    private View rootView;
    /**
     * Written by bindViews, CacheSizeTask.onPostExecute and onActivityResult; onClick reads its
     * text to pass the current size to CleanCacheActivity.
     */
    private TextView cacheSizeText;
    /**
     * The most recent size task; refreshCacheSize cancels it before starting another, and a
     * cancelled AsyncTask skips onPostExecute, so an older result cannot overwrite a newer one.
     */
    private CacheSizeTask cacheTask;

    private View myLogoBadge;

    /**
     * Returns before touching any view when no host activity is available, which leaves
     * cacheSizeText, both badges and myLogoBadge null.
     */
    private void bindViews(View rootView) {
        Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        cacheSizeText = rootView.findViewById(R.id.tv_cached_data_size);
        TextView title = rootView.findViewById(R.id.tv_toolbar_title);
        // Only notched screens push the toolbar down below the status bar.
        if (NotchUtil.hasNotch()) {
            WindowInsetsUtils.setTopMarginToStatusBar(rootView.findViewById(com.renvozo.puzzle.R.id.toolbar));
        }
        title.setText(R.string.meitu_app__setting);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.st_attention).setOnClickListener(this);
        softUpdateBadge = rootView.findViewById(R.id.imgv_new_soft);
        attentionBadge = rootView.findViewById(R.id.imgv_new_attention);
        AppConfig.isTestingEnabled();
        // LOGO红点
        myLogoBadge = rootView.findViewById(R.id.tv_my_logo_red);
        // The logo red dot follows LogoHelper's stored flag each time views are bound; clicking
        // the logo row clears both the flag and this view.
        myLogoBadge.setVisibility(LogoHelper.isTabLogoRedVisible() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.tv_service_terms).setOnClickListener(this);
        rootView.findViewById(R.id.rl_common).setOnClickListener(this);
        // logo
        rootView.findViewById(R.id.rl_my_logo).setOnClickListener(this);
        AppConfig.getInstance().getAppLanguage(activity, true);
    }

    /**
     * The check-update row is made visible here whatever its visibility in the layout.
     */
    private void bindMenuItems(View rootView) {
        dismissLoading();
        // 检查升级
        View checkUpdate = rootView.findViewById(R.id.st_checkupdate);
        checkUpdate.setVisibility(View.VISIBLE);
        checkUpdate.setOnClickListener(this);
        rootView.findViewById(R.id.st_feedback).setOnClickListener(this);
        // 草稿箱
        rootView.findViewById(R.id.rl_drafts).setOnClickListener(this);
        // 清除缓存
        rootView.findViewById(R.id.st_clean_cache).setOnClickListener(this);
    }

    private void setupExtras(View rootView) {
    }

    private void refreshCacheSize() {
        if (cacheTask != null && !cacheTask.isCancelled()) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSizeTask(this);
        // CACHE_DIRS is passed as the varargs directory list that doInBackground sums.
        cacheTask.execute(CleanCacheActivity.CACHE_DIRS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering here and unregistering in onDestroy cover the whole fragment lifetime,
        // including periods with no view; the receiver checks for a host activity instead.
        super.onCreate(savedInstanceState);
        // listen to account events
        EventBus.getDefault().register(this.eventReceiver);

        // compute the current cache size
        handler.post(this::refreshCacheSize);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated on every call, and the views are bound before the root is stored.
        View rootView = inflater.inflate(R.layout.meitu_app__tools_system_setting, container, false);

        bindViews(rootView);

        bindMenuItems(rootView);

        setupExtras(rootView);

        this.rootView = rootView;
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this.eventReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 软件升级按钮提示栏
        final Context context = BaseApplication.getApplication();
        // Both badges are re-read on every resume, so a flag changed elsewhere shows when the user
        // returns; the check-update click clears hasnewversion before leaving.
        SharedPreferences sp = PreferenceUtils.getDefaultPrefs(context);

        // 判断是否有新版本
        if (PreferenceUtils.getBooleanPrefs(sp, "hasnewversion")) {
            softUpdateBadge.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the row layout.
            softUpdateBadge.setVisibility(View.INVISIBLE);
        }

        // 判断有没有点击过关注
        if (PreferenceUtils.getBooleanPrefs(sp, "key_has_clicked_attention")) {
            attentionBadge.setVisibility(View.INVISIBLE);
        } else {
            attentionBadge.setVisibility(View.VISIBLE);
        }

        refreshBadges();
    }

    private void refreshBadges() {

    }

    private void onLoginRequired() {

    }

    private void setLoginState(boolean isLogin) {

    }

    private void dismissLoading() {

    }

    /**
     * Delivered on the main thread; a null event or a fragment with no host activity returns
     * early, so events that arrive after detach do nothing.
     */
    public class AccountEventReceiver {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(AccountEvent event) {
            if (event == null) {
                return;
            }

            Activity activity = getHostActivity();
            if (activity == null) {
                return;
            }

            dismissLoading();

            // Type 0 branches on the event code and action, type 2 only dismisses loading, and
            // type 4 acts on action 12; any other type does nothing beyond the earlier
            // dismissLoading.
            final int eventId = event.getType();
            switch (eventId) {
                case 0: {
                    final int operationCode = event.getCode();
                    // Code 38 sets the logged-in state and returns; every other code clears it and
                    // continues to the navigation below.
                    if (operationCode == 38) {
                        setLoginState(true);
                        return;
                    } else {
                        setLoginState(false);
                    }

                    // With testing enabled, a matching tag opens the community user page,
                    // recording a visit statistic only when the launch intent carries
                    // KEY_IS_FROM_TOOL_HOME, and the host activity is finished in every case;
                    // otherwise action 8 opens the account page and action 12 calls
                    // onLoginRequired.
                    if (AppConfig.isTestingEnabled()) {
                        if ("ToolsSettingFragment".equals(event.getTag())) {
                            if (getActivity().getIntent() != null &&
                                    getActivity().getIntent().getBooleanExtra("KEY_IS_FROM_TOOL_HOME", false)) {
                                JsonObject param = new JsonObject();
                                param.addProperty("enter_type", "4");
                                StatisticsManager.getInstance().onEvent("community/visit", param);
                            }

                            CommunityLauncher.openUserMain(
                                    getActivity(), AccountLoginHelper.getCurrentUid());
                        }
                        getActivity().finish();
                    } else {
                        if (event.getAction() == 8) {
                            EventReporter.onEvent("setting_account");
                            AccountSdkFacade.openAccountPage(activity);
                        } else if (event.getAction() == 12) {
                            onLoginRequired();
                        }
                    }
                    break;
                }

                case 2:
                    dismissLoading();
                    break;

                case 4: {
                    if (event.getAction() == 12) {
                        onLoginRequired();
                    }
                    break;
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(CountEvent countEvent) {

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 257 is the code onClick uses to start CleanCacheActivity; a non-empty returned size
        // string replaces the shown one, while a null intent or empty extra keeps the old text.
        if (requestCode == 257) {
            if (null != data) {
                String currentCacheDataSize = data.getStringExtra("intent_key_current_cache_data_size");
                if (!TextUtils.isEmpty(currentCacheDataSize)) {
                    cacheSizeText.setText(currentCacheDataSize);
                }
            }
        }
        // Every result, not only 257, is passed on to LogoGalleryLauncher.
        LogoGalleryLauncher.handleLoginResult(getActivity(), data, requestCode, resultCode);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // A tap that comes too soon after the last one is dropped before any navigation.
        if (RapidActionGuard.isRapidTap()) { // 连点处理
            return;
        }

        Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        // Shared by the service-terms and clean-cache branches, which each set their own target
        // class.
        final Intent intent = new Intent();
        final HashMap<String, String> eventMap = new HashMap<>(4);

        switch (v.getId()) {
            case R.id.btn_back: {
                activity.finish();
                break;
            }

            case R.id.rl_common: {
                CommonSettingActivity.start(activity);
                break;
            }

            case R.id.tv_service_terms: {
                intent.setClass(getContext(), WebViewActivity.class);
                startActivity(intent);
                break;
            }

            case R.id.st_feedback: { // 发邮件反馈
                writeFeedbackMail(getContext());
                break;
            }
            case R.id.st_attention: {
                try {
                    // The market URI needs an app that can handle it; if none exists,
                    // startActivity throws and the catch shows the not-supported toast.
                    Uri uri = Uri.parse("market://details?id=" + Objects.requireNonNull(getActivity()).getPackageName());
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.not_support_comment, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
            }
            case R.id.st_checkupdate: {

                Intent checkUpdate = new Intent(activity, CheckUpdateActivity.class);
                checkUpdate.putExtra("doCheck", true);
                // The new-version flag is cleared before leaving, so onResume hides the badge when
                // the user comes back.
                PreferenceUtils.putBoolean(activity, "hasnewversion", false);
                startActivity(checkUpdate);

                break;
            }
            case R.id.st_clean_cache: {
                EventReporter.onEvent("setting_clean");

                intent.setClass(activity, CleanCacheActivity.class);
                // 当前缓存大小值传给CleanCacheActivity并显示出来
                intent.putExtra("intent_key_cache_data_size", cacheSizeText.getText().toString());
                startActivityForResult(intent, 257);
                break;
            }
            case R.id.rl_my_logo: {
                // LOGO
                LogoGalleryLauncher.startLogoGallery(getHostActivity());
                // 设置logo小红点为false,不显示
                LogoHelper.setTabLogoRed(false);
                // 消除当前页面红点
                myLogoBadge.setVisibility(View.GONE);
                break;
            }
            case R.id.rl_drafts: {
                DraftsActivity.start(getActivity());
                break;
            }
            default:
                break;
        }

        if (!eventMap.isEmpty()) {
            eventMap.put("来源", AppConfig.isTestingEnabled() ? "经典首页" : "纯工具态页");
            EventReporter.onEvent("me_operateclic", eventMap);
        }
    }

    /**
     * Static with a weak reference, so a running task does not keep the fragment reachable; a
     * result for a collected fragment, or for one with no cache text view, is dropped.
     */
    private static class CacheSizeTask extends AsyncTask<String, Object, Long> {
        private WeakReference<SystemSettingFragment> fragmentRef;

        CacheSizeTask(SystemSettingFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Long doInBackground(String... dirs) {
            long size = 0L;

            // 计算总容量
            for (String dir : dirs) {
                File cacheDir = new File(dir);
                // Directories that do not exist add nothing; each existing one adds
                // FileUtils.getFolderSize to the total.
                if (cacheDir.exists()) {
                    size += FileUtils.getFolderSize(cacheDir);
                }
            }

            // A non-positive total is shown as 0; a sum of -5, for example, is returned as 0
            // before formatting.
            return size <= 0 ? 0 : size;
        }

        @Override
        protected void onPostExecute(Long size) {
            SystemSettingFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.cacheSizeText == null) {
                return;
            }

            // formatSize turns the byte count into the row's text, and onClick later passes that
            // text on to CleanCacheActivity.
            fragment.cacheSizeText.setText(CleanCacheActivity.formatSize(size));
        }
    }
 

    /** The mail to the feedback address (the settings' feedback row, and the pages' feedback link). */
    public static void writeFeedbackMail(Context context) {
        // The hint toast shows before the chooser opens.
        Toast.makeText(context, R.string.choose_email, Toast.LENGTH_SHORT).show();
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("plain/text");
            final String address = "feedback@mail.example";

            String yourMailAddress = address;
            String mailTitle = context.getString(R.string.email_subject);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{yourMailAddress});
            email.putExtra(Intent.EXTRA_SUBJECT, mailTitle);
            String mailContent = "Hello, I have something to say about the BeautyPhoto app:\n";
            email.putExtra(Intent.EXTRA_TEXT, mailContent);
            // The chooser lets the user pick a mail app; if starting it throws, the catch shows
            // the not-supported toast instead.
            context.startActivity(Intent.createChooser(email, context.getString(R.string.choose_app_email)));
        } catch (Exception e) {
            Toast.makeText(context, R.string.not_support_email, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
