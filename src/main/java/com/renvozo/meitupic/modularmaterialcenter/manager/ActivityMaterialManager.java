/*
 * Hosts the material manager screen. It works out where the screen was opened from using intent
 * extras, builds the toolbar and bottom manage area, and then places either an all-category
 * manager page or a single-category page in the fl_material_manager container. Buttons and the
 * back key act on whichever page is currently in that container through MaterialPageActions, and
 * that page reports selection counts and mode changes back through the manager callbacks. An
 * EventBus subscriber, registered in onCreate and unregistered in onDestroy, reloads or notifies
 * the pages when download statuses change. When opened from a module, finish returns the material
 * ids reported through onMaterialsSelected as the result.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.library.uxkit.util.codingUtil.MainThreadSecureUtil;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.modularmaterialcenter.MaterialCategoryFragment;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.script.RedirectMelteNorScript;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;

import logging.Logger2;
import app.material.MaterialDataControl;
import notch.ActivityCallbacks;
import app.router.model.RedirectInfo;
import display.DensityUtils;
import app.webhandler.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the page callback target for the content fragments, as the click listener for every
 * toolbar and manage-area button, and as a redirect activity whose redirects are filtered by login
 * state.
 */
public class ActivityMaterialManager extends AbsRedirectModuleActivity implements View.OnClickListener, BaseMaterialManagerFragment.MaterialManagerCallback, MaterialCategoryFragment.OnLayoutReadyListener, ActivityCallbacks {
    /**
     * 顶部栏控制类
     */
    private TopBarController topBarController;
    /**
     * Set only when the all-category page is created fresh in showContentFragment, so it stays
     * null for module launches and after recreation, and the event subscriber then skips its
     * reloads.
     */
    private AllCategoryManagerFragment managerFragment;
    /**
     * Holds the single-category page, from either a module launch or openSubModule; each later
     * call replaces the reference.
     */
    private MaterialSubCategoryFragment subModuleFragment;
    private Button selectButton, deleteButton, goCenterButton;
    private View manageArea;
    private TextView noMaterialView;
    private TextView titleView;
    private ImageButton backButton;
    /**
     * True while selection mode is on; the back key leaves selection mode before doing anything
     * else.
     */
    private boolean selectMode = false;
    /**
     * Tracks the select-all button text: true shows "unselect all"; toggled on click and
     * reconciled in onCountChanged.
     */
    private boolean allSelected = false;

    // 标识页面的来源，取值见 Source
    private int sourceType = Source.SOURCE_FROM_MATERIAL_CENTER;

    private final EventSubscriber eventSubscriber = new EventSubscriber();
    /**
     * Created lazily on the first onMaterialsSelected call; ids are appended without removing
     * duplicates.
     */
    private ArrayList<String> deletedMaterialIds;

    /**
     * 控制顶部栏阴影及子模块页面跳转
     */
    public class TopBarController<ActivityAsCentralController extends Activity & CentralController> extends AbsUIController {
        /**
         * Looked up when the controller is constructed, so the controller must be created after
         * setContentView, as initView does.
         */
        private View topBarView = findViewById(R.id.Material_Top);

        public TopBarController(@NonNull Activity activity) {
            super(activity);
        }

        /**
         * 跳转子模块页面
         *
         * @param module 表示子模块实体,从子模块实体中获取页面子模块ID,进而加载相应页面
         */
        public void openSubModule(SubModuleEntity module) {
            // The second argument is true only when the screen was opened from the material
            // center.
            subModuleFragment = MaterialSubCategoryFragment.newInstance(module.getSubModuleId(), sourceType == Source.SOURCE_FROM_MATERIAL_CENTER);
            subModuleFragment.setTabController(this);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_material_manager);
            // The all-category page is hidden instead of removed, so popping this back-stack entry
            // reverses both the hide and the add and shows it again.
            if (fragment instanceof AllCategoryManagerFragment) {
                ft.hide(fragment);
            }
            ft.add(R.id.fl_material_manager, subModuleFragment);
            ft.addToBackStack(null);
            // Commits even if the activity state was already saved, accepting that the transaction
            // may be lost on recreation.
            ft.commitAllowingStateLoss();
        }

