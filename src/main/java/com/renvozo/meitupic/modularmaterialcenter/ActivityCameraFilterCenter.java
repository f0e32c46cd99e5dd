/*
 * Shows the advanced camera filter packages as a vertical list, loaded asynchronously through
 * MaterialDataControl while a waiting dialog is shown. A loaded ModuleCatalog goes through
 * handleDataResult to the UI thread. There refreshFilterView takes the packages of four filter
 * categories, sorts them, marks new ones, drops materials and packages outside the caller's scope
 * and hands the result to FilterAdapter. Tapping a package opens its detail screen for a result,
 * which is passed straight back to this screen's caller. Packages that scroll into view are
 * collected by an exposure helper and reported once each on destroy, and the list's scroll state
 * is cached across visits when entered with enterFrom 1.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvozo.common.ConfigFlags;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryAdvancedCameraFilter;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ListUtils;
import com.renvozo.util.RecyclerViewExposureHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.material.MaterialDataControl;

import app.bridge.MelteNorLauncher;

import app.font.TypefaceLoader;

import frame.GlideRequestsFactory;

import notch.ActivityCallbacks;

import toast.ToastUtil;

import utils.NetworkUtils;

import logging.Logger2;

public class ActivityCameraFilterCenter
        extends AbsWebviewH5Activity
        implements View.OnClickListener, ActivityCallbacks {

    private static final String TAG = "ActivityCameraFilterCenter";
    /**
     * Key under which the list's saved view hierarchy state is kept in ViewStateCache.states
     * between visits.
     */
    private static final String SP_CAMERA_FILTER_CENTER = "CameraFilterMaterial";
    //当前入口下素材统一要求的 supportScope
    private int supportScope = 0;


    /**
     * Catalog object handed to MaterialDataControl.asyncFetch; loaded data comes back as the
     * catalog passed to the listener callbacks.
     */
    private ModuleCatalog materialData = new ModuleCatalog();
    /**
     * Set once data has been applied; after that showLoadError no longer shows error tips.
     */
    private boolean dataLoaded = false;
    private RecyclerView filterList;
    private FilterAdapter adapter;
    /**
     * Backing list for FilterAdapter and the exposure helper; updateFilterList replaces it with a
     * new list rather than changing it in place.
     */
    private List<SubCategoryEntity> subCategoryEntities = new ArrayList<>();
    private WaitingDialog waitingDialog6;
    private View emptyView;
    private Long subModuleId;
    /**
     * 1 turns on saving and restoring the scroll state; 0 when the extra is absent.
     */
    private int enterFrom;
    /**
     * Which screen opened this one; defaults to 2 when the extra is absent, and drives
     * supportScope, the scope filtering, the footer row and the source sent with exposure events.
     */
    private int fromModule = 2;
    private final DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions().crossFade(150);
    private RecyclerViewExposureHelper<SubCategoryEntity, BaseBean> pageLoader;
    /**
     * Collects every exposure report for this visit; duplicates are collapsed only when the events
     * are sent in onDestroy.
     */
    private List<BaseBean> filterBeans = new ArrayList<>();

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_camera__filter_center);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            enterFrom = bundle.getInt("ENTER_FROM_VALUE_FOR_SHOW", 0);
            fromModule = bundle.getInt("extra_from_module", 2);
        }
        // Materials with a nonzero supportScope must match this value; e.g. fromModule 1 gives
        // scope 1, and any other value, including 3 and 4, gives 2.
        if (fromModule == 1) {
            supportScope = 1;
        } else {
            supportScope = 2;
        }

        subModuleId = SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId();
        // initView must run first: initData shows waitingDialog6 and the exposure helper wraps
        // filterList, and both are created there.
        initView();
        initData();
        initPageLoader();
    }

    @UiThread
    private void updateFilterList(@Nullable List<SubCategoryEntity> items) {
        // A null or empty input yields an empty list, so the adapter shows only its footer row.
        if (ListUtils.isEmpty(items)) {
            this.subCategoryEntities = new ArrayList<>();
        } else {
            this.subCategoryEntities = new ArrayList<>(items);
        }
        // A fresh adapter is attached on each update rather than notifying the old one, and the
        // exposure helper is then asked to schedule a report for the new rows.
        if (this.filterList != null) {
            adapter = new FilterAdapter(this);
            this.filterList.setAdapter(adapter);
            pageLoader.scheduleReport();
        } else if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    //该界面初始的时候，查看是否有统计界面展示次数统计，并进行统计
    private void initPageLoader() {
        // Exposure helper over filterList: it reads rows from getItems, turns each exposed row
        // into a FilterPackageBean through createStatistic and passes batches of them to onReport.
        pageLoader = new RecyclerViewExposureHelper<SubCategoryEntity, BaseBean>(filterList) {

            @Override
            @Nullable
            protected BaseBean createStatistic(int position, @NonNull SubCategoryEntity item) {
                // Only the sub-category id is recorded; it is the key by which
                // reportFilterPackageShow removes duplicates.
                FilterPackageBean resultBean = new FilterPackageBean();
                resultBean.subCategoryId = item.getSubCategoryId();
                return resultBean;
            }

            @Override
            @Nullable
            protected SubCategoryEntity getItem(int position) {
                return null;
            }

            @Override
            @Nullable
            protected List<SubCategoryEntity> getItems() {
                // Returns the live field, so the helper always sees the list most recently set by
                // updateFilterList.
                return subCategoryEntities;
            }

            @Override
            protected void onReport(@NonNull List<BaseBean> beanList) {
                // Only collects the beans; the events are sent from onDestroy.
                filterBeans.addAll(beanList);
            }
        };
    }

    private void initView() {
        filterList = findViewById(R.id.filter_list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        filterList.setLayoutManager(manager);
        // Scroll state is restored only when entered with enterFrom 1, matching the save in
        // onDestroy; the restore is posted so it runs after onCreate has finished setting up the
        // list.
        if (enterFrom == 1) {
            SparseArray<Parcelable> array = com.renvozo.meitupic.meltenor.selector.ViewStateCache.states.get(SP_CAMERA_FILTER_CENTER);
            if (array != null) {
                filterList.post(() -> restoreListState(array));
            }
        }
        emptyView = findViewById(R.id.unnetwork);
        // 显示的弹窗
        waitingDialog6 = new WaitingDialog(this);
        // Touching outside does not dismiss the dialog, but it stays cancelable, so back cancels
        // it and onDialogCancel clears the pending download state.
        waitingDialog6.setCanceledOnTouchOutside(false);
        waitingDialog6.setCancelable(true);
        waitingDialog6.setOnCancelListener(this::onDialogCancel);
        waitingDialog6.setOnKeyListener(this::onDialogKey);

        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_toolbar_title)).setText(R.string.more_filter);
    }

    private void initData() {
        // Shown before fetching; it is dismissed when processing ends, when data is applied or on
        // failure, whichever comes first.
        waitingDialog6.show();
        MaterialDataControl.asyncFetch(materialData, 8, subModuleId, new MaterialDataControl.FetchDataListener() {

            @Override
            public void onProcessing(boolean isProcessing) {
                // Callbacks route every view change through securelyRunOnUiThread rather than
                // touching views directly.
                if (!isProcessing) {
                    securelyRunOnUiThread(this::dismissDialog);
                }
            }

            @Override
            public void onSuccess(ModuleCatalog result) {
                handleDataResult(result);
            }

            @Override
            public void onPreFetched(ModuleCatalog result) {
                handleDataResult(result);
            }

            @Override
            public void onFailure(int errorCode) {
                securelyRunOnUiThread(() -> showFailure(errorCode));
            }

            private void dismissDialog() {
                if (waitingDialog6.isShowing()) {
                    waitingDialog6.dismiss();
                }
            }

            private void showFailure(int errorCode) {
                // The error tip is skipped once data has been applied, but the list is still
                // hidden and the empty view still shown below.
                showLoadError(errorCode);

                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (filterList != null) {
                    filterList.setVisibility(View.GONE);
                }
                if (waitingDialog6.isShowing()) {
                    waitingDialog6.dismiss();
                }
            }
        });
    }

    private void handleDataResult(ModuleCatalog result) {
        // Clears the sub-module's new flag on the calling thread, before the UI work is posted.
        MaterialDataControl.setSubModuleNew(subModuleId, false);
        securelyRunOnUiThread(() -> applyMaterialData(result));
    }

    private void applyMaterialData(ModuleCatalog result) {
        // Logs the number of module entries, or 0 when the result or its entry list is null.
        PugLog.recordLevel1(TAG, "data:" + (result == null || result.getModuleEntities() == null ? 0 : result.getModuleEntities().size()));
        refreshFilterView(result);
        dataLoaded = true;
        if (waitingDialog6.isShowing()) {
            waitingDialog6.dismiss();
        }
    }

    /**
     * Orders by descending online sort value; e.g. values 10, 30, 20 come out as 30, 20, 10.
     */
    private static int compareByOnlineSort(SubCategoryEntity o1, SubCategoryEntity o2) {
        return o2.getOnlineSort() - o1.getOnlineSort();
    }

    /**
     * Returns null when the catalog has no sub-module with the advanced camera filter id or that
     * sub-module has no categories; otherwise it returns the sub-categories of the four advanced
     * filter categories, which may be an empty list.
     */
    private List<SubCategoryEntity> extractCameraFilters(ModuleCatalog materialData) {

        SubModuleEntity subModule = null;
        List<ModuleEntry> moduleEntities = materialData.getModuleEntities();
        if (moduleEntities != null) {
            for (ModuleEntry moduleEntry : moduleEntities) {
                List<SubModuleEntity> subModules = moduleEntry.getSubModules();
                if (subModules != null) {
                    for (SubModuleEntity sub : subModules) {
                        // break leaves only the inner loop, so when several module entries hold a
                        // matching sub-module, the one found last is used.
                        if (sub.getSubModuleId() == SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId()) {
                            subModule = sub;
                            break;
                        }
                    }
                }

            }
        }

        List<CategoryEntity> itemList = subModule == null ? null : subModule.getCategories();
        if (itemList == null) {
            return null;
        }

        List<SubCategoryEntity> filters = new ArrayList<>();
        for (CategoryEntity item : itemList) {
            final long categoryId = item.getCategoryId();
            if (categoryId == Category.CAMERA_ADVANCED_FILTER_M.getCategoryId() ||
                    categoryId == Category.CAMERA_ADVANCED_FILTER_T.getCategoryId() ||
                    categoryId == Category.CAMERA_ADVANCED_FILTER_V.getCategoryId() ||
                    categoryId == Category.CAMERA_ADVANCED_FILTER_S.getCategoryId()) {
                // Inserting at size() appends, so category order is kept until the sort.
                filters.addAll(filters.size(), item.getAllCategoryMaterials());
            }
        }
        // Collections.sort is stable, so packages with equal sort values keep their category
        // order.
        Collections.sort(filters, (o1, o2) -> compareByOnlineSort(o1, o2));
        return filters;
    }

    /**
     * Plain explicit intent with no extras, so the opened screen falls back to enterFrom 0 and
     * fromModule 2.
     */
    @ExportedMethod
    public static Intent getActivityCameraFilterCenterIntent(Context context) {
        return new Intent(context, ActivityCameraFilterCenter.class);
    }

    private void restoreListState(SparseArray<Parcelable> array) {
        try {
            // Any failure while restoring cached state is logged and ignored, leaving the list at
            // its default position.
            this.filterList.restoreHierarchyState(array);
        } catch (Throwable e) {
            Logger2.printThrowable(TAG, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On a result of RESULT_OK from the detail screen, the chosen module, category,
        // sub-category and material ids are copied into a new result and this screen closes,
        // passing them on to its own caller. data must be non-null here; missing long extras read
        // as 0 and a missing id array as null.
        if (resultCode == RESULT_OK) {

            long moduleId = data.getLongExtra("extra_function_on_module_id", 0);
            long categoryId = data.getLongExtra("extra_function_on_category_id", 0);
            long subCategoryId = data.getLongExtra("extra_function_sub_category_id", 0);
            long[] materialIds = data.getLongArrayExtra("extra_function_material_ids");

            Intent intent = new Intent();
            intent.putExtra("extra_function_on_module_id", moduleId);
            intent.putExtra("extra_function_on_category_id", categoryId);
            intent.putExtra("extra_function_sub_category_id", subCategoryId);
            intent.putExtra("extra_function_material_ids", materialIds);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Runs on every cancel of the waiting dialog, including the one triggered from onDialogKey.
     */
    private void onDialogCancel(DialogInterface dialog) {
        MaterialDataControl.clearDownloadState(subModuleId);
    }

    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back while the dialog is showing cancels it and closes the screen; returning false
        // leaves the key event unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && waitingDialog6.isShowing()) {
            try {
                waitingDialog6.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
        return false;
    }

    private void showLoadError(int errorCode) {
        // Errors are silent once data is shown, so a failure that follows prefetched data shows no
        // tip.
        if (dataLoaded) {
            return;
        }
        // Code 1 shows the network error tip and 2 a generic toast; other codes show nothing.
        switch (errorCode) {
            case 1:

                NetworkUtils.showNetworkErrorTip(this, -2);
                break;
            case 2:

                ToastUtil.showResToast(R.string.meitu_material_center__unknown_error);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Saves the list's view state only when entered with enterFrom 1, overwriting any earlier
        // entry under the same key.
        if (this.filterList != null && enterFrom == 1) {
            SparseArray<Parcelable> whichView = new SparseArray<>();
            this.filterList.saveHierarchyState(whichView);
            com.renvozo.meitupic.meltenor.selector.ViewStateCache.states
                    .put(SP_CAMERA_FILTER_CENTER, whichView);
        }
        // Events are sent before super.onDestroy, once per visit.
        reportFilterPackageShow(filterBeans);
        super.onDestroy();
    }

    /**
     * Exposure record for one package; subCategoryId must be non-null, since
     * compareBySubCategoryId calls compareTo on it.
     */
    class FilterPackageBean extends BaseBean {
        Long subCategoryId;
    }

    /**
     * 进行滤镜包的显示个数上报
     *
     * @param beans
     */
    public void reportFilterPackageShow(List<BaseBean> beans) {
        HashMap<String, String> eventParam = new HashMap<>();
        // Every bean passed in must be a FilterPackageBean, as the comparator and the loop cast
        // it. The TreeSet drops beans with equal ids and sorts the rest; e.g. beans for ids 5, 3,
        // 5 become 3 and 5, giving two events in that order.
        Set filterPackageBeans = new TreeSet<FilterPackageBean>((o1, o2) -> compareBySubCategoryId(o1, o2));
        filterPackageBeans.addAll(beans);
        Iterator it = filterPackageBeans.iterator();
        while (it.hasNext()) {
            FilterPackageBean statistic = (FilterPackageBean) it.next();
            // The same map is reused for each event; 来源 is put only for fromModule 1, 2 or 3, so
            // for other values the events carry no source key.
            eventParam.put("滤镜包", "" + statistic.subCategoryId);

            if (fromModule == 1) {
                eventParam.put("来源", "美化");
            } else if (fromModule == 2) {
                eventParam.put("来源", "相机");
            } else if (fromModule == 3) {
                eventParam.put("来源", "素材中心");
            }
            EventReporter.onEvent("material_filterpackageshow", eventParam);
        }
    }

    private static int compareBySubCategoryId(FilterPackageBean o1, FilterPackageBean o2) {
        return o1.subCategoryId.compareTo(o2.subCategoryId);
    }

    /**
     * A null catalog hides the list and shows the empty view; a catalog with no matching packages
     * leaves the current list and its visibility unchanged.
     */
    @UiThread
    public void refreshFilterView(ModuleCatalog materialData) {

        if (materialData != null) {
            List<SubCategoryEntity> filters = extractCameraFilters(materialData);
            if (filters != null && filters.size() > 0) {

                // New flags are set from the material lists before scope filtering removes
                // anything.
                for (SubCategoryEntity model : filters) {
                    updateNewMaterialFlag(model);
                }

                filterMaterialsByScope(filters);
                this.updateFilterList(filters);
            }
        } else {
            if (this.filterList != null) {
                this.filterList.setVisibility(View.GONE);
            }
            if (this.emptyView != null) {
                this.emptyView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * 根据几个module的supportScope筛选CameraFilterCenter的material
     *
     * @param SubCategoryEntity
     */
    public void filterMaterialsByScope(List<SubCategoryEntity> SubCategoryEntity) {
        // Callers 3 and 4 skip this pass. For other callers a material is kept when its
        // supportScope is 0 or equals supportScope; e.g. with fromModule 1 (scope 1), materials of
        // scope 0 and 1 stay and scope 2 is removed. Removing at j and then decrementing j makes
        // the loop revisit the element that shifted into j.
        if (fromModule != 4 && fromModule != 3
                && SubCategoryEntity != null && SubCategoryEntity.size() != 0) {
            for (int i = 0; i < SubCategoryEntity.size(); i++) {
                SubCategoryEntity filterModel = SubCategoryEntity.get(i);
                if (filterModel != null) {
                    List<MaterialEntity> materials = filterModel.getMaterials();
                    if (materials == null || materials.size() == 0) {
                        continue;
                    }
                    for (int j = 0; j < materials.size(); j++) {
                        MaterialEntity filter = materials.get(j);
                        if (filter != null) {
                            PugLog.recordLevel1(TAG, "data material:" + filter.getMaterialId());
                            if (filter.getSupportScope() != 0 && filter.getSupportScope() != supportScope) {
                                materials.remove(j);
                                j--;
                            }
                        }
                    }
                    // A package is dropped when filtering emptied it, or when ConfigFlags.enabled
                    // is set and it needs login; packages whose material list was null or empty to
                    // begin with were skipped above and stay.
                    if (materials.size() == 0 || (ConfigFlags.enabled && filterModel.getNeedLogin() == 1)) {
                        if (i >= SubCategoryEntity.size() || i < 0) {
                            continue;
                        }
                        SubCategoryEntity.remove(i);
                        // Decrementing i rechecks the package that moved into this index.
                        i--;
                    }
                }
            }
        }
        //来自素材中心时，去掉仅相机可用的素材以及因此变空的分类
        if (fromModule == 3) {
            for (int i = 0; i < SubCategoryEntity.size(); i++) {
                SubCategoryEntity filterModel = SubCategoryEntity.get(i);
                if (filterModel != null) {
                    List<MaterialEntity> materials = filterModel.getMaterials();
                    if (materials == null || materials.size() == 0) {
                        continue;
                    }
                    for (int j = 0; j < materials.size(); j++) {
                        MaterialEntity filter = materials.get(j);
                        if (filter != null) {
                            PugLog.recordLevel1(TAG, "data material:" + filter.getMaterialId());
                            if (filter.getSupportScope() == 1) {
                                materials.remove(j);
                                j--;
                            }
                        }
                    }
                }
            }
            // Second pass: unlike the first block, any package whose list is now empty or null is
            // removed, including ones that were empty before filtering.
            for (int i = 0; i < SubCategoryEntity.size(); i++) {
                SubCategoryEntity filterModel = SubCategoryEntity.get(i);
                if (filterModel != null) {
                    List<MaterialEntity> materials = filterModel.getMaterials();
                    if (materials == null || materials.size() == 0) {
                        SubCategoryEntity.remove(i);
                        i--;
                    }
                }
            }
        }
    }


    private void updateNewMaterialFlag(SubCategoryEntity filterModel) {
        /// 只要含有一个新素材, 则父类也需要更新为新
        Boolean isNew = false;
        // A null material list, or one with only null entries, leaves the flag false.
        List<MaterialEntity> materials = filterModel.getMaterials();
        if (materials != null) {
            for (int i = 0; i < materials.size(); i++) {
                MaterialEntity m = materials.get(i);
                if (m != null && m.isMelteNorNew()) {
                    isNew = true;
                    break;
                }
            }
        }
        filterModel.setHasNewMaterial(isNew);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private RoundedCorners roundedCorners;

        FilterAdapter(Context mContext) {
            this.context = mContext;
            // Corner radius of 8 pixels that Glide applies to each preview image.
            roundedCorners = new RoundedCorners(8);
        }


        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType 1 is a package row; any other type, which is 2 for the last position,
            // inflates the footer layout.
            if (viewType == 1) {
                View convertView = LayoutInflater.from(context)
                        .inflate(R.layout.meitu_camera__filter_center_item, parent, false);
                return new FilterViewHolder(convertView);
            }
            View convertView = LayoutInflater.from(context)
                    .inflate(R.layout.meitu_material_center__filter_mini_program_layout, parent, false);
            return new MiniProgramViewHolder(convertView);
        }

        @Override
        public int getItemViewType(int position) {
            // The position equal to the package count is the extra footer row added by
            // getItemCount.
            if (position == subCategoryEntities.size()) {
                return 2;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            if (position == subCategoryEntities.size()) {
                // The footer text and click are set only when fromModule is 1, the view is a
                // TextView and the app language check returns 1; otherwise the inflated layout is
                // left as it is.
                if (fromModule == 1) {
                    final MiniProgramViewHolder miniViewHolder = (MiniProgramViewHolder) viewHolder;
                    if (miniViewHolder.itemView instanceof TextView) {
                        if (AppConfig.getInstance().getAppLanguage(BaseApplication.getApplication(), true) == 1) {
                            ((TextView) miniViewHolder.itemView).setText(Html.fromHtml(miniViewHolder.itemView.getContext().getString(R.string.meitu_material_center__mini_program_tips)));
                            // Tapping the footer hands off to ShareHelper to open an official
                            // account page.
                            miniViewHolder.itemView.setOnClickListener(v -> onShareClick(v));
                        }
                    }
                }
            } else {
                FilterViewHolder mHolder = (FilterViewHolder) viewHolder;
                // Guards against a position outside the current list by logging instead of
                // throwing.
                if (!ListUtils.isValidIndex(subCategoryEntities, position)) {
                    PugLog.recordLevel4(TAG, "onBindViewHolder mSubCategoryEntities position invalid: " + position);
                    return;
                }
                // Entries must be SubCategoryAdvancedCameraFilter instances for this cast; the
                // holder keeps the entry so its click listener knows which package to open.
                final SubCategoryAdvancedCameraFilter subCategory = (SubCategoryAdvancedCameraFilter) subCategoryEntities.get(position);
                mHolder.subCategory = subCategory;
                if (subCategory == null) {
                    return;
                }
                // Loads the detail image with the shared placeholder, rounded corners and a 150 ms
                // crossfade.
                GlideRequestsFactory.with(context).load(subCategory.getDetailImageUrl())
                        .placeholder(R.drawable.meitu_material_center__material_preview_item_bg_transparent_one_column)
                        .error(R.drawable.meitu_material_center__material_preview_item_bg_transparent_one_column)
                        .transform(roundedCorners).transition(transitionOptions).into(mHolder.filterImage);
                mHolder.titleText.setText(subCategory.getName());
                mHolder.titleText.setTypeface(TypefaceLoader.getTypeface("BoldSystemFontNoSerif", true));
                // 上方的 icon
                int type = subCategory.getType();
                // Types 0 and 2 always show their badge; type 1 shows the new badge only while
                // isNew is true and otherwise keeps the space with INVISIBLE; any other type
                // removes the badge with GONE.
                if (type == 0) {
                    mHolder.markImage.setVisibility(View.VISIBLE);
                    mHolder.markImage.setBackgroundResource(R.drawable.meitu_material_center__filter_hot);
                } else if (type == 1) {
                    if (subCategory.isNew()) {
                        mHolder.markImage.setVisibility(View.VISIBLE);
                        mHolder.markImage.setBackgroundResource(R.drawable.meitu_material_center__filter_new);
                    } else {
                        mHolder.markImage.setVisibility(View.INVISIBLE);
                    }
                } else if (type == 2) {
                    mHolder.markImage.setVisibility(View.VISIBLE);
                    mHolder.markImage.setBackgroundResource(R.drawable.meitu_material_center__filter_limit);
                } else {
                    mHolder.markImage.setVisibility(View.GONE);
                }

                String detailDescription = subCategory.getDetailDescription();
                // The text is reset to empty so a recycled holder does not keep another package's
                // description.
                if (!TextUtils.isEmpty(detailDescription)) {
                    mHolder.descriptionText.setText(detailDescription);
                } else {
                    mHolder.descriptionText.setText("");
                }
                List<MaterialEntity> materials = subCategory.getMaterials();
                // The count is the material list size after scope filtering.
                if (materials != null) {
                    String format = String.format(getResources().getString(R.string.meitu_material_center__filter_material_num), materials.size());
                    mHolder.numberText.setText(format);
                }
                String[] literalMaxMinNumberedCodeName = subCategory.getLiteralMaxMinNumberedCodeName();
                if (literalMaxMinNumberedCodeName != null) {
                    // One name is shown as it is; two or more show the first two joined by a dash,
                    // e.g. {"A1", "A6"} becomes A1-A6.
                    if (literalMaxMinNumberedCodeName.length == 1) {
                        mHolder.labelText.setText(literalMaxMinNumberedCodeName[0]);
                    } else if (literalMaxMinNumberedCodeName.length > 1) {
                        String labelText = literalMaxMinNumberedCodeName[0] + "-" + literalMaxMinNumberedCodeName[1];
                        mHolder.labelText.setText(labelText);
                    }
                }

                // Only the low 24 bits are used and any alpha is dropped, since Color.rgb makes
                // the colour opaque; e.g. 0x3A7BD5 gives red 58, green 123 and blue 213.
                int textBackgroundColor = subCategory.getTextBackgroundColor();
                int colorBlue = textBackgroundColor & 0x0000ff;
                int colorGreen = (textBackgroundColor & 0x00ff00) >> 8;
                int colorRed = (textBackgroundColor & 0xff0000) >> 16;

                mHolder.colorView.setBackgroundColor(Color.rgb(colorRed, colorGreen, colorBlue));
                mHolder.labelText.setTextColor(Color.rgb(colorRed, colorGreen, colorBlue));
            }

        }

        private void onShareClick(View view) {
            ShareHelper.openWeixinOfficialAccount(ActivityCameraFilterCenter.this);
        }

        @Override
        public int getItemCount() {
            // One extra row for the footer, so an empty list still shows one row.
            return subCategoryEntities.size() + 1;
        }

        public class FilterViewHolder extends RecyclerView.ViewHolder {

            TextView titleText;
            TextView descriptionText;
            ImageView filterImage;
            ImageView markImage;
            TextView numberText;
            ImageView colorView;
            TextView labelText;
            /**
             * Set on each bind that gets past the index check, possibly to null, and read by
             * ItemClickListener.
             */
            public SubCategoryEntity subCategory;

            FilterViewHolder(View itemView) {
                super(itemView);
                // One listener per holder; it reads subCategory at click time, so it follows
                // rebinding.
                itemView.setOnClickListener(new ItemClickListener());
                filterImage = itemView.findViewById(R.id.filter_img);
                titleText = itemView.findViewById(R.id.filter_title_tv);
                descriptionText = itemView.findViewById(R.id.filter_description_tv);
                markImage = itemView.findViewById(R.id.filter_mark_img);
                colorView = itemView.findViewById(R.id.filter_color);
                labelText = itemView.findViewById(R.id.filter_label_tv);
                numberText = itemView.findViewById(R.id.filter_number);
            }

            private class ItemClickListener implements View.OnClickListener {

                @Override
                public void onClick(View v) {
                    // Clears the new mark both in memory and through MaterialDataControl before
                    // opening the detail screen.
                    subCategory.setNew(false);
                    MaterialDataControl.setSubCategoryNewFlag(subCategory.getSubCategoryId(), false);

                    Bundle bundle = new Bundle();
                    bundle.putLong("key_enter_from_value_for_show_type", 1L);
                    bundle.putLong("intent_extra_sub_module_id", SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId());
                    bundle.putLong("intent_extra_sub_category_id", subCategory.getSubCategoryId());
                    bundle.putInt("extra_from_module", fromModule);
                    Intent intent = MelteNorLauncher.getCameraFilterDetailIntent(context);
                    intent.putExtras(bundle);
                    // The result comes back through onActivityResult, which checks only the result
                    // code.
                    startActivityForResult(intent, 375);

                }

            }

        }

        /**
         * Holder for the footer row; its content is set in onBindViewHolder.
         */
        public class MiniProgramViewHolder extends RecyclerView.ViewHolder {
            public MiniProgramViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
