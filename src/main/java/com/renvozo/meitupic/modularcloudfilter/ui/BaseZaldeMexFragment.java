/*
 * Hosts a single web view for the H5 pages built on it, so the fragments that extend it only set
 * up page content and commands. onAttach takes the script listener from the host context, or else
 * from the parent fragment. onCreateView then builds the web view and the parameter parser around
 * it, adds the view to the layout, and only then calls the subclass's initContent, so both fields
 * are ready there. The lifecycle overrides pass pause, resume and destroy on to the web view. The
 * helper methods reach the host activity only while it is still alive.
 */
package com.renvozo.meitupic.modularcloudfilter.ui;

import com.renvozo.util.ActivityUtils;
import androidx.fragment.app.FragmentActivity;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.framework.web.MTCommonWebView;
import com.renvozo.meitupic.modularcloudfilter.R;
import com.renvozo.webview.utils.Utils;

import java.util.Locale;

import app.webview.WebViewParamParser;
import app.webview2.PageScriptListener;

import cloud.evvelor.ZaldeMexPaths;

@SuppressLint("AbstractClassName")
public abstract class BaseZaldeMexFragment extends Fragment
{

    /**
     * Static, so one timestamp is shared by every instance of every subclass; isRapidClick reads
     * and writes it under the class lock.
     */
    private static long lastClickTime;
    /**
     * Assigned in onCreateView and set back to null in onDestroy, which is why the pause and
     * resume overrides check it for null.
     */
    protected MTCommonWebView webView;
    /**
     * Set in onAttach, which fails the attach if neither the context nor the parent fragment
     * implements the interface.
     */
    protected PageScriptListener scriptExpandListener;
    protected WebViewParamParser webViewHelper;

    //创建WebView
    private MTCommonWebView createWebView()
    {
        // Runs from onCreateView, when the fragment is attached, so getActivity supplies the
        // context.
        return new MTCommonWebView(getActivity(), null);
    }

    //判断是否是快速点击
    protected static synchronized boolean isRapidClick()
    {
        // The timestamp is updated whether or not the click counts as rapid. With a last click at
        // 1000 ms and a call at 1400 ms, 400 < 500 gives true, and the stored time moves to 1400.
        // The first call compares against 0, so it returns false.
        boolean rapidClick = System.currentTimeMillis() - lastClickTime < 500;
        lastClickTime = System.currentTimeMillis();
        return rapidClick;
    }

    //子类实现初始化
    protected abstract void initContent(View rootView, Bundle savedInstanceState);

    //UI线程执行
    protected void runOnUiThread(Runnable inRunnable)
    {
        // getH5Activity returns null when the activity is missing, finishing, destroyed or not an
        // AbsWebviewH5Activity, and the runnable is then dropped without running.
        Activity h5Activity = getH5Activity();
        if (null == h5Activity)
        {
            return;
        }
        h5Activity.runOnUiThread(inRunnable);
    }

    @Override
    public void onAttach(Context inContext)
    {
        super.onAttach(inContext);
        // The context is checked first, so a host activity that implements the listener takes
        // precedence over the parent fragment.
        if (inContext instanceof PageScriptListener)
        {
            scriptExpandListener = (PageScriptListener) inContext;
        } else
        {
            Fragment inFragment = getParentFragment();
            if (null != inFragment && inFragment instanceof PageScriptListener)
            {
                scriptExpandListener = (PageScriptListener) inFragment;
            } else
            {
                throw new ClassCastException(inContext.toString()
                        + " must implement OnMTCommandScriptExpandListener");
            }
        }
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inInflater, @Nullable ViewGroup inRootViewGroup, @Nullable Bundle savedInstanceState)
    {
        View contentView = inInflater.inflate(R.layout.meitu_cloud_evvelor__fragment_cloud_evvelor, inRootViewGroup, false);
        FrameLayout flayoutWebView = (FrameLayout) contentView.findViewById(R.id.rl_webview_frame);
        // Captures the application's current locale before the web view is built, so the block
        // below can write that same locale back.
        Locale webLocale = BaseApplication.getApplication().getResources().getConfiguration().locale;
        webView = createWebView();
        //仅首次执行：重新应用当前语言，并在UA中追加应用标识
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !ZaldeMexPaths.ready)
        {
            ZaldeMexPaths.ready = true;
            Configuration configuration = BaseApplication.getApplication().getResources().getConfiguration();
            configuration.locale = webLocale;
            DisplayMetrics displayMetrics = BaseApplication.getApplication().getResources().getDisplayMetrics();
            BaseApplication.getApplication().getResources().updateConfiguration(configuration, displayMetrics);

            // The tag is appended after a single space to the web view's existing user-agent
            // string.
            String newUA = webView.getSettings().getUserAgentString() + " " + Utils.getMeituUATag(getContext(), webView.getWebLanguage());
            webView.getSettings().setUserAgentString(newUA);
        }
        webViewHelper = new WebViewParamParser(webView);
        // Index 0 places the web view below any other children already in the frame.
        flayoutWebView.addView(webView, 0);
        // Runs last, so subclasses see webView and webViewHelper already set.
        initContent(contentView, savedInstanceState);

        return contentView;
    }

    @Override
    public void onDestroy()
    {
        if (webView != null)
        {
            // The view is detached from its parent before removeAllViews and destroy are called on
            // it.
            ViewParent viewParent = webView.getParent();
            if (viewParent != null && viewParent instanceof ViewGroup)
                ((ViewGroup) webView.getParent()).removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (null != webView)
        {
            webView.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (null != webView)
        {
            webView.onResume();
        }
    }

    protected AbsWebviewH5Activity getH5Activity()
    {
        Activity activity = getActivity();
        if (null == activity) {
            return null;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        if (activity instanceof AbsWebviewH5Activity) {
            return (AbsWebviewH5Activity) activity;
        }
        return null;
    }

    //返回首页,直接构造隐式 Intent
    protected void goHome()
    {
        // setPackage limits this implicit intent to the app's own package. SINGLE_TOP with
        // CLEAR_TOP reuses an existing matching activity and clears any activities above it.
        Intent intent = new Intent();
        intent.setAction("com.renvozo.intent.action.GO_HOME");
        intent.setPackage(BaseApplication.getApplication().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 网页可后退则后退，否则关闭页面
     */
    public void goBack()
    {
        // webView is used without a null check, so callers must invoke this between onCreateView
        // and onDestroy.
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (null != getActivity())
        {
            getActivity().finish();
        }
    }

    /** The host activity while this fragment is added and the activity is neither finishing nor destroyed; else null. */
    public FragmentActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        return isAdded() && ActivityUtils.isActivityValid(activity) ? activity : null;
    }
}
