/*
 * Runs the material center management page, which shows one or more FragmentMaterialShow pages in
 * a tabbed pager. onCreate reads the intent extras, initViews builds the title and Download-all
 * controllers, the pager adapter, the loading dialog and the page list, and then loadData fetches
 * a catalog. The catalog comes either from a cursor-paged MaterialLoader (artist mode) or from
 * MaterialDataControl.asyncFetch. Results reach the UI thread through onDataReady and
 * onRequestSuccess, and failures through postLoadResult and onLoadFailed. The fields fragments and
 * titles are kept index-aligned and handed to the adapter as copies. EventSubscriber is registered
 * in onCreate and unregistered in onDestroy, and forwards download events to the adapter's pages.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.async.BackgroundExecutor;
import app.material.MaterialDataControl;
import app.material.MaterialLoader;
import app.recycler2.TaskCallback;
import app.system.android.ResourceUtils;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.Module;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.CursorModuleEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SpecialTopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.MaterialDownloadManager;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import notch.ActivityCallbacks;

import org.greenrobot.eventbus.ThreadMode;

import events.EventDispatcher;
import org.greenrobot.eventbus.Subscribe;

import toast.ToastUtil;

import utils.NetworkUtils;

/**
 * 素材中心主页.
 */
public class ActivityMaterialsView extends AbsWebviewH5Activity implements View.OnClickListener, TaskCallback, ActivityCallbacks {
    /**
     * setupSubModuleTabs reads this from the "tabbarSelected" extra and setupTabs passes it to the
     * adapter. An index outside the category range closes the page instead.
     */
    private int selectedTab = 0;// 主Tab菜单中当前被选中的菜单索引
    @SuppressWarnings("rawtypes")
    private RightNaviController rightNaviController;
    private TitleController titleController;
    private MaterialTabPagerAdapter tabAdapter;
    /**
     * Cleared after onPreFetched delivers a result, so only the first result builds the tabs.
     * onSuccess passes the current value without clearing it.
     */
    private boolean firstRun = true;//是否为第一次加载回调
    /**
     * Once set, handleRequestError returns early, so later failures show no tip or toast.
     * onLoadFailed also uses it to decide whether to restore the hidden top bar.
     */
    private boolean requestSucceeded = false;// 发送请求是否成功
    private SubModule subModule;// 一级主功能模块（即：一级功能按钮）
    private WaitingDialog loadingDialog;//加载等待的动画对话框
    /**
     * The default matches the default used when reading the extra in onCreate. The value is passed
     * unchanged to every page created here.
     */
    private int enterFromValue = 65536;//素材中心管理页进入的入口来源
    /**
     * loadData switches on this value to choose the catalog type and technique. A value of 1 also
     * enables the special topic tab and the "more material" title.
     */
    private int showType = 0;//素材管理页的展示类型
    private final EventSubscriber eventSubscriber = new EventSubscriber();
    /**
     * Read in onCreate with SubModule.NON_EXIST's id as the default. It is used as the fetch id,
     * as the key cleared when the dialog is cancelled, and as the sub module whose new flag is
     * reset.
     */
    private Long subModuleId;
    /**
     * Read from the intent or saved state only when the sub module belongs to Module.PUZZLE. Every
     * other module forces -1.
     */
    private Long typeId = -1L;// 二级分类ID
    private boolean specificCategoryOnly;// 是否只显示typeId对应的二级分类
    /**
     * Index i of fragments pairs with index i of titles. setupTabs and updateSpecialTopicTab add
     * and remove from both lists together before copying them into the adapter.
     */
    private List<FragmentMaterialShow> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private boolean vipSpecialTopic = false;//是否需要显示会员专题的样式
    private boolean fromArtist;
    /**
     * Holds the latest page returned by the artist loader. Its next cursor drives onLoadMore and
     * the load-more state shown by each page.
     */
    private CursorModuleEntity cursorEntity;
    /**
     * Created only in artist mode. onDestroy cancels it.
     */
    private MaterialLoader<CursorModuleEntity> materialLoader;

