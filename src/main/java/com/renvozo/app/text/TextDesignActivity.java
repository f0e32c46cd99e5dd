/*
 * Full-screen host for TextDesignFragment, which does the text design work. The static launchers
 * build an argument Bundle through TextDesignFragment helpers and pass it under
 * EXTRA_TEXT_DESIGN_ARGUMENTS. onCreate copies that Bundle into a new fragment, or reuses the
 * fragment already registered under the text_design tag after recreation. Immersive mode is set in
 * onCreate and applied again whenever the system bars change or the window regains focus. Back
 * presses go to the fragment first, and static helpers read default texture paths from
 * preferences.
 */
package com.renvozo.app.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import com.renvozo.analyticswrapper.PageStatisticsObserver;
import com.renvozo.analyticswrapper.PageTracker;
import com.renvozo.app.meitucamera.R;
import com.renvozo.bean.textpic.TextPicData;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.meitupic.routingannotation.ExportedMethod;

import java.util.Random;

import app.async.BackgroundExecutor;
import json.JsonUtils;
import notch.NotchUtil;
import app.prefs.PreferenceUtils;
import app.material.feedback.TipBar;
import app.window.WindowInsetsUtils;

/**
 * 文字动画相关的页面
 */
public class TextDesignActivity extends PermissionCompatActivity implements CentralController {
    public static final int DEFAULT_CODE = 0;

    private TipBar statePrompt;
    private TextDesignFragment designFragment;

    /**
     * Ignores the new visibility value and hides the bars again, so they cannot stay shown after
     * the user swipes them in.
     */
    private void onSystemUiChanged(View decorView, int visibility) {
        hideSystemUi(decorView);
    }

    private void hideSystemUi(View decorView) {
        if (decorView != null) {
            // IMMERSIVE_STICKY lets a swipe show the bars only briefly; together with the
            // visibility listener and onWindowFocusChanged, this keeps the screen full.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @ExportedMethod
    public static void startTextDesignActivityForPicReedit(Activity activity, TextPicData textPicData,
                                                           int requestCode, int textPicSource) {
        // Only this launcher starts the activity for a result, so the re-edit caller gets
        // onActivityResult with its requestCode; the two same-effect launchers use plain
        // startActivity.
        Intent intent = new Intent(activity, TextDesignActivity.class);
        Bundle arguments = TextDesignFragment.getTextPictureEditBundle(textPicData, textPicSource);
        intent.putExtra("EXTRA_TEXT_DESIGN_ARGUMENTS", arguments);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 图片同款
     *
     * @param activity     Activity
     */
    @ExportedMethod
    public static void startTextDesignActivityForPicSameEffect(Activity activity, String schemeLink, String clientParams) {
        Intent intent = new Intent(activity, TextDesignActivity.class);
        // The two same-effect launchers differ only in the boolean passed to
        // getVideoSameEffectBundle: false here, true for the video variant.
        Bundle arguments = TextDesignFragment.getVideoSameEffectBundle(false, schemeLink, clientParams);
        intent.putExtra("EXTRA_TEXT_DESIGN_ARGUMENTS", arguments);
        activity.startActivity(intent);
    }

    /**
     * 视频同款
     *
     * @param activity     Activity
     */
    @ExportedMethod
    public static void startTextDesignActivityForVideoSameEffect(Activity activity, String schemeLink, String clientParams) {
        Intent intent = new Intent(activity, TextDesignActivity.class);
        Bundle arguments = TextDesignFragment.getVideoSameEffectBundle(true, schemeLink, clientParams);
        intent.putExtra("EXTRA_TEXT_DESIGN_ARGUMENTS", arguments);
        activity.startActivity(intent);
    }

    /**
     * 加载默认的纹理图片
     *
     * @return 返回图片列表
     */
    public static String[] loadDefaultTextures() {
        // Reads a JSON string array from the COMMON_CONFIG preferences; Gson yields null when the
        // stored value is null or empty, and randomDefaultTexture checks for that.
        String confStr = PreferenceUtils.getStringNamed(BaseApplication.getApplication(),
                "COMMON_CONFIG", "KEY_DEFAULT_TEXTURE_IMAGE");
        return JsonUtils.getGson().fromJson(confStr, String[].class);
    }

    /**
     * 随机获取一个默认的纹理
     *
     * @return 路径
     */
    public static String randomDefaultTexture() {
        String[] defaultTextures = loadDefaultTextures();
        // A null or empty config returns an empty string instead of throwing. Otherwise
        // nextInt(length) picks an index in range, for example 0 to 2 for three textures.
        if (defaultTextures == null || defaultTextures.length == 0) return "";
        return defaultTextures[new Random().nextInt(defaultTextures.length)];
    }

    public void showStatePrompt(String message) {
        // The TipBar is built on first use and reused for later messages.
        if (statePrompt == null) {
            statePrompt = new TipBar<>(this, R.id.meitu_text_design_state_prompt, false);
        }
        statePrompt.showText(message);
    }

    public void setupImmersiveMode() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        View decorView = getWindow().getDecorView();
        hideSystemUi(decorView);
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> onSystemUiChanged(decorView, visibility));
    }

    /**
     * The UI delay, enable and runOnUi hooks of CentralController do nothing in this activity;
     * only getUiHandler returns a value, the main-thread handler.
     */
    @Override
    public void setUiDelay(long millis) {

    }

    @Override
    public void setUiEnabled(boolean enabled) {

    }

    @Override
    public void runOnUi(Runnable action) {

    }

    @Override
    public Handler getUiHandler() {
        return BackgroundExecutor.getMainThread().getHandler();
    }

    @Override
    public void onBackPressed() {
        //回退处理
        if (designFragment == null || !designFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_text_design_activity);
        setupImmersiveMode();
        PageStatisticsObserver.observe(getLifecycle(), "mtsq_script_page", this::asActivity);
        if (NotchUtil.hasNotch()) {
            // On notched screens the prompt bar is pushed below the status bar, because
            // translucent status lets content draw underneath it.
            WindowInsetsUtils.setTopMarginToStatusBar(findViewById(R.id.meitu_text_design_state_prompt));
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking up by tag first avoids adding a second fragment when the activity is recreated
        // and the fragment manager restores the old one.
        designFragment = (TextDesignFragment) fragmentManager.findFragmentByTag("text_design");
        if (designFragment == null) {
            designFragment = new TextDesignFragment();
            // A new Bundle receives the launcher's arguments through putAll, so the fragment's
            // arguments are a separate Bundle from the intent extra.
            Bundle arguments = new Bundle();
            arguments.putAll(getIntent().getBundleExtra("EXTRA_TEXT_DESIGN_ARGUMENTS"));
            designFragment.setArguments(arguments);
            fragmentManager.beginTransaction().add(R.id.meitu_text_design_fragment_container, designFragment, "text_design")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PageTracker.getInstance().setOutSegments("script", "0");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can return with the bars visible, for example after a dialog closes, so they are
        // hidden again.
        if (hasFocus) {
            hideSystemUi(getWindow().getDecorView());
        }
    }

    private Activity asActivity() {
        return this;
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }
}
