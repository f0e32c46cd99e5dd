/*
 * Base activity that sets up the status bar when it is created, by default without going full
 * screen. On Android 6.0 and later, the content is laid out under a white status bar with dark
 * icons. Below that, a placeholder view of the status bar's height is added to the decor view to
 * stand behind a transparent bar. The height comes from a chain of fallbacks.
 */
package com.renvozo.downloadui;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

public class StatusBarActivity extends FragmentActivity {

    private void addStatusBarPlaceholder() {
        View bar = new View(this);
        // Sized to the status bar height so it covers the area the content is laid out under.
        bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight()));
        bar.setBackgroundColor(getResources().getColor(R.color.dlui_bg_status_bar));//Default color when the build is below Android 6.0
        ViewGroup mContentView = (ViewGroup) getWindow().getDecorView();
        mContentView.addView(bar);
    }

    protected void initStatusBar() {
        setFullScreen(false);
    }

    protected void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ActionBar actionBar = getActionBar();
            // Hidden only when the activity has an action bar.
            if (getActionBar() != null) {
                actionBar.hide();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(Color.WHITE);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                addStatusBarPlaceholder();
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    protected int getStatusBarHeight() {
        int result = 0;
        // Tries the system dimen by name first; a resource id of 0 means it was not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        if (result <= 0) {
            try {
                // The second attempt reads the system dimen's resource id by reflection; any
                // failure is printed and leaves the result at 0.
                Class<?> clazz = Class.forName("com.android.internal.R$dimen");
                Object object = clazz.newInstance();
                int height = Integer.parseInt(clazz.getField("status_bar_height")
                        .get(object).toString());
                result = getResources().getDimensionPixelSize(height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (result <= 0) {
            // The last fallback is the app's own dimen, used when both system lookups gave 0 or
            // less.
            result = getResources().getDimensionPixelSize(R.dimen.dlui_status_bar_height);
        }
        return result;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar();
    }
}