    //填充Tab对应的Key
    private void addCategoryFragments(final Bundle savedInstanceState, @NonNull final Category[] subCategories) {
        // Clearing first keeps a repeated call from duplicating pages. In specific mode only the
        // first category whose id equals typeId gets a page, and it keeps its original index i,
        // which it uses for the adapter lookup on restore.
        fragments.clear();
        if (specificCategoryOnly) {
            for (int i = 0; i < subCategories.length; i++) {
                if (subCategories[i].getCategoryId() == typeId) {
                    addCategoryFragment(savedInstanceState, subCategories[i], i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < subCategories.length; i++) {
                addCategoryFragment(savedInstanceState, subCategories[i], i);
            }
        }
    }

    // 添加指定分类下的素材管理页
    private void addCategoryFragment(Bundle savedInstanceState, @NonNull Category subCategory, int i) {
        // After recreation, the adapter's instantiateItem at position i returns the page the
        // FragmentManager kept. A new page is built only when nothing is cached there.
        FragmentMaterialShow fragment = null;
        if (savedInstanceState != null) {// 先从缓存中获取
            fragment = (FragmentMaterialShow) tabAdapter.instantiateItem(i);
        }
        if (fragment == null) {
            fragment = FragmentMaterialShow.newInstance(subCategory.getCategoryId(), enterFromValue, showType, fromArtist);
        }
        // Restored pages and new pages both pass through bindFragment, so either kind is wired the
        // same way.
        bindFragment(fragment);
        fragments.add(fragment);
    }

    //绑定Fragment
    private void bindFragment(BaseMaterialFragment fragment) {
        // Every page added to fragments in this class is bound here first. All pages therefore
        // report to the same adapter and the same Download-all controller.
        fragment.setListener4(tabAdapter);
        fragment.onMaterialsSelected(rightNaviController);
    }

    // The top bar's Download all button: enabled while the current page has materials to download
    public class RightNaviController<ActivityAsCentralController extends Activity & CentralController> extends AbsUIController implements View.OnClickListener {
        private TextView rightNaviView;

        /**
         * Looks up the toolbar button, so it must run after setContentView. onCreate guarantees
         * that because it calls initViews after setting the layout.
         */
        private void initViews() {
            rightNaviView = (TextView) findViewById(R.id.btn_toolbar_right_navi);
            rightNaviView.setOnClickListener(this);
        }

        /**
         * The constructor finds the view immediately, so an instance is usable as soon as it is
         * built.
         */
        public RightNaviController(@NonNull Activity activity) {
            super(activity);
            initViews();
        }

        /**
         * Enabled state and text colour change together, so a disabled button also looks greyed
         * out.
         */
        public void setEnabled(boolean isEnabled) {
            if (isEnabled) {
                rightNaviView.setEnabled(true);
                rightNaviView.setTextColor(ActivityMaterialsView.this.getResources().getColor(R.color.meitu_material_center__top_bar_title_text));
            } else {
                rightNaviView.setEnabled(false);
                rightNaviView.setTextColor(ActivityMaterialsView.this.getResources().getColor(R.color.c_d6d6d6));
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_toolbar_right_navi) { // Download all: the current page downloads its materials
                // Before setupTabs has run the adapter can have no current page. In that case the
                // tap does nothing.
                BaseMaterialFragment fragment = tabAdapter.getCurrentFragment();
                if (fragment != null) {
                    // onPageHidden reports the tap; onFirstShow downloads the page's materials
                    // (asking first when not on Wi-Fi).
                    fragment.onPageHidden();
                    fragment.onFirstShow();
                }
            }
        }

    }

    // 修改标题的状态变化
    public class TitleController<ActivityAsCentralController extends Activity & CentralController> extends AbsUIController {
        private TextView titleView;

        private void initViews() {
            titleView = (TextView) findViewById(R.id.tv_toolbar_title);
        }

        public TitleController(@NonNull Activity activity) {
            super(activity);
            initViews();
        }

        /**
         * Several calls can overwrite the title, in order: the extra_title in initViews, the "more
         * material" text in loadData when showType is 1 outside artist mode, then the topic title
         * on success unless this is a VIP special topic.
         */
        public void setTitle(String title) {
            titleView.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back button, the filter close button and the member close button all just finish the
        // page.
        if (id == R.id.btn_back || id == R.id.btn_close || id == R.id.btn_member_close) {
            finish();
        }
    }


    /**
     * 进入素材管理页
     *
     * @param curr     当前页的Activity
     * @param data     页面用到的其他参数
     * @param typeCode 请求码
     */
    @ExportedMethod
    public static boolean startActivityMaterialsViewForResult(Activity curr, Intent data, int typeCode) {
        // Retargets the caller's own intent, so every extra the caller put in it reaches onCreate
        // here. Always returns true.
        data.setClass(curr, ActivityMaterialsView.class);
        curr.startActivityForResult(data, typeCode);
        return true;
    }

    /**
     * 进入素材管理页
     *
     * @param curr     当前页的fragment
     * @param data     页面用到的其他参数
     * @param typeCode 请求码
     */
    @ExportedMethod
    public static boolean startActivityMaterialsViewForResult(Fragment curr, Intent data, int typeCode) {
        // Uses the fragment's context for the component and starts from the fragment, so the
        // result is delivered to that fragment. Always returns true.
        data.setClass(curr.getContext(), ActivityMaterialsView.class);
        curr.startActivityForResult(data, typeCode);
        return true;
    }


    /**
     * 加载数据
     */
    private void loadData() {
        // The dialog is shown first. It is dismissed by onRequestSuccess, by onLoadFailed, or by
        // onProcessing(false).
        loadingDialog.show();
        ModuleCatalog catalog;
        int technique;
        // Example: showType 2 picks SpecialTopicEntity with technique 4, showType 1 picks
        // ModuleCatalog with technique 8, and anything else picks ModuleCatalog with technique 2.
        switch (showType) {
            case 2: //专题
                catalog = new SpecialTopicEntity();
                technique = 4;
                break;
            case 1:
                catalog = new ModuleCatalog();
                technique = 8;
                if (!fromArtist) {
                    titleController.setTitle(getString(R.string.more_material));
                }
                break;
            default:
                catalog = new ModuleCatalog();
                technique = 2;
                break;
        }
        // In artist mode each loaded page becomes a new ModuleEntry appended to the same
        // productCatalog. The catalog passed to onDataReady therefore grows with every page.
        if (fromArtist) {
            final ModuleCatalog productCatalog = catalog;
            materialLoader = new MaterialLoader<CursorModuleEntity>() {

                // This flag belongs to the loader and shadows the activity field. Only the first
                // page builds the tabs, and a failure before any page arrives is reported as a
                // first run.
                private boolean firstRun = true;

                @Override
                protected void onDataFailed(int error) {
                    postLoadResult(error, firstRun);
                }

                @Override
                protected void onDataLoaded(@NonNull CursorModuleEntity data) {
                    // Stored before onDataReady so that onRequestSuccess and onLoadMore see this
                    // page's next cursor.
                    cursorEntity = data;

                    final ModuleEntry entry = new ModuleEntry();
                    entry.getSubModules().add(data);
                    productCatalog.getModuleEntities().add(entry);
                    onDataReady(productCatalog, firstRun);
                    firstRun = false;
                }
            };
            materialLoader.load();
        } else {
            // Chooses the fetch id. Example: technique 2 with specific mode on and typeId 5
            // fetches 5, while technique 8 fetches subModuleId whatever typeId holds.
            MaterialDataControl.asyncFetch(catalog, technique
                    , technique == 2 && specificCategoryOnly && typeId > 0 ? typeId : subModuleId
                    ,new MaterialDataControl.FetchDataListener() {

                        @Override
                        public void onPreFetched(ModuleCatalog catalog) {
                            // The first pre-fetched result builds the tabs and clears the flag, so
                            // a later onSuccess only refreshes. If onSuccess arrives without a
                            // prior onPreFetched, the flag is still true and onSuccess builds the
                            // tabs itself.
                            onDataReady(catalog, firstRun);
                            firstRun = false;
                        }

                        @Override
                        public void onProcessing(boolean processed) {
                            // Only an unprocessed state closes the dialog here. Otherwise the
                            // dialog stays until a result or a failure arrives.
                            postDismissLoading(processed);
                        }

                        @Override
                        public void onSuccess(ModuleCatalog catalog) {
                            onDataReady(catalog, firstRun);
                        }

                        @Override
                        public void onFailure(int remoteErrorCode) {
                            // Failures on this path always pass true, so onLoadFailed runs
                            // setupTabs and the pages prepared in initViews reach the adapter even
                            // without data.
                            postLoadResult(remoteErrorCode, true);
                        }
                    });
        }
    }

    // 在UI线程处理加载失败
    private void postLoadResult(int errorCode, boolean firstRun) {
        // The callbacks may arrive off the UI thread, so the failure handling is posted through
        // the base class helper before it touches any view.
        securelyRunOnUiThread(() -> onLoadFailed(firstRun, errorCode));
    }

    // 未处理时在UI线程关闭加载对话框
    private void postDismissLoading(boolean processed) {
        if (!processed) {
            securelyRunOnUiThread(() -> dismissLoading());
        }
    }

    /**
     * 在UI线程处理加载完成的数据
     *
     * @param firstRun true 如果是第一次
     */
    public void onDataReady(ModuleCatalog catalog, boolean firstRun) {
        // Posts the result to the UI thread. The artist loader and the fetch listener both reach
        // onRequestSuccess only through this method.
        securelyRunOnUiThread(() -> onRequestSuccess(catalog, firstRun));
    }

    /**
     * 数据加载完成
     *
     * @param firstRun true 如果是第一次
     */
    @SuppressWarnings("unchecked")
    private void onRequestSuccess(ModuleCatalog catalog, boolean firstRun) {
        // Set before anything else so that any failure reported afterwards is silenced by
        // handleRequestError.
        requestSucceeded = true;

        //专题素材过滤
        filterSpecialTopicMaterials(catalog);

        if (catalog instanceof SpecialTopicEntity) {
            SpecialTopicEntity topic = (SpecialTopicEntity) catalog;
            if (!vipSpecialTopic) {
                titleController.setTitle(topic.getTitle());
            }
        }

        PugLog.recordLevel1("material", "onRequestSuccess: isFirstRun = " + firstRun);

        // Only the first result adds or drops the special topic tab, gives the pages to the
        // adapter and clears the sub module's new flag in the background.
        if (firstRun) {
            // 更新专题View数据
            updateSpecialTopicTab(catalog);
            setupTabs();
            BackgroundExecutor.execute(this::resetNewFlag);
        }

        // Unlike the tab setup, the adapter receives every result, including later pages and
        // refreshes.
        tabAdapter.setArtistAlbumFilter(catalog);
        if (fragments != null &&  fromArtist) {
            for (FragmentMaterialShow fragmentMaterialShow : fragments) {
                if (fragmentMaterialShow != null) {
                    // The state is 2 when no page has been stored, 1 when the stored page has an
                    // empty next cursor, and 0 when it has a next cursor to load.
                    final int dataState =  cursorEntity != null ? TextUtils.isEmpty(cursorEntity.getNextCursor()) ? 1 : 0 : 2;
                    fragmentMaterialShow.setLoadMoreState(dataState);
                    fragmentMaterialShow.refreshAdapter();
                }
            }
        }

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Runs after the pages exist so that the VIP status updates reach all of them.
        refreshLoginState();
    }


    /**
     * 处理请求数据时的错误码
     *
     * @param remoteErrorCode 错误码
     */
    @SuppressWarnings("unchecked")
    private void handleRequestError(int remoteErrorCode) {
        // Once any load has succeeded, later errors show nothing and leave the pages untouched.
        if (requestSucceeded) {
            return;
        }

        // Every code refreshes the pages. Code 1 also shows the no-network tip and code 2 an
        // unknown-error toast, while other codes add no message.
        switch (remoteErrorCode) {
            case 1:// 请求网络数据出错
                tabAdapter.notifyFragmentsRefresh();
                NetworkUtils.showNoNetworkTip(this, -2);
                break;
            case 2:
                tabAdapter.notifyFragmentsRefresh();
                ToastUtil.showResToast(R.string.meitu_material_center__unknown_error);
                break;
            default:
                tabAdapter.notifyFragmentsRefresh();
                break;
        }
    }

    /**
     * 加载失败后的界面处理
     */
    private void onLoadFailed(boolean firstRun, int errorCode) {
        // On a first-run failure the tabs are still set up, so the page list shows even without
        // data.
        if (firstRun) {
            setupTabs();
        }
        // initViews hides the top bar for VIP special topics. If nothing has ever loaded, the bar
        // is shown again and the member close button is hidden.
        if (vipSpecialTopic && !requestSucceeded) {
            findViewById(R.id.Material_Top).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_member_close).setVisibility(View.GONE);
        }
        handleRequestError(errorCode);
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Only an artist-mode failure after at least one page has loaded shows a toast and marks
        // each page's load-more state as 2.
        if (fragments != null && fromArtist && cursorEntity != null) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            for (FragmentMaterialShow fragmentMaterialShow : fragments) {
                if (fragmentMaterialShow != null) {
                    fragmentMaterialShow.setLoadMoreState(2);
                }
            }
        }
    }

    private void dismissLoading() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Applies only to VIP special topics. Both branches set VIP status 2 on every page, and when
     * skipping is allowed the member status layout is also hidden.
     */
    private void refreshLoginState() {
        if (!vipSpecialTopic) {
            return;
        }
        if (AccountLoginHelper.isSkipAllowed()) {
            notifyFragmentsLoginState(2);
            notifyFragmentsNotLoggedIn();
        } else {
            notifyFragmentsLoginState(2);
        }
    }

    /**
     * 填充页卡元素到ViewPager中
     */
    @SuppressWarnings("unchecked")
    private void setupTabs() {
        // The adapter gets its own copy, so later changes to fragments, such as
        // updateSpecialTopicTab appending a topic page, take effect only when setData is called
        // again.
        final List<BaseMaterialFragment> copys = new ArrayList<>(fragments);
        tabAdapter.setData(titles, copys);
        tabAdapter.setCurrentItem(selectedTab);
        // 设置标题背景
        if (fragments.size() >= 2) {
            removeTopElevation();
        }
    }

    /**
     * 通知登录状态变化
     */
    private void notifyFragmentsLoginState(int dataState) {
        if (fragments != null) {
            for (FragmentMaterialShow fragmentMaterialShow : fragments) {
                fragmentMaterialShow.setVipStatus(dataState);
            }
        }
    }

    /**
     * 通知用户未登录
     */
    private void notifyFragmentsNotLoggedIn() {
        if (fragments != null) {
            for (FragmentMaterialShow fragmentMaterialShow : fragments) {
                fragmentMaterialShow.showMemberStatusLayout(false);
            }
        }
    }

    /**
     * 去掉标题栏的阴影高度
     */
    private void removeTopElevation() {
        findViewById(R.id.Material_Top).setElevation(0f);
    }

    /**
     * 添加素材管理页
     *
     * @param savedInstanceState 缓存实例
     */
    private void addSingleFragment(Bundle savedInstanceState) {
        // The single-page layout is used when the sub module id matches no SubModule. On restore
        // the page at position 0 is reused.
        FragmentMaterialShow fragment = null;
        if (savedInstanceState != null) {// 先从缓存中获取
            fragment = (FragmentMaterialShow) tabAdapter.instantiateItem(0);
        }
        if (fragment == null) {
            // The single page always uses show type 2 whatever showType holds. Its empty title
            // means no tab label appears.
            fragment = FragmentMaterialShow.newInstance(subModuleId, enterFromValue, 2, fromArtist);
        }
        bindFragment(fragment);
        fragments.add(fragment);
        titles.add("");// 不显示Tab
    }

    /**
     * 添加指定分类下的管理页
     *
     * @param savedInstanceState 缓存实例
     * @param subModule          当前二级菜单
     */
    private void setupSubModuleTabs(Bundle savedInstanceState, SubModule subModule) {
        // A sub module without categories has nothing to show, so the page closes.
        final Category[] subCategories = subModule.getSubCategoryTypes();
        if (subCategories == null || subCategories.length < 1) {
            finish();
            return;
        }

        // Specific mode adds at most one title, for the category whose id equals typeId, matching
        // addCategoryFragments.
        if (specificCategoryOnly) {// 如果只是显示某个二级分类素材
            for (Category subCategory : subCategories) {
                if (subCategory.getCategoryId() == typeId) {
                    String categoryName = ResourceUtils.getString(subCategory.getCategoryNameResId());
                    titles.add(categoryName);
                    break;
                }
            }
        } else {
            for (Category subCategory : subCategories) {
                String categoryName = ResourceUtils.getString(subCategory.getCategoryNameResId());
                //去除边框文字
                if (categoryName.length() > 2 && categoryName.contains("边框")) {
                    categoryName = categoryName.replace("边框", "");
                }
                titles.add(categoryName);
            }
        }

        // The index is checked against the number of categories. Example: with three categories, 0
        // to 2 are accepted and 3 closes the page.
        selectedTab = getIntent().getExtras().getInt("tabbarSelected", 0);
        if (selectedTab < 0 || selectedTab >= subCategories.length) {
            finish();
            return;
        }

        // 添加各Fragment
        addCategoryFragments(savedInstanceState, subCategories);

        // On a restore, the special topic page is only looked up in the cache here, because
        // obtainFragment with true never creates one. A fresh start adds that page later in
        // updateSpecialTopicTab, once the data shows special topics.
        if (showType == 1 && this.subModule != SubModule.FILTER) {
            // 添加专题View的fragment
            FragmentMaterialShow fragment = obtainFragment(savedInstanceState, true);

            if (fragment != null) {
                titles.add(getString(Category.SPECIAL_TOPIC.getCategoryNameResId()));
                fragments.add(fragment);

            }
        }
    }

    /**
     * 初始化
     *
     * @param savedInstanceState 缓存实例
     */
    private void initViews(Bundle savedInstanceState) {
        findViewById(R.id.btn_back).setOnClickListener(this);
        // The filter sub module and VIP special topics both hide the top bar and show their own
        // close button, which also finishes the page.
        if (this.subModule == SubModule.FILTER || vipSpecialTopic) {//滤镜或会员专题时隐藏top
            findViewById(R.id.Material_Top).setVisibility(View.GONE);
            Button closeButton;
            if (!vipSpecialTopic) {
                closeButton = (Button) findViewById(R.id.btn_close);
            } else {
                closeButton = (Button) findViewById(R.id.btn_member_close);
            }
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(this);
        }
        // The controllers and the adapter must exist before any page is added, because
        // bindFragment and instantiateItem both use them.
        rightNaviController = new RightNaviController<>(this);
        tabAdapter = new MaterialTabPagerAdapter(this, getSupportFragmentManager());
        titleController = new TitleController<>(this);

        // 初始化动画对话框
        loadingDialog = new WaitingDialog(this);
        // The dialog can be cancelled with back but not by tapping outside it.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog clears the download state recorded for this sub module.
                MaterialDataControl.clearDownloadState(subModuleId);
            }
        });
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The key listener sees both the down and the up event of a back press. The
                // isShowing check means cancel and finish run only on the first of them, and
                // returning false leaves the event unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (loadingDialog.isShowing()) {
                        try {
                            loadingDialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                }
                return false;
            }
        });
        Intent intent = getIntent();
        // A non-empty extra_title sets the initial title. Later calls to setTitle in loadData or
        // onRequestSuccess can still replace it.
        String title = intent.getExtras().getString("extra_title");
        if (!TextUtils.isEmpty(title)) {
            titleController.setTitle(title);
        }

        SubModule sm = SubModule.getSubModule(subModuleId);
        // When the id matches no sub module the single-page layout is used. Otherwise tabs are
        // built only when the lookup here also succeeds.
        if (this.subModule == null) {
            addSingleFragment(savedInstanceState);
            return;
        }

        if (sm == null) {
            return;
        }

        setupSubModuleTabs(savedInstanceState, sm);
    }

    /**
     * 重置素材中心主界面一级模块的new标签
     */
    private void resetNewFlag() {
        // Run on a background thread after the first successful load, so the sub module's new flag
        // is cleared once data has arrived.
        MaterialDataControl.setSubModuleNew(subModuleId, false);
    }

    // 界面销毁时重置new标签
    private void resetNewFlagAsync() {
        // Run on a background thread from onDestroy, so the flag is cleared even when no load ever
        // succeeded.
        MaterialDataControl.setSubModuleNew(subModuleId, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent self = getIntent();
        // The artist flag is read first because initViews and loadData both branch on it.
        fromArtist = self.getBooleanExtra("is_from_artist", false);
        boolean scrollableType = self.getBooleanExtra("intent_extra_use_scrollable_tab", false);
        if (scrollableType) {
            setContentView(R.layout.meitu_material_center__materialview_scrollable_tab);
        } else {
            setContentView(R.layout.meitu_material_center__materialview);
        }
        // Registered before any load starts, so download events during the first fetch already
        // reach the pages. onDestroy unregisters it.
        EventDispatcher.getInstance().register(eventSubscriber);

        enterFromValue = self.getIntExtra("key_enter_from_value_for_statistics", 65536);
        showType = self.getIntExtra("key_enter_from_value_for_show_type", 0);
        subModuleId = self.getLongExtra("intent_extra_sub_module_id", SubModule.NON_EXIST.getSubModuleId());
        vipSpecialTopic = self.getBooleanExtra("intent_extra_is_vip_special_topic", false);

        subModule = SubModule.getSubModule(subModuleId);
        Module module = null;
        if (subModule != null) {
            module = Module.getModuleByModuleId(subModule.getModuleId());
        }
        // Only PUZZLE sub modules use a specific category. Saved state, when present, wins over
        // the intent, and other modules keep specificCategoryOnly false and typeId at -1.
        if (module != null && module == Module.PUZZLE) {
            if (savedInstanceState != null) {
                specificCategoryOnly = savedInstanceState.getBoolean("intent_extra_show_specific_category_only");
                typeId = savedInstanceState.getLong("typeId", -1L);
            } else {
                specificCategoryOnly = self.getBooleanExtra("intent_extra_show_specific_category_only", false);
                typeId = self.getLongExtra("typeId", -1L);
            }
        } else {
            typeId = -1L;
        }

        // initViews must come first, because loadData shows the dialog and may set the title.
        initViews(savedInstanceState);
        loadData();
    }

    //当前界面是否是自动关闭的
    @Override
    public boolean isAutoCloseActivity() {
        // Always returns true for the auto-close query from the base class.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the new flag in the background, stops event delivery and cancels any artist-mode
        // request still in progress.
        BackgroundExecutor.execute(this::resetNewFlagAsync);
        EventDispatcher.getInstance().unregister(eventSubscriber);

        if (materialLoader != null) {
            materialLoader.cancelRequest();
        }

    }

    //保存二级分类信息，只有PUZZLE主模块会读取
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the intent extras. onCreate reads them back only for PUZZLE sub
        // modules.
        outState.putBoolean("intent_extra_show_specific_category_only", specificCategoryOnly);
        outState.putLong("typeId", typeId);
    }

    /**
     * 订阅方法，在主线程中执行
     */
    public class EventSubscriber {

        /**
         * Delivered on the main thread, so the handler can change page views directly. Each page
         * in the adapter receives the changed material.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(MaterialEntity materialEntity) {
            //事件不为空
            if (materialEntity == null) {
                return;
            }

            //素材管理页面分类页不为空
            final List<BaseMaterialFragment> fragments = tabAdapter.getFragments();
            if (fragments != null) {
                for (BaseMaterialFragment baseMaterialFragment : fragments) {
                    baseMaterialFragment.onEventMaterialEntityDownloadStatusChanged(materialEntity);
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(MaterialDownloadManager.CollectionCompleteEvent event) {
            //事件不为空
            if (event == null) {
                return;
            }

            // Page-level download completion is sent to every page currently held by the adapter.
            for (BaseMaterialFragment baseMaterialFragment : tabAdapter.getFragments()) {
                baseMaterialFragment.onEventPageDownloadStatusChanged(event);
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Only artist mode with a loader and a stored page can load more. The next page arrives in
        // onDataLoaded and is appended to the catalog.
        if (fromArtist && materialLoader != null && cursorEntity != null) {
            materialLoader.loadWithParams(cursorEntity, cursorEntity.getNextCursor());
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Closing the dialog along with the page keeps it from outliving the activity's window.
        // The null check covers a finish that runs before initViews has created the dialog.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    //----------------------------  专题Fragment的显示  ---------------------------------

    /**
     * 创建专题Fragment
     *
     * @return 对应的分类Fragment.
     */
    public FragmentMaterialShow createSpecialTopicFragment() {
        // The null state means no cache lookup, so this method always builds and binds a new topic
        // page.
        return obtainFragment(null, false);
    }


    /**
     * 创建Fragment
     *
     * @param savedInstanceState  缓存实例
     * @param isSpecialTopicLabel 为true时只从缓存中获取，不新建
     * @return 创建的Fragment实例
     */
    public FragmentMaterialShow obtainFragment(Bundle savedInstanceState, boolean isSpecialTopicLabel) {
        FragmentMaterialShow fragmentMaterialShow = null;
        // The cached topic page sits in the slot right after the category pages, at an index equal
        // to the number of categories.
        if (savedInstanceState != null && subModule != null && subModule.getSubCategoryTypes() != null) {
            // 先从缓存中获取
            fragmentMaterialShow = (FragmentMaterialShow) tabAdapter.instantiateItem(subModule.getSubCategoryTypes().length);
        }
        // When isSpecialTopicLabel is true the result can be null, and the caller then adds no
        // topic page.
        if (!isSpecialTopicLabel && fragmentMaterialShow == null) {
            fragmentMaterialShow = FragmentMaterialShow.newInstance(Category.SPECIAL_TOPIC.getCategoryId(), enterFromValue, showType, fromArtist);
        }

        if (fragmentMaterialShow != null) {
            bindFragment(fragmentMaterialShow);
        }
        return fragmentMaterialShow;
    }


    //---------------------------------------------------------------

    /**
     * 设置专题标签
     */
    private void updateSpecialTopicTab(ModuleCatalog catalog) {
        // Only show type 1 offers a special topic tab.
        if (showType != 1) {
            return;
        }
        if (subModule != null && subModule.getSubCategoryTypes() != null && this.subModule != SubModule.FILTER) {
            List<ModuleEntry> entries = catalog.getModuleEntities();

            boolean isHaveSpecialTopics = false;
            for (ModuleEntry moduleEntry : entries) {
                List<SubModuleEntity> subModuleEntities = moduleEntry.getSubModules();
                for (SubModuleEntity subModuleEntity : subModuleEntities) {
                    if (subModuleEntity.getSubModuleId() == subModuleId) {
                        List<CategoryEntity> categoryEntities = subModuleEntity.getCategories();
                        //通过判断当前子module的最后一个categoryEntity是否是专题的category确定是否含有专题子类
                        if (categoryEntities != null && !categoryEntities.isEmpty()
                                && categoryEntities.get(categoryEntities.size() - 1).getCategoryId() == 9998L) {
                            if (categoryEntities.get(categoryEntities.size() - 1).getAllCategoryMaterials().size() > 0) {
                                isHaveSpecialTopics = true;
                            }
                        }
                    }
                }
            }

            if (isHaveSpecialTopics) {
                // Example: with three categories and three pages, topics present append a fourth
                // page and title. If a later check finds no topics while four pages exist, the
                // last page and title are removed.
                if (fragments.size() <= subModule.getSubCategoryTypes().length) {
                    titles.add(getString(Category.SPECIAL_TOPIC.getCategoryNameResId()));
                    fragments.add(createSpecialTopicFragment());
                }
            } else {
                if (fragments.size() > subModule.getSubCategoryTypes().length) {
                    titles.remove(titles.size() - 1);
                    fragments.remove(fragments.size() - 1);
                }
            }

            // A fresh copy is handed to the adapter, so it sees the page just added or removed.
            List<BaseMaterialFragment> copys = new ArrayList<>(fragments);
            tabAdapter.setData(titles, copys);
        }
    }


    /**
     * 过滤专题中不属于当前分类的素材
     *
     * @param catalog 需要过滤的专题Catalog
     */
    private void filterSpecialTopicMaterials(ModuleCatalog catalog) {
        if (catalog == null) {
            return;
        }
        // Only typeIds that Category marks for filtering are handled. Every material whose
        // category id differs from typeId is removed, and a sub-category left with no materials is
        // removed too.
        if (Category.isNeedFilterMaterialsInSpecialTopic(typeId)) {
            final List<ModuleEntry> moduleEntries = catalog.getModuleEntities();

            for (ModuleEntry moduleEntry : moduleEntries) {
                final List<SubModuleEntity> subModuleEntities = moduleEntry.getSubModules();
                for (SubModuleEntity subModuleEntity : subModuleEntities) {
                    final List<CategoryEntity> categoryEntities = subModuleEntity.getCategories();
                    if (categoryEntities != null) {
                        for (CategoryEntity categoryEntity : categoryEntities) {
                            final List<SubCategoryEntity> subCategoryEntities = categoryEntity.getAllCategoryMaterials();
                            if (subCategoryEntities != null) {
                                // Removing through the iterators allows removal during the walk,
                                // which a for-each loop over the same list would not allow.
                                final Iterator<SubCategoryEntity> subCategorieIterator = subCategoryEntities.iterator();
                                while (subCategorieIterator.hasNext()) {
                                    final SubCategoryEntity subCategoryEntity = subCategorieIterator.next();
                                    final List<MaterialEntity> materialEntities = subCategoryEntity.getMaterials();
                                    //移除不属于当前分类的素材
                                    final Iterator<MaterialEntity> materialIterator = materialEntities.iterator();
                                    while (materialIterator.hasNext()) {
                                        final MaterialEntity materialEntity = materialIterator.next();
                                        if (materialEntity.getCategoryId() != typeId) {
                                            materialIterator.remove();
                                        }
                                    }
                                    if (materialEntities.isEmpty()) {
                                        subCategorieIterator.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
