/*
 * On first creation it adds MelteNorWebFragment under its TAG, and after recreation it looks up
 * that same fragment by tag. initView reads intent extras to show or hide the toolbar, title,
 * share icon and toolbar shadow. Back presses and activity results go to the fragment first.
 * onOpenWebViewActivity turns a local path or an online URL into extras and launches with request
 * code 237.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.webview.mtscript.OpenWebViewConfig;

import notch.ActivityCallbacks;

/**
 * Hosts MelteNorWebFragment and opens nested pages as new instances of itself.
 */
public class ActivityIntroMelteNor extends AbsWebviewH5Activity implements View
        .OnClickListener, ActivityCallbacks {

    private MelteNorWebFragment webViewFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_h5);

        // Adding only when there is no saved state avoids a second fragment, because the fragment
        // manager restores the first one itself.
        if (savedInstanceState == null) {
            webViewFragment = MelteNorWebFragment.newInstance(true);
            final String tag = MelteNorWebFragment.TAG;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_frame, webViewFragment, tag);
            ft.commit();
        } else {
            final String tag = MelteNorWebFragment.TAG;
            webViewFragment = (MelteNorWebFragment) getSupportFragmentManager()
                    .findFragmentByTag(tag);
        }

        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        // The toolbar shows unless the extra is explicitly false.
        boolean isShow = intent.getBooleanExtra("tag_key_should_show_top_menu", true);
        if (isShow) {
            findViewById(R.id.rl_webview_top).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_back).setOnClickListener(this);
            // 0 means no title resource was given, so the title view keeps its default visibility.
            int titleContentRes = intent.getIntExtra("tag_key_title_content", 0);
            if (titleContentRes != 0) {
                TextView textView = (TextView) findViewById(R.id.tv_toolbar_title);
                textView.setText(titleContentRes);
                textView.setVisibility(View.VISIBLE);
            }

            ImageView imageViewRightNavi = (ImageView) findViewById(R.id.btn_toolbar_right_navi);
            if (getIntent().getBooleanExtra("EXTRA_IS_NEED_SHOW_SHARE_ICON", false)) {
                imageViewRightNavi.setImageResource(R.drawable.uxkit_widget_toolbar_btn_share_dark_selector);
                imageViewRightNavi.setVisibility(View.VISIBLE);
                imageViewRightNavi.setOnClickListener(this);
            } else {
                imageViewRightNavi.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.rl_webview_top).setVisibility(View.GONE);
        }
        // Checked whether or not the toolbar is shown.
        boolean isCancelShadow = intent.getBooleanExtra("tag_key_cancel_shadow_for_toolbar", false);
        if (isCancelShadow) {
            findViewById(R.id.rl_webview_top).setElevation(0f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on, including request code 237 from pages this activity opened.
        if (webViewFragment != null) {
            webViewFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onOpenWebViewActivity(Context context, boolean isLocal, String url, String data, OpenWebViewConfig openWebViewConfig) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(BaseApplication.getApplication(), ActivityIntroMelteNor.class);
        if (isLocal) {
            if (url.startsWith("/")) {
                url = url.substring(1);
            }
            int pos = url.indexOf("/");
            if (pos < 0) {
                return;
            }
            String modular = url.substring(0, pos);
            int end = url.indexOf("?");
            String htmlFile = null;
            if (pos < url.length()) {
                // If "?" comes before the first slash, the whole remainder after the slash becomes
                // htmlFile.
                htmlFile = end >= 0 && (pos + 1) <= end ? url.substring(pos + 1, end) : url.substring
                        (pos + 1);
            }

            // For example, "x/" gives an empty htmlFile, and a path with no slash has already
            // returned, so neither opens a page.
            if (TextUtils.isEmpty(modular) || TextUtils.isEmpty(htmlFile)) {
                return;
            }

            intent.putExtra("EXTRA_LOCAL_MODULAR", modular);
            intent.putExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH", htmlFile);
        } else {
            intent.putExtra("EXTRA_ONLINE_HTML_FILE", url);
        }

        // openWebViewConfig is read without a null check, so callers must supply it.
        intent.putExtra("tag_key_should_show_top_menu", !openWebViewConfig.isHideActionBar);
        intent.putExtra("EXTRA_DATA", data);
        startActivityForResult(intent, 237);
    }

    @Override
    public void onBackPressed() {
        // If the fragment reports it handled the press, the activity stays open.
        if (webViewFragment.handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            onBackPressed();
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

}
