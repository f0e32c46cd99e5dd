/*
 * Shows several web pages as tabs in a ViewPager with a tab indicator. The tab list comes from the
 * "param" extra, a percent-encoded JSON array of {title, url} objects that is decoded and turned
 * into String[]{title, url} pairs for WebViewPagerAdapter. The back button and system back both go
 * to the current tab's fragment first, and permission results are passed to whichever
 * ApplyForPermissionCommand last registered through setCommand.
 */
package com.renvozo.mtcpweb;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.mtcpweb.jsbridge.command.ApplyForPermissionCommand;
import com.renvozo.mtcpweb.util.WebURLUtils;
import com.renvozo.mtcpweb.view.viewpager.adapter.WebViewPagerAdapter;
import com.renvozo.mtcpweb.view.viewpager.indicator.NewTabPageIndicator;
import com.renvozo.webview.utils.UnProguard;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * MultiWebActivity - H5优选页面 ViewPager 实现
 */
public class MultiWebActivity extends BaseWebActivity implements ViewPager.OnPageChangeListener {

    /**
     * Same key value as WebConfig.Online.ARG_PARAM, which WebLauncher.openMultiWebActivity uses to
     * put the extra.
     */
    public static final String EXTRA_PARAM = "param";
    private ViewPager mViewPager;
    private NewTabPageIndicator mIndicator;
    private WebViewPagerAdapter mPagerAdapter;
    /**
     * Each entry is {title, url}; it stays null when the extra is missing or empty, since initData
     * then never assigns it.
     */
    private List<String[]> mTabList;
    /**
     * Starts at 0 (the first tab) and changes only in onPageSelected.
     */
    private int mCurPagePosition;
    private ApplyForPermissionCommand applyForPermissionCommand;

    private void initViewPager() {
        mPagerAdapter = new WebViewPagerAdapter(this, getSupportFragmentManager(), mTabList);
        mViewPager.setAdapter(mPagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so switching between
        // nearby tabs does not destroy their fragments' views.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(this);
        mIndicator.setViewPager(mViewPager);
    }

    private List<String[]> parseParam(String param) {
        List<String[]> result = new ArrayList<>();
        try {
            // The anonymous TypeToken subclass captures the generic List<TabBean> type for Gson.
            // Malformed JSON is caught and gives an empty list. For example
            // [{"title":"a","url":"u"}] yields one entry {"a", "u"}.
            List<TabBean> tabBeans = new Gson().fromJson(param, new TypeToken<List<TabBean>>() {
            }.getType());
            if (tabBeans != null) {
                for (TabBean tabBean : tabBeans) {
                    result.add(new String[]{tabBean.title, tabBean.url});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void initData() {
        Intent intent = getIntent();
        String param = intent.getStringExtra(EXTRA_PARAM);
        if (!TextUtils.isEmpty(param)) {
            try {
                // The trimmed text goes through WebURLUtils.convertPercent before URL-decoding as
                // UTF-8; UTF-8 is always supported, so the checked exception is not expected in
                // practice.
                param = WebURLUtils.convertPercent(param.trim());
                param = URLDecoder.decode(param, "utf-8");
                mTabList = parseParam(param);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public void initView() {
        mViewPager = findViewById(R.id.viewpager);
        mIndicator = findViewById(R.id.pagerindicator);

        // Routed through onBackPressed so the on-screen back button gets the same tab-aware
        // handling as the system back key.
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        initViewPager();
    }

    @Override
    public void onBackPressed() {
        // If the current tab has a fragment and checkBackClick returns false, that fragment's
        // onBack runs; if it returns true, nothing more happens here. The activity finishes only
        // when the adapter has no fragment at that position. The cast assumes every page is a
        // WebTabFragment.
        if (mPagerAdapter.getItem(mCurPagePosition) != null) {
            WebTabFragment tabFragment = (WebTabFragment) mPagerAdapter.getItem(mCurPagePosition);
            if (!tabFragment.checkBackClick()) {
                tabFragment.onBack();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Status bar style is set before the layout is inflated, and initData must run before
        // initView because initViewPager hands mTabList to the adapter.
        super.onCreate(savedInstanceState);
        initStatusBarStyle();
        setContentView(R.layout.web_activity_multi_web);

        initData();
        initView();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the index that onBackPressed uses to find the visible tab.
        mCurPagePosition = position;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The command sees the result before the framework's handling; with no command registered,
        // only super runs.
        if (applyForPermissionCommand != null) {
            applyForPermissionCommand.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Holds one command at a time; a later call replaces the earlier one.
     */
    public void setCommand(ApplyForPermissionCommand command) {
        this.applyForPermissionCommand = command;
    }

    /**
     * Gson fills title and url by field name, so these names must match the JSON keys.
     */
    static class TabBean implements UnProguard {
        public String title;
        public String url;
    }
}
