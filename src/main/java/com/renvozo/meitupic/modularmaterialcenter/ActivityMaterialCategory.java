/*
 * Screen that loads the material catalog in the background and hands it to a list fragment, and
 * can jump straight to a sub-module named in the launching intent. onCreate reads the redirect id,
 * builds the views, the CategoryController and its single tip presenter, then calls initData,
 * which shows a waiting dialog until the async fetch answers. On success the catalog names are
 * localized, passed to the fragment and, when entries exist, openTargetModule launches the
 * redirect screen once; only after that is the fragment attached. Returning from a launched screen
 * refreshes the fragment and may show an update tip. isRedirectShown is shared by the redirect,
 * tip and save-state code.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.async.BackgroundExecutor;
import app.bridge.ModuleBridge;
import app.material.MaterialDataControl;
import app.prefs.PreferenceUtils;
import app.router.model.RedirectInfo;
import app.system.android.ResourceUtils;
import clickutil.RapidActionGuard;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.MainThreadSecureUtil;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.HomeCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.Module;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.modularmaterialcenter.manager.ActivityMaterialManager;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.SharedElementUtils;
import notch.ActivityCallbacks;
import toast.ToastUtil;
import utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityMaterialCategory extends AbsWebviewH5Activity implements View.OnClickListener, MaterialCategoryFragment.OnLayoutReadyListener, ActivityCallbacks {

    /**
     * Reused from the fragment manager by its tag after recreation, else created fresh in
     * onCreate.
     */
    private MaterialCategoryFragment moduleListFragment;
    /**
     * Set whenever a redirect screen is started and saved in onSaveInstanceState, so the redirect
     * fires at most once even across activity recreation; while true, the tip is deferred to
     * onActivityResult.
     */
    private boolean isRedirectShown = false;

    /**
     * Taken from the "REDIRECT_SUB_MODULE" extra; defaults to SubModule.NON_EXIST's id, which
     * disables redirecting. It may hold a sub-module id or a category id.
     */
    private long redirectSubModuleId;
    private CategoryController controller;
    private HomeCatalog categoryData;
    private View unnetworkView;
    private boolean configEnabled = AppConfig.isGoogleChannel();
    /**
     * Turns true on the first successful fetch; showLoadError checks it so a later failure cannot
     * cover loaded content.
     */
    private boolean isDataLoaded = false;

    /**
     * Shows the waiting dialog, then requests the home catalog asynchronously with arguments 1 and
     * 0L. Both result callbacks hop to the UI thread before touching views or fields.
     */
    private void initData() {
        controller.setLoading(true);
        MaterialDataControl.asyncFetch(new HomeCatalog(), 1, 0L, new MaterialDataControl.FetchDataListener() {
            @Override
            public void onProcessing(boolean isLoadMore) {
            }

            @Override
            public void onPreFetched(ModuleCatalog dataNotFormatted) {
            }

            @Override
            public void onSuccess(final ModuleCatalog dataFormatted) {
                // The fetch answers off the UI thread, so all fragment, dialog and field changes
                // run through securelyRunOnUiThread.
                ActivityMaterialCategory.this.securelyRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isDataLoaded = true;
                        if (dataFormatted instanceof HomeCatalog) {
                            categoryData = (HomeCatalog) dataFormatted;
                        } else {
                            categoryData = null;
                        }

                        if (categoryData != null) {
                            // Each entry whose module id maps to a known Module gets its display
                            // name replaced by the local string resource; unknown ids keep their
                            // fetched name.
                            for (ModuleEntry moduleEntity : categoryData.getModuleEntities()) {
                                Module module = Module.getModuleByModuleId(moduleEntity.getModuleId());
                                if (module != null) {
                                    moduleEntity.setName(ResourceUtils.getString(module.getModuleNameResId()));
                                }
                            }
                            moduleListFragment.setHomeData(categoryData);
                        } else {
                            moduleListFragment.setHomeData(null);
                        }

                        // Redirecting only happens when the catalog has at least one entry; a null
                        // catalog or empty list skips it.
                        if (categoryData != null && categoryData.getModuleEntities() != null && categoryData.getModuleEntities().size() > 0) {
                            controller.openRedirectModule(true);
                        } else {
                            controller.openRedirectModule(false);
                        }
                        // Order matters: the redirect decision runs before showPendingTip, so if a
                        // redirect screen was started the tip is held back.
                        controller.setLoading(false);
                        controller.showPendingTip();
                        // The fragment is attached only after its data is set, so it first appears
                        // already filled.
                        showModuleList();
                    }
                });
            }

            @Override
            public void onFailure(final int errorCode) {
                ActivityMaterialCategory.this.securelyRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The error view is shown before the dialog is hidden.
                        showLoadError(errorCode);
                        controller.setLoading(false);
                    }
                });
            }
        });
    }

    private void initView() {
        View backButton = findViewById(R.id.btn_back);
        TextView toolbarTitle = findViewById(R.id.tv_toolbar_title);

        toolbarTitle.setText(R.string.material_center);
        backButton.setOnClickListener(new BackClickListener());
        ImageButton right_navi = findViewById(R.id.btn_toolbar_right_navi);
        right_navi.setVisibility(View.GONE);
        final ImageButton materialManage = findViewById(R.id.btn_toolbar_right_navi_2);
        materialManage.setVisibility(View.VISIBLE);
        final ImageButton memberCenter = findViewById(R.id.btn_toolbar_right_navi_1);
        memberCenter.setVisibility(View.VISIBLE);
        memberCenter.setOnClickListener(this);
        materialManage.setOnClickListener(this);
        unnetworkView = findViewById(R.id.unnetwork);
    }

    /**
     * Returns at once when a redirect was already shown or no redirect id was given. The id is
     * resolved in this order: the filter category id opens the filter center; a sub-module id
     * opens tab 0; a category id opens its owning sub-module on that category's tab; any other
     * value is passed on as a sub-module id with enter type 2.
     */
    private void openTargetModule() {
        if (isRedirectShown || (redirectSubModuleId == SubModule.NON_EXIST.getSubModuleId())) {
            return;
        }

        Long selectedModuleId;
        Integer selectedTabIndex = null;
        Integer enterFromType = null;
        SubModule moduleEntity;
        Intent intent;
        if (redirectSubModuleId == Category.FILTER.getCategoryId()) {
            intent = ModuleBridge.getMelteNorActivityIntent(this, Category.FILTER, true);
            isRedirectShown = true;
            startActivityForResult(intent, 128);
            return;
        } else {
            moduleEntity = SubModule.getSubModule(redirectSubModuleId);
            if (moduleEntity != null && !SubModule.NON_EXIST.equals(moduleEntity)) {
                selectedModuleId = moduleEntity.getSubModuleId();
                selectedTabIndex = 0;
                enterFromType = 0;
            } else {
                moduleEntity = SubModule.getSubModuleByCategoryId(redirectSubModuleId);
                if (moduleEntity != null && !SubModule.NON_EXIST.equals(moduleEntity)) {
                    selectedModuleId = moduleEntity.getSubModuleId();
                    // Finds the tab holding the category. Example: sub categories [A, B, C] and a
                    // redirect id equal to B's id stops the loop at index 1, so tab 1 is selected
                    // and enterFromType is 0. If no category matches, index ends at 3, the tab
                    // falls back to 0 and enterFromType stays null.
                    Category[] categories = moduleEntity.getSubCategoryTypes();
                    int index = 0;
                    for (Category category : categories) {
                        if (category.getCategoryId() == redirectSubModuleId) {
                            enterFromType = 0;
                            break;
                        }
                        index++;
                    }
                    if (index < moduleEntity.getSubCategoryTypes().length) {
                        selectedTabIndex = index;
                    } else {
                        selectedTabIndex = 0;
                    }
                } else {
                    selectedModuleId = redirectSubModuleId;
                    enterFromType = 2;
                }
            }
        }

        if (selectedModuleId != null) {
            loadSubModule(selectedModuleId);
        }
        // The filter sub-module opens the standalone filter center with request code 237 instead
        // of the generic materials screen; setSubModuleNew runs on a background thread so the
        // launch is not delayed.
        if (selectedModuleId != null && selectedModuleId == SubModule.FILTER.getSubModuleId()) {//滤镜模块跳转，直接跳到独立的滤镜中心
            final Long syncModuleId = selectedModuleId;
            isRedirectShown = true;
            startActivityForResult(ModuleBridge.getMelteNorActivityIntent(this, Category.FILTER, true), 237);
            BackgroundExecutor.execute(() -> fetchFilterModule(syncModuleId));
        } else {
            //通用跳转
            intent = new Intent(this, ActivityMaterialsView.class);

            // Only the poster puzzle sub-module asks the materials screen for scrollable tabs.
            if (selectedModuleId != null && selectedModuleId == SubModule.NEW_PUZZLE_POSTER.getSubModuleId()) {
                intent.putExtra("intent_extra_use_scrollable_tab", true);
            }

            intent.putExtra("key_enter_from_value_for_show_type", enterFromType);
            intent.putExtra("tabbarSelected", selectedTabIndex);
            intent.putExtra("intent_extra_sub_module_id", selectedModuleId);
            // The title extra is set only when a SubModule lookup returned non-null; otherwise the
            // materials screen gets no title.
            if (moduleEntity != null) {
                intent.putExtra("extra_title", getString(moduleEntity.getSubModuleNameId()));
            }

            isRedirectShown = true;
            startActivityForResult(intent, 128);
        }
    }

    /**
     * Static so the background task holds no reference to the activity; it calls setSubModuleNew
     * with false for the given id.
     */
    private static void fetchFilterModule(final Long moduleId) {
        MaterialDataControl.setSubModuleNew(moduleId, false);
    }

    /**
     * Runs on BackgroundExecutor after the filter center returns; calls setSubModuleNew with false
     * for the filter category's sub-module id, then marks the filter sub-module in the list
     * fragment.
     */
    private void reloadFilter() {
        MaterialDataControl.setSubModuleNew(Category.FILTER.getSubModuleId(), false);
        loadSubModule(SubModule.FILTER.getSubModuleId());
    }

    private void showModuleList() {
        // Uses the same tag onCreate looks up, so a recreated activity reuses the existing
        // fragment. commitAllowingStateLoss lets the commit go through when the fetch finishes
        // after the state has been saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.sucai_list, moduleListFragment, "fragment_tag_module_list");
        transaction.commitAllowingStateLoss();
    }


    /**
     * A tip source: showUpdateTip asks canShowTip and calls show on the first one that agrees.
     */
    private interface CategoryTip {
        boolean canShowTip();

        void show();
    }

    /**
     * Owns the waiting dialog and the ordered list of tip sources for the activity.
     */
    public class CategoryController<ActivityAsCentralController extends Activity & CentralController> extends AbsUIController {
        private boolean tipShown;
        private List<CategoryTip> tipCheckers = new ArrayList<CategoryTip>();
        private Dialog waitingDialog;

        public CategoryController(@NonNull Activity activity) {
            super(activity);

            waitingDialog = new WaitingDialog(activity);
            waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog calls clearDownloadState with 0L.
                    MaterialDataControl.clearDownloadState(0L);
                }
            });

            waitingDialog.setCancelable(true);
            waitingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back while the dialog is up cancels it, which triggers clearDownloadState,
                    // and then closes the whole activity; returning false leaves the key event
                    // unconsumed.
                    if (keyCode == KeyEvent.KEYCODE_BACK && waitingDialog.isShowing()) {
                        try {
                            waitingDialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ActivityMaterialCategory.this.finish();
                    }
                    return false;
                }
            });
        }

        public void addTipChecker(CategoryTip tipChecker) {
            this.tipCheckers.add(tipChecker);
        }

        /**
         * Shows a tip at most once from this path, and only when no redirect screen was launched.
         * tipShown is not set when skipped, so a later call could still show it.
         */
        public void showPendingTip() {
            if (!tipShown) {
                if (!isRedirectShown) {
                    showUpdateTip();
                    tipShown = true;
                }
            }
        }

        public void openRedirectModule(boolean open) {
            if (open) {
                openTargetModule();
            }
        }

        /**
         * Dismissal only happens when the dialog is showing and is wrapped in try/catch, so it can
         * be called repeatedly or late without throwing.
         */
        public void setLoading(boolean flag) {
            if (flag) {
                waitingDialog.show();
            } else {
                if (waitingDialog.isShowing()) {
                    try {
                        waitingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Does nothing once the activity is no longer alive; otherwise only the first source in
         * insertion order whose canShowTip is true is shown.
         */
        public void showUpdateTip() {
            if (!MainThreadSecureUtil.isActivityAlive(ActivityMaterialCategory.this)) {
                return;
            }

            for (CategoryTip tipChecker : tipCheckers) {
                if (tipChecker.canShowTip()) {
                    tipChecker.show();
                    return;
                }
            }
        }
    }

    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Logs the event before leaving so it is recorded even when the shared-element exit
            // runs.
            EventReporter.onEvent("source_home");
            onBackPressed();
        }
    }

    /**
     * The single tip source registered in onCreate.
     */
    private class UpdateTipPresenter<ActivityAsCentralController extends Activity & CentralController> extends AbsUIController implements CategoryTip {

        public UpdateTipPresenter(@NonNull Activity activity) {
            super(activity);
        }

        @Override
        public boolean canShowTip() {
            // Checks run in order: network, activity still alive, then the
            // "6.1_material_update_tip_dialog_tried" preference flag.
            if (!NetworkUtils.isNetworkAvailable(ActivityMaterialCategory.this)) {
                return false;
            }

            if (!MainThreadSecureUtil.isActivityAlive(getActivity())) {
                return false;
            }

            boolean updateTipDialogAlreadyTried = PreferenceUtils.getBooleanDefault(getActivity(), "6.1_material_update_tip_dialog_tried");
            if (updateTipDialogAlreadyTried) {
                return false;
            }

            return false;
        }

        @Override
        public void show() {
        }
    }

    /**
     * Tells the list fragment to mark the given sub-module as not new.
     */
    private void loadSubModule(long subModuleId) {
        moduleListFragment.markSubModuleNotNew(subModuleId);
    }


    //region 错误加载
    private void showLoadError(int errorCode) {
        // A failure arriving after data was loaded is ignored so the error view never hides a
        // loaded list.
        if (isDataLoaded) {
            return;
        }

        // Every code shows the error view; code 1 also shows the network error message with -2,
        // code 2 also shows the unknown-error toast.
        switch (errorCode) {
            case 1:
                showUnnetworkView();
                NetworkUtils.showNetworkError(this, -2);
                break;
            case 2:
                showUnnetworkView();
                ToastUtil.showResToast(R.string.meitu_material_center__unknown_error);
                break;
            default:
                showUnnetworkView();
                break;
        }
    }

    private void showUnnetworkView() {
        unnetworkView.setVisibility(View.VISIBLE);
    }
    //endregion

    @ExportedMethod
    public static boolean startActivityMaterialCategory(Activity activity, Intent fromIntent, Bundle options) {
        // Reuses the caller's intent and only changes its target class, so extras such as
        // REDIRECT_SUB_MODULE reach onCreate. Options go through ContextCompat when given; a fade
        // transition is applied either way and the result is always true.
        fromIntent.setClass(activity, ActivityMaterialCategory.class);
        if (options != null) {
            ContextCompat.startActivity(activity, fromIntent, options);
        } else {
            activity.startActivity(fromIntent);
        }
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        return true;
    }

    @Override
    public void redirectIfAllowed(@NonNull RedirectInfo redirectInfo) {
        long redirectSubCategoryID = redirectInfo.subCategoryId;
        long[] redirectMaterialIDs = redirectInfo.materialIds;
        // Material ids are dropped only when some are present, the sub category requires login and
        // accounts are disabled; the sub category id still goes to the parent.
        if (redirectMaterialIDs != null && redirectMaterialIDs.length != 0) {
            boolean needLogin = MaterialDataControl.needLogin(redirectSubCategoryID);
            if (!AccountLoginHelper.isAccountEnabled() && needLogin) {
                redirectInfo.materialIds = null;
            }
        }
        super.redirectIfAllowed(redirectInfo);
    }

    @Override
    public void finish() {
        // The waiting dialog is dismissed after the parent's finish so its window does not outlive
        // the activity; controller may be null if finish runs before onCreate creates it.
        super.finish();
        if (controller != null && controller.waitingDialog.isShowing()) {
            controller.waitingDialog.dismiss();
        }
    }

    @Override
    public void onLayoutReady() {
        // The fragment may report readiness after the activity is gone, so no views are touched
        // without a secure context.
        if (getSecureContextForUI() == null) {
            return;
        }
        View topLayout = findViewById(R.id.Material_Top);
        topLayout.setElevation(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code so the list reflects changes made in the launched screen.
        if (moduleListFragment != null) {
            moduleListFragment.refreshAdapters();
        }
        switch (requestCode) {
            case 128:
                controller.showUpdateTip();
                break;
            // 237 is the filter-center launch from openTargetModule; besides the tip, it reloads
            // filter state on a background thread.
            case 237:
                controller.showUpdateTip();
                BackgroundExecutor.execute(this::reloadFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a shared-element transition runs; otherwise the reverse transition
        // is tried and a plain finish is used when it is not available.
        if (SharedElementUtils.isTransitioning()) {
            return;
        }

        if (!SharedElementUtils.finishWithSharedElement(this, findViewById(R.id.material_main), getIntent())) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps arriving too fast after the previous one are dropped.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }

        int id = v.getId();
        // The first right button is hidden in initView, so in practice only the second opens the
        // material manager here.
        if (id == R.id.btn_toolbar_right_navi || id == R.id.btn_toolbar_right_navi_2) {
            EventReporter.onEvent("source_manage");
            startActivity(new Intent(ActivityMaterialCategory.this, ActivityMaterialManager.class));
        } else if (id == R.id.btn_toolbar_right_navi_1) {
            EventReporter.onEvent("sczx_vip_click");
            ModuleBridge.startMemberCenterActivity(ActivityMaterialCategory.this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_material_center__material_main);

        SharedElementUtils.startSharedElementEnter(this, getIntent(), null);

        // Read before the view is built so openTargetModule has the id when the fetch succeeds.
        redirectSubModuleId = getIntent().getLongExtra("REDIRECT_SUB_MODULE",
                SubModule.NON_EXIST.getSubModuleId());

        // Restoring the flag prevents reopening a redirect screen that was already shown before
        // recreation.
        if (savedInstanceState != null) {
            isRedirectShown = savedInstanceState.getBoolean("save_key_is_redirect_show_sub_module");
        }

        PreferenceUtils.putInt(BaseApplication.getApplication(), "function_module", 4);
        initView();

        // Created after initView and before initData, because initData calls controller.setLoading
        // at once.
        controller = new CategoryController(this);
        UpdateTipPresenter updateTipPresenter = new UpdateTipPresenter(this);
        controller.addTipChecker(updateTipPresenter);

        if (savedInstanceState != null) {
            moduleListFragment = (MaterialCategoryFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag_module_list");
        }

        if (moduleListFragment == null) {
            moduleListFragment = new MaterialCategoryFragment();
        }

        // The listener is set on both the reused and the new fragment, since a restored fragment
        // does not keep it.
        moduleListFragment.setReadyListener(this);
        initData();
    }

    /**
     * We need to save redirect show sub module flag
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("save_key_is_redirect_show_sub_module", isRedirectShown);
    }

    /**
     * Always returns true.
     */
    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }
}