        public void setTopBarElevated(boolean elevated) {
            // Elevated uses the top_bar_evaluation dimension in pixels; otherwise the bar is flat
            // with 0.
            int elevation = elevated ? ActivityMaterialManager.this.getResources().getDimensionPixelSize(R.dimen.top_bar_evaluation) : 0;
            topBarView.setElevation(elevation);
        }
    }

    private void readIntentSource() {
        // A missing "fromMelteNor" extra counts as true, so the default stays the material center.
        // A false value wins over the clean-cache flag: fromMelteNor=false plus the clean-cache
        // extra still gives SOURCE_FROM_MODULE.
        if (!getIntent().getBooleanExtra("fromMelteNor", true)) {
            sourceType = Source.SOURCE_FROM_MODULE;
        } else if (getIntent().getBooleanExtra("intent_key_boolean_from_clean_cache_activity", false)) {
            sourceType = Source.SOURCE_FROM_CLEAN_CACHE_ACTIVITY;
        }
    }

    /**
     * 加载管理页整体Content的Fragment
     *
     * @param savedInstanceState 页面重建时不为空
     */
    private void showContentFragment(Bundle savedInstanceState) {
        // On recreation the FragmentManager restores the content page, so only the new
        // topBarController is wired into it and no fragment is added.
        if (savedInstanceState != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("page_content_fragment_tag");
            if (fragment instanceof MaterialPageActions) {
                MaterialPageActions manageActions = (MaterialPageActions) fragment;
                //在页面重建时，尝试重新设置TabController
                manageActions.setTabController(topBarController);
            }
            return;
        }
        // Material center and clean-cache launches show the all-category page; only module
        // launches go straight to one category.
        if (sourceType != Source.SOURCE_FROM_MODULE) {
            boolean isFromMelteNor = sourceType == Source.SOURCE_FROM_MATERIAL_CENTER;
            managerFragment = AllCategoryManagerFragment.newInstance(isFromMelteNor);
            managerFragment.setTabController(topBarController);
            managerFragment.setOnCategoryReadyListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_material_manager, managerFragment, "page_content_fragment_tag").commitAllowingStateLoss();
            topBarController.setTopBarElevated(true);
        } else {
            // A launch without "typeId" falls back to the NON_EXIST id and closes the screen at
            // once.
            long categoryId = getIntent().getLongExtra("typeId", Category.NON_EXIST.getCategoryId());
            if (categoryId == Category.NON_EXIST.getCategoryId()) {
                finish();
                return;
            }
            subModuleFragment = MaterialSubCategoryFragment.newInstanceForCategory(categoryId, false);
            // newInstanceForCategory can return null for an id it cannot handle, and the screen
            // then closes.
            if (subModuleFragment == null) {
                finish();
                return;
            }
            subModuleFragment.setTabController(topBarController);
            topBarController.setTopBarElevated(false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_material_manager, subModuleFragment, "page_content_fragment_tag");
            transaction.commitAllowingStateLoss();
        }

    }

    /**
     * 处理Back退出键按下的情况，选择模式下先退出选择模式
     */
    private boolean exitSelectModeIfActive() {
        // Returns true when the back press was consumed by leaving selection mode;
        // onChooseModeChanged(false) may itself pop a single-category page.
        if (selectMode) {
            onChooseModeChanged(false);
            return true;
        }
        return false;
    }

    /**
     * 显示被隐藏的全部分类管理页
     */
    private void showManagerFragmentIfHidden() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment allCategory = getSupportFragmentManager().findFragmentById(R.id.fl_material_manager);
        if (allCategory instanceof AllCategoryManagerFragment && allCategory.isHidden()) {
            ft.show(allCategory);
        }
    }

    private void initView() {
        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tv_toolbar_title);
        titleView.setText(R.string.material_manager);
        selectButton = (Button) findViewById(R.id.btn_material_manage_select);
        selectButton.setOnClickListener(this);
        // True only when "typeId" equals the camera sticker category id; in that case the select
        // button and both dividers are hidden and the delete button is restyled to fill the
        // unpadded manage area.
        boolean faceDetector = getIntent().getLongExtra("typeId", Category.NON_EXIST.getCategoryId()) == Category.CAMERA_STICKER.getCategoryId();
        if (faceDetector) {
            selectButton.setVisibility(View.GONE);
            View divider = findViewById(R.id.v_divider);
            divider.setVisibility(View.GONE);
            View horizontalDivider = findViewById(R.id.h_divider);
            horizontalDivider.setVisibility(View.GONE);
        }

        manageArea = findViewById(R.id.rll_material_manage_area);
        if (faceDetector) {
            manageArea.setPadding(0, 0, 0, 0);
        }
        noMaterialView = (TextView) findViewById(R.id.btn_nomaterial);
        goCenterButton = (Button) findViewById(R.id.btn_go_center);
        goCenterButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.btn_material_manage_del);
        if (faceDetector) {
            deleteButton.setBackgroundColor(getResources().getColor(R.color.watermelon));
            deleteButton.setTextColor(getResources().getColorStateList(R.drawable.beauty_hairdressing__button_text_color_selector));
            // 52 dp converted to pixels for the current screen density.
            deleteButton.setHeight(DensityUtils.dip2px(52.0F));
            deleteButton.setPadding(0, 0, 0, 0);
        }
        deleteButton.setOnClickListener(this);

        // Created last in initView but before showContentFragment, which hands this controller to
        // the content page.
        topBarController = new TopBarController(ActivityMaterialManager.this);
    }

    @ExportedMethod
    public static boolean startActivityMaterialManagerForResult(Fragment fragment, Intent intent, int requestCode) {
        intent.setClass(fragment.getContext(), ActivityMaterialManager.class);
        fragment.startActivityForResult(intent, requestCode);
        return true;
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // While loading, the manage area is shown and the empty-state text and go-center button
        // are hidden; when loading ends only the manage area is hidden.
        if (!isLoading) {
            manageArea.setVisibility(View.GONE);
        } else {
            noMaterialView.setVisibility(View.GONE);
            goCenterButton.setVisibility(View.GONE);
            manageArea.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isLoading() {
        // Returns true only after triggering a back press because the current page reported no
        // pending changes; it returns false if the UI context is gone or the page is not a
        // MaterialPageActions.
        if (getSecureContextForUI() != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_material_manager);
            //尝试获取当前页面
            if (fragment != null && fragment instanceof MaterialPageActions) {
                MaterialPageActions manageActions = (MaterialPageActions) fragment;
                if (!manageActions.hasPendingChanges()) {
                    onBackPressed();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * {@link com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity#redirectIfAllowed(app.router.model.RedirectInfo)}
     * 跳转前检测素材是否需要登录
     */
    @Override
    public void redirectIfAllowed(@NonNull RedirectInfo redirectInfo) {
        final long subCategoryId = redirectInfo.subCategoryId;
        long[] materialIds = redirectInfo.materialIds;
        // With materials requested, a subcategory that needs login and no enabled account, the ids
        // are cleared so the base redirect runs without specific materials; for example ids {5, 8}
        // under a login-only subcategory become null.
        if (materialIds != null && materialIds.length != 0) {
            final boolean needLogin = MaterialDataControl.needLogin(subCategoryId);
            if (!AccountLoginHelper.isAccountEnabled() && needLogin) {
                // 没有登录，但需要登录时，清空materialIds
                redirectInfo.materialIds = null;
            }
        }
        super.redirectIfAllowed(redirectInfo);
    }

    /**
     * 从清理缓存页进入时跳转素材中心，否则关闭页面
     */
    @Override
    public void onCategoryCenterClicked() {
        // Clean-cache launches open the material center URL through the command dispatcher and
        // leave this screen open; every other source just closes it.
        if (sourceType == Source.SOURCE_FROM_CLEAN_CACHE_ACTIVITY) {
            CommandDispatcher.dispatch(this, null, Uri.parse(RedirectMelteNorScript.buildMelteNorUrl(null)), false, null);
        } else {
            finish();
        }
    }

    /**
     * Manage 页设置子模块标题
     *
     * @param title 标题栏的标题
     */
    @Override
    public void setTitle(String title) {
        // A local copy guarded against null, so calls that arrive before initView are ignored.
        TextView titleView = this.titleView;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * 记录删除素材的id信息, 以便{@link ActivityMaterialManager#finish()}时返回已删除的素材id
     */
    @Override
    public void onMaterialsSelected(List<MaterialEntity> selectedMaterials) {
        if (deletedMaterialIds == null) {
            deletedMaterialIds = new ArrayList<>();
        }
        for (MaterialEntity materialEntity : selectedMaterials) {
            // Ids are stored as strings to match the string-list extra that finish puts in the
            // result.
            deletedMaterialIds.add(String.valueOf(materialEntity.getMaterialId()));
        }
    }

    @Override
    public void finish() {
        // A result is set only for module launches with at least one recorded id; otherwise the
        // caller gets the activity's default result.
        if (sourceType == Source.SOURCE_FROM_MODULE) {
            ArrayList<String> ids = deletedMaterialIds;
            if (ids != null && ids.size() > 0) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("INTENT_EXTRA_DELETED_MATERIAL_IDS", deletedMaterialIds);
                setResult(Activity.RESULT_OK, intent);
            }
        }
        super.finish();
    }

    @Override
    public void onLayoutReady() {
        // Ignored once the activity can no longer host UI; otherwise the top bar is flattened.
        if (getSecureContextForUI() == null) {
            return;
        }

        View topBar = findViewById(R.id.Material_Top);
        topBar.setElevation(0.0F);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Back restores the elevated bar and the all-category page before the normal back handling
        // pops any single-category page.
        if (id == R.id.btn_back) {
            topBarController.setTopBarElevated(true);
            showManagerFragmentIfHidden();
            onBackPressed();
        } else if (id == R.id.btn_go_center) {
            onCategoryCenterClicked();
        } else if (id == R.id.btn_material_manage_del) {
            // The delete button only asks the current page to refreshCurrentPage; this activity
            // removes nothing itself.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_material_manager);
            if (fragment != null && fragment instanceof MaterialPageActions) {
                ((MaterialPageActions) fragment).refreshCurrentPage();
            }
        } else if (id == R.id.btn_material_manage_select) {
            // Flips select-all, swaps the button text, and passes the new state to the current
            // page through setInteractive.
            if (allSelected) {
                allSelected = false;
                selectButton.setText(R.string.meitu_material_center__select_all);
            } else {
                allSelected = true;
                selectButton.setText(R.string.meitu_material_center__unselect_all);
            }
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_material_manager);
            if (fragment != null && fragment instanceof MaterialPageActions) {
                ((MaterialPageActions) fragment).setInteractive(allSelected);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.meitu_material_center__activity_material_manage);

        getWindow().setBackgroundDrawable(null);

        // The source must be known and the views and topBarController built before
        // showContentFragment uses them.
        readIntentSource();
        initView();

        EventBus.getDefault().register(eventSubscriber);
        // When the back stack empties, selection mode is turned off through
        // onChooseModeChanged(false).
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Logger2.debug("gwtest", "count:" + getSupportFragmentManager().getBackStackEntryCount());
                if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                    onChooseModeChanged(false);
                }
            }
        });

        showContentFragment(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops events from reaching a destroyed activity.
        EventBus.getDefault().unregister(eventSubscriber);
    }

    /**
     * 用于处理Back退出键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key shows the all-category page first, then is consumed only if it just
            // ended selection mode.
            showManagerFragmentIfHidden();
            if (exitSelectModeIfActive()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * 用于接受子Fragment 的计数变化并作响应处理,这里响应修改“全选”为“取消全选”的TextView.TEXT
     *
     * @param selectedCount 表示子Fragment中已经选中的item个数
     * @param totalCount 表示子Fragment中所有item的总数
     */
    @Override
    public void onCountChanged(int selectedCount, int totalCount) {
        //控制全选按钮的文字切换
        if (allSelected && selectedCount != totalCount) {
            // With allSelected true and counts 3 of 5, it resets to "select all"; at 5 of 5 while
            // false it switches to "unselect all". Equal counts of 0 and 0 also count as all
            // selected.
            allSelected = false;
            selectButton.setText(R.string.meitu_material_center__select_all);
        } else if (!allSelected && selectedCount == totalCount) {
            allSelected = true;
            selectButton.setText(R.string.meitu_material_center__unselect_all);
        }

        //控制删除按钮
        if (totalCount > 0) {
            // The delete button depends on the total count, not the selection: it is enabled
            // whenever the page has any item.
            deleteButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
        }
    }

    @Override
    public void onChooseModeChanged(boolean newMode) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_material_manager);
        // Leaving selection mode on any page other than the all-category page closes that page
        // with a back press. Otherwise the mode is passed to the page, and the manage area is
        // shown or hidden; entering selection mode always starts with select-all off.
        if (!newMode && fragment != null && fragment instanceof MaterialPageActions && !(fragment instanceof AllCategoryManagerFragment)) {
            topBarController.setTopBarElevated(true);
            onBackPressed();
        } else {
            if (fragment != null && fragment instanceof MaterialPageActions) {
                ((MaterialPageActions) fragment).setPageVisible(newMode);
            }
            selectMode = newMode;
            if (newMode) {
                //选择模式打开时,重置全选为false
                allSelected = false;
                selectButton.setText(R.string.meitu_material_center__select_all);
                manageArea.setVisibility(View.VISIBLE);
            } else {
                manageArea.setVisibility(View.GONE);
            }
        }
    }

    @ExportedMethod
    public static boolean startActivityMaterialManagerForResult(Activity activity, Intent intent, int requestCode) {
        // Activity variant of the router entry point; like the fragment one, it always returns
        // true.
        intent.setClass(activity, ActivityMaterialManager.class);
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    public class EventSubscriber {

        /**
         * 素材状态变化时刷新列表，下载完成时通知当前页面
         *
         * @param materialEntity 状态变化的素材
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(MaterialEntity materialEntity) {
            // Events are dropped once the activity context is invalid or the entity is null.
            // Status -1 schedules a reload of the all-category page if one exists, and status 2
            // hands the entity to the current page's containsEntity.
            if (!MainThreadSecureUtil.isContextValid(ActivityMaterialManager.this)) {
                return;
            }
            if (materialEntity == null) {
                return;
            }
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_material_manager);
            if (managerFragment != null) {
                if (materialEntity.getDownloadStatus() == -1) {
                    managerFragment.scheduleLoad();
                }
            }
            if (fragment != null && fragment instanceof MaterialPageActions) {
                if (materialEntity.getDownloadStatus() == 2) {
                    ((MaterialPageActions) fragment).containsEntity(materialEntity);
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(SubCategoryEntity subCategoryEntity) {
            if (!MainThreadSecureUtil.isContextValid(ActivityMaterialManager.this)) {
                return;
            }

            // A subcategory status of -1 schedules a reload of the all-category page, but only
            // when that page was created in this activity instance.
            if (managerFragment != null && subCategoryEntity.getDownloadStatus() == -1) {
                managerFragment.scheduleLoad();
            }
        }
    }

    /**
     * Values for sourceType; material center is the default unless readIntentSource overrides it.
     */
    interface Source {
        //源自于素材中心素材管理
        int SOURCE_FROM_MATERIAL_CENTER = 1000;
        //源自于子模块
        int SOURCE_FROM_MODULE = 1001;
        //清理缓存activity
        int SOURCE_FROM_CLEAN_CACHE_ACTIVITY = 1002;
    }
}
