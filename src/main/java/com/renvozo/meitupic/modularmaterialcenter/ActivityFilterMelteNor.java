/*
 * Shows a filter material screen: it reads an enter type from the launching intent, builds one
 * category tab backed by FilterMaterialFragment, then fetches a module catalog asynchronously and
 * hands it to that fragment. onCreate must run initViews before initData, because initData shows
 * the waiting dialog and the fetch callbacks use categoryFragment, and both are created in
 * initViews. The fetch callbacks do their UI work through securelyRunOnUiThread. On success they
 * set dataLoaded and fill the fragment; on failure they fill it with null and show an error.
 * Cancelling the waiting dialog clears the download state for subModuleId.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;

import java.util.ArrayList;
import java.util.List;

import app.material.MaterialDataControl;
import utils.NetworkUtils;
import notch.ActivityCallbacks;
import toast.ToastUtil;

public class ActivityFilterMelteNor extends AbsWebviewH5Activity implements View.OnClickListener, ActivityCallbacks {

    /**
     * Read from the intent in initViews; 0 gives the effect title, any other value the more-filter
     * title, and 1 also switches the fetch type from 2 to 8.
     */
    private int enterFromType = 0;

    /**
     * Parallel lists for the pager adapter, where tabTitles.get(i) labels fragments.get(i);
     * initViews adds exactly one entry to each.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> tabTitles = new ArrayList<>();

    private MaterialTabAdapter pagerAdapter;

    private FilterMaterialFragment categoryFragment;

    private Long subModuleId;

    private WaitingDialog waitingDialog8;

    /**
     * Set once a fetch succeeds; while true, showLoadError shows nothing.
     */
    private boolean dataLoaded = false;

    /**
     * Shows the waiting dialog and starts the fetch; waitingDialog8 and categoryFragment must
     * already exist, so initViews has to run first.
     */
    private void initData() {
        waitingDialog8.show();
        ModuleCatalog moduleCatalog;
        int type;
        // enter type 1 fetches the advanced filters
        if (enterFromType != 1) {
            moduleCatalog = new ModuleCatalog();
            type = 2;
        } else {
            moduleCatalog = new ModuleCatalog();
            type = 8;
        }
        // The callbacks pass this instance, not the one given to onSuccess, on to onDataLoaded.
        final ModuleCatalog catalogRef = moduleCatalog;

        MaterialDataControl.asyncFetch(moduleCatalog, type, subModuleId, new MaterialDataControl.FetchDataListener() {
            @Override
            public void onProcessing(boolean isPreFetch) {
                // Only non-prefetch processing closes the dialog.
                if (!isPreFetch) {
                    securelyRunOnUiThread(() -> dismissDialog());
                }
            }

            @Override
            public void onSuccess(ModuleCatalog moduleCatalog) {
                // Calls setSubModuleNew with false for the filter sub-module before updating the
                // UI.
                MaterialDataControl.setSubModuleNew(subModuleId, false);
                securelyRunOnUiThread(() -> onDataLoaded(catalogRef));
            }

            @Override
            public void onPreFetched(ModuleCatalog moduleCatalog) {
            }

            @Override
            public void onFailure(int loadState) {
                securelyRunOnUiThread(() -> onLoadSuccess(loadState));
            }

            private void dismissDialog() {
                if (waitingDialog8.isShowing()) {
                    waitingDialog8.dismiss();
                }
            }

            private void onDataLoaded(ModuleCatalog moduleCatalog) {
                dataLoaded = true;

                refreshTabs();
                categoryFragment.showCategories(moduleCatalog);

                if (waitingDialog8.isShowing()) {
                    waitingDialog8.dismiss();
                }
            }

            // Runs on the failure path: tabs are still set and the fragment gets null, so the page
            // shows an empty list plus an error.
            private void onLoadSuccess(int loadState) {
                refreshTabs();
                categoryFragment.showCategories(null);

                showLoadError(loadState);
                if (waitingDialog8.isShowing()) {
                    waitingDialog8.dismiss();
                }
            }
        });
    }

    private void initViews(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        enterFromType = intent.getIntExtra("key_enter_from_value_for_show_type", 0);
        findViewById(R.id.Material_Top).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);

        TextView titleTextView = (TextView) findViewById(R.id.tv_toolbar_title);

        pagerAdapter = new MaterialTabAdapter(this, getSupportFragmentManager());

        if (enterFromType == 0) {
            titleTextView.setText(getString(R.string.mainmenu_effect));
            // On recreation it first asks the adapter for the fragment at position 0, and creates
            // a new one only if that yields null.
            if (savedInstanceState != null) {
                categoryFragment = (FilterMaterialFragment) pagerAdapter.instantiateItem(0);
            }
            if (categoryFragment == null) {
                categoryFragment = FilterMaterialFragment.newInstance(enterFromType);
            }
            fragments.add(categoryFragment);
            tabTitles.add(getString(R.string.meitu_material_center__filter_material_tab_category));
        } else {
            titleTextView.setText(getString(R.string.more_filter));
            if (categoryFragment == null) {
                categoryFragment = FilterMaterialFragment.newInstance(enterFromType);
            }
            fragments.add(categoryFragment);
            tabTitles.add(getString(R.string.meitu_material_center__filter_material_tab_category));
        }

        // Touching outside does not close the dialog, but it stays cancelable, and a cancel clears
        // the sub-module's download state.
        waitingDialog8 = new WaitingDialog(this);
        waitingDialog8.setCanceledOnTouchOutside(false);
        waitingDialog8.setCancelable(true);
        waitingDialog8.setOnCancelListener(this::onWaitingDialogCancel);
        waitingDialog8.setOnKeyListener(this::onWaitingDialogKey);
    }

    private void onWaitingDialogCancel(DialogInterface dialog) {
        MaterialDataControl.clearDownloadState(subModuleId);
    }

    /**
     * When back is pressed while the dialog shows, it cancels the dialog and closes the activity;
     * returning false leaves the key event unconsumed.
     */
    private boolean onWaitingDialogKey(@SuppressWarnings("UnusedParameters") DialogInterface dialog, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (waitingDialog8.isShowing())) {
            try {
                waitingDialog8.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            finish();
        }
        return false;
    }

    private void showLoadError(final int loadState) {
        if (dataLoaded) {
            return;
        }

        // A loadState of 1 shows the network error tip, 2 shows the unknown-error toast, and any
        // other value shows nothing.
        switch (loadState) {
            case 1:
                NetworkUtils.showErrorTip(this, -2);
                break;
            case 2:
                ToastUtil.showResToast(R.string.meitu_material_center__unknown_error);
                break;
            default:
                break;
        }
    }

    /**
     * With the single tab built in initViews, neither branch runs; with two or more tabs it
     * selects index 1 and removes the toolbar elevation.
     */
    private void refreshTabs() {
        pagerAdapter.setData(tabTitles, fragments);
        if (fragments != null && fragments.size() > 1) {
            pagerAdapter.setCurrentItem(1);
        }
        if (fragments.size() >= 2) {
            hideTopShadow();
        }
    }

    private void hideTopShadow() {
        findViewById(R.id.Material_Top).setElevation(0f);
    }


    /**
     * Always opens the type 0 variant, which has the effect title and fetch type 2.
     */
    public static void start(Context context) {
        final Intent intent = new Intent(context, ActivityFilterMelteNor.class);
        intent.putExtra("key_enter_from_value_for_show_type", 0);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_material_center__activity_material_category);
        // The id must be set before initViews and initData, since the fetch and the dialog's
        // cancel handler both read it.
        subModuleId = SubModule.FILTER.getSubModuleId();
        initViews(savedInstanceState);
        initData();
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }
}
