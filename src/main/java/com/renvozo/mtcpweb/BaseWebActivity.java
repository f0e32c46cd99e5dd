/*
 * Activity base class that forwards each lifecycle callback it overrides, plus onActivityResult,
 * to the matching SDKCaller hook, always after the framework's super call. onCreate also
 * initializes T with the application context. Subclasses call initStatusBarStyle after
 * super.onCreate to pick one of three looks: full screen with the action bar hidden, a white
 * status bar with dark icons on API 23 and up, or a transparent bar over a drawn-under layout with
 * an added colored view below API 23. getStatusBarHeight supplies that view's height.
 */
package com.renvozo.mtcpweb;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.mtcpweb.manager.SDKCaller;
import com.renvozo.mtcpweb.util.T;

/**
 * BaseWebActivity - 带web的基类，只负责与web相关功能的基础实现，没有业务相关逻辑
 */
@SuppressLint("Registered")
public class BaseWebActivity extends FragmentActivity {

    /**
     * 调用此方法初始化状态栏样式
     */
    protected void initStatusBarStyle() {
        // Shortcut to the non-full-screen styles; which of the two applies depends only on the API
        // level.
        initStatusBarStyle(false);
    }

    /**
     * 添加模拟的状态栏背景
     */
    private void addDefaultStatusBarBackground() {
        // Used only on the pre-API-23 path, where the layout draws under the status bar. This
        // full-width view, as tall as the status bar, is appended to the decor view to paint
        // web_status_bar_bg behind the transparent bar.
        View view = new View(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight());
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(getResources().getColor(R.color.web_status_bar_bg));
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        rootView.addView(view);
    }

    /**
     * 状态栏高度
     *
     * @return 状态栏高度（像素）
     */
    protected int getStatusBarHeight() {
        int result = 0;

        // getIdentifier returns 0 when the platform has no such resource, so the guard below skips
        // the size lookup in that case.
        @SuppressLint("InternalInsetResource") int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }

        // The reflection fallback runs only if the first lookup gave no positive size; any
        // exception is printed and leaves result at 0.
        if (result <= 0) {
            try {
                Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimenInstance = dimenClass.newInstance();
                int statusBarHeightId = Integer.parseInt(dimenClass.getField("status_bar_height")
                        .get(dimenInstance).toString());
                result = getResources().getDimensionPixelSize(statusBarHeightId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Last resort is the library's own dimension, so a resource value is returned even when
        // both platform lookups fail.
        if (result <= 0) {
            result = getResources().getDimensionPixelSize(R.dimen.web_status_bar_height);
        }

        return result;
    }

    /**
     * 调用此方法初始化状态栏样式
     *
     * @param fullScreen 是否全屏显示
     */
    protected void initStatusBarStyle(boolean fullScreen) {
        if (fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ActionBar actionBar = getActionBar();
            if (getActionBar() != null) {
                actionBar.hide();
            }
        } else {
            // M is API 23, the first level with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; LAYOUT_FULLSCREEN
            // still lets content extend under the white bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //设置状态栏图标、文字为深色
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                getWindow().setStatusBarColor(Color.WHITE);
            } else {
                // Dark status bar icons are not available here, so the bar is made transparent and
                // the view from addDefaultStatusBarBackground supplies its color.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                addDefaultStatusBarBackground();
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SDKCaller.callActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SDK hooks run after super.onCreate, so the activity is already created when they receive
        // it.
        SDKCaller.callActivityCreate(this, savedInstanceState);

        T.init(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SDKCaller.callActivityDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        SDKCaller.callActivityNewIntent(this, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SDKCaller.callActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SDKCaller.callActivityResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        SDKCaller.callActivitySaveInstanceState(this, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        SDKCaller.callActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        SDKCaller.callActivityStop(this);
    }
}
