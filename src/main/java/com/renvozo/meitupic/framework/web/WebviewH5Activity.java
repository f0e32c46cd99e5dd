/*
 * Activity that hosts a WebviewH5Fragment in content_frame and sets up its toolbar from intent
 * extras. onCreate applies themes, builds the toolbar, then creates or recovers the fragment,
 * waiting for storage permission when it is needed. Back presses, activity results and the share
 * button go to the fragment first. Pages that ask to open a new web view start another instance of
 * this activity, with the target encoded in extras.
 */
package com.renvozo.meitupic.framework.web;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import app.webview.WebviewH5Fragment;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.uxkit.context.SimplePermissionResultAdapter;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.webview.mtscript.OpenWebViewConfig;
import com.tencent.smtt.sdk.WebView;

import notch.ActivityCallbacks;
import org.greenrobot.eventbus.EventBus;

public class WebviewH5Activity extends AbsWebviewH5Activity implements View.OnClickListener, ActivityCallbacks {

    private String localModular = "";
    private TextView titleView;
    private Bundle savedInstanceState;

    /**
     * Null until initFragment runs, and it stays null if storage permission is never granted; each
     * use in this class checks for null.
     */
    protected WebviewH5Fragment fragment;

    public WebviewH5Fragment getFragment() {
        return fragment;
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    /**
     * On a fresh start this adds a new fragment under its class-name tag. After recreation the
     * fragment manager has already restored it, so it is looked up by that tag rather than added
     * twice. commitAllowingStateLoss avoids an exception if state was already saved, which can
     * happen when this runs from the permission callback.
     */
    protected void initFragment(Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            fragment = new WebviewH5Fragment();
            String tag = WebviewH5Fragment.CLASS_NAME;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_frame, fragment, tag);
            ft.commitAllowingStateLoss();
        } else {
            fragment = (WebviewH5Fragment) getSupportFragmentManager().findFragmentByTag(WebviewH5Fragment.CLASS_NAME);
        }
    }

    @Override
    public void onPageScriptEvaluated(WebView webView, String title) {
        // Empty titles and any title containing .html are ignored. A title is shown only when the
        // toolbar has a title view and no fixed title resource was given in tag_key_title_content.
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (!title.contains(".html")) {
            Debug.debug(WebviewH5Fragment.TAG, "onReceivedTitle title=" + title);

            if (null != titleView && getIntent().getIntExtra("tag_key_title_content", 0) == 0) {
                titleView.setText(title);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment sees every result first.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        // Only the low 16 bits of the request code are compared, so 237 still matches when upper
        // bits are set. With RESULT_OK the data is passed back to the caller and this activity
        // closes.
        if ((requestCode & 0xffff) == 237 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (null == fragment) {
            super.onBackPressed();
        } else {
            // The activity's own back handling runs only when the fragment reports that it did not
            // consume the press.
            if (!fragment.handleBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_toolbar_right_navi) {
            if (fragment != null) {
                fragment.shareWebPage();
            }

        } else if (id == R.id.btn_back) {
            onBackPressed();
        }
    }

    private void initView() {
        // The top bar is shown by default; hiding it also hides the divider.
        boolean shouldShowTopMenu = getIntent().getBooleanExtra("tag_key_should_show_top_menu", true);

        if (shouldShowTopMenu) {
            findViewById(R.id.rl_webview_top).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_webview_top).setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
        }

        findViewById(R.id.btn_back).setOnClickListener(this);

        // When titles are off, titleView stays null, so page titles are never shown.
        boolean isNeedTitle = getIntent().getBooleanExtra("EXTRA_IS_NEED_SHOW_TITLE", true);

        if (isNeedTitle) {
            titleView = findViewById(R.id.tv_toolbar_title);

            // A nonzero string resource id fixes the title and makes it visible; with 0 the view
            // keeps its layout state until a page title arrives.
            int id = getIntent().getIntExtra("tag_key_title_content", 0);
            if (id != 0) {
                titleView.setText(id);
                titleView.setVisibility(View.VISIBLE);
            }
        }

        boolean cancelShadow = getIntent().getBooleanExtra("tag_key_cancel_shadow_for_toolbar", false);
        if (cancelShadow) {
            findViewById(R.id.rl_webview_top).setElevation(0f);
            findViewById(R.id.divider).setVisibility(View.GONE);
        }

        ImageView shareBtn = findViewById(R.id.btn_toolbar_right_navi);
        // The share icon is off by default; it gets the click listener that calls shareWebPage
        // only when it is shown.
        boolean isNeedShowShareIcon = getIntent().getBooleanExtra("EXTRA_IS_NEED_SHOW_SHARE_ICON", false);
        if (isNeedShowShareIcon) {
            shareBtn.setImageResource(R.drawable.uxkit_widget_toolbar_btn_share_dark_selector);
            shareBtn.setVisibility(View.VISIBLE);
            shareBtn.setOnClickListener(this);
        } else {
            shareBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        if (intent != null) {
            localModular = intent.getStringExtra("EXTRA_LOCAL_MODULAR");
            // Themes are set before setContentView so they apply to the inflated layout; if both
            // extras are true, the community theme wins because it is set last.
            boolean normalAnimTheme = intent.getBooleanExtra("NORMAL_ANIM_THEME", false);
            if (normalAnimTheme) {
                setTheme(R.style.themeWithDefaultActivityAnim);
            }
            boolean isShowStatusBar = intent.getBooleanExtra("SHOW_STATUS_BAR", false);
            if (isShowStatusBar) {
                setTheme(R.style.communityTheme);
            }
        }
        setContentView(R.layout.activity_webview_h5);
        this.savedInstanceState = savedInstanceState;
        initView();
        // When storage permission is needed, the fragment is created only once the first granted
        // permission is WRITE_EXTERNAL_STORAGE; otherwise it is created at once.
        if (needsStoragePermission()) {
            checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new SimplePermissionResultAdapter() {
                @Override
                public void onAllGranted(@NonNull String[] permissions) {
                    if (permissions.length == 0) {
                        return;
                    }
                    String permission = permissions[0];
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        initFragment(savedInstanceState);
                    }
                }
            });
        } else {
            initFragment(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        final AppConfig appConfig = AppConfig.getInstance();
        appConfig.applyLanguage();
    }

    @Override
    public void onOpenWebViewActivity(Context context, boolean isLocal, String url, String data, OpenWebViewConfig config) {
        // Empty URLs are ignored, so no activity starts.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        final Intent intent = new Intent(BaseApplication.getApplication(), WebviewH5Activity.class);

        if (isLocal) {
            String modular = null;
            String currentHtmlFile = null;
            if (!TextUtils.isEmpty(url)) {
                // Local URLs are split into module and HTML file. For example,
                // /module/page.html?x=1 loses its leading slash, the slash at index 6 gives
                // module, and the text up to ? at index 16 gives page.html, so the query is
                // dropped. A URL with no slash, or with nothing after it, starts nothing.
                if (url.startsWith("/")) {
                    url = url.substring(1);
                }
                int pos = url.indexOf("/");
                if (pos < 0) {
                    return;
                }
                modular = url.substring(0, pos);

                int params = url.indexOf("?");
                if (pos < url.length()) {
                    if (params >= 0 && pos + 1 <= params) {
                        currentHtmlFile = url.substring(pos + 1, params);
                    } else {
                        currentHtmlFile = url.substring(pos + 1);
                    }
                }
            }
            if (TextUtils.isEmpty(modular) || TextUtils.isEmpty(currentHtmlFile)) {
                return;
            }

            intent.putExtra("EXTRA_LOCAL_MODULAR", modular);
            intent.putExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH", currentHtmlFile);
        } else {
            intent.putExtra("EXTRA_ONLINE_HTML_FILE", url);
        }

        // The photo-edit tip title carries over to the new page, and the passed config is changed
        // so no share button shows; config must be non-null.
        final int titleContent = getIntent().getIntExtra("tag_key_title_content", 0/*默认状态为0,gone*/);
        if (titleContent == R.string.meitu_app__photo_edit_tip) {
            intent.putExtra("tag_key_title_content", R.string.meitu_app__photo_edit_tip);
            config.isNeedShareButton = false;
        }
        intent.putExtra("EXTRA_DATA", data);
        intent.putExtra("EXTRA_IS_NEED_SHOW_SHARE_ICON", config.isNeedShareButton);
        // The top menu is shown unless the config asks to hide the action bar.
        intent.putExtra("tag_key_should_show_top_menu", !config.isHideActionBar);
        startActivity(intent);
    }
}
