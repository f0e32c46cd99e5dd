/*
 * Shows the downloaded materials of one category and lets the user pick materials and delete them.
 * For the camera advanced filter sub-module it instead merges the materials of four categories.
 * onCreate reads the arguments written by newInstance, and onViewCreated builds the list and
 * adapter through initRecyclerView. onDataChanged fills the adapter from a ModuleCatalog and marks
 * the data as loaded, and refreshView then switches between the empty tip and the list and pushes
 * the title and counts to callback. Deletion goes from refreshCurrentPage's confirm dialog to
 * DeleteMaterialsTask, which deletes off the main thread and refreshes the adapter afterwards.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.MatrixCallback;
import com.renvozo.event.TitleEvent;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.modularmaterialcenter.MaterialLayoutHelper;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.common.RecycleViewCacheFragment;

import display.DensityUtils;
import app.async.BackgroundExecutor;
import app.material.MaterialDataControl;
import meltenor.ui.MaterialCategoryAdapter;
import app.util3.AppTools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.greenrobot.eventbus.EventBus;

public class MaterialManagerFragment extends BaseMaterialManagerFragment implements MatrixCallback {

    /**
     * Created in initRecyclerView; setPageVisible, refreshView and refreshCurrentPage dereference
     * it without a null check, so they need that call first.
     */
    private MaterialCategoryAdapter materialAdapter;
    private View emptyTipView;
    private RecyclerView recyclerView2;
    private long categoryId;
    private Category category;
    /**
     * Set only by onDataChanged; until then refreshView keeps the list visible instead of the
     * empty tip.
     */
    private boolean dataLoaded = false;
    private View goCenterView;
    private long subModuleId;

    /**
     * The typeId and subModuleId keys written here are read back in onCreate, and typeId also in
     * getRoundedCornerRadius.
     */
    public static MaterialManagerFragment newInstance(long typeId, long subModuleId, String title, boolean fromMelteNor) {
        MaterialManagerFragment fragment = new MaterialManagerFragment();

        Bundle args = new Bundle();
        args.putLong("subModuleId", subModuleId);
        args.putLong("typeId", typeId);
        args.putString("extra_title", title);
        args.putBoolean("fromMelteNor", fromMelteNor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A material qualifies only if its download status equals 2 and its category matches this
     * page; after that, if the adapter exists, the adapter's canSelect decides.
     */
    @Override
    public boolean containsEntity(MaterialEntity materialEntity) {
        // 仅显示已下载完毕的素材
        if (materialEntity.getDownloadStatus() != 2) {
            return false;
        }

        if (materialEntity.getCategoryId() != categoryId) {
            return false;
        }

        if (materialEntity.getCategoryId() != categoryId) {
            return false;
        }
        // A matching entity means the page has content, so the list is shown and the empty tip
        // hidden before asking the adapter.
        if (materialAdapter != null) {
            emptyTipView.setVisibility(View.GONE);
            recyclerView2.setVisibility(View.VISIBLE);
            if (getEnabled() && callback != null) {
                callback.onLoadingChanged(true);
            }
            return materialAdapter.canSelect(materialEntity);
        }
        return false;
    }

    /**
     * Reads typeId straight from the arguments; a missing key falls back to NON_EXIST, which never
     * equals FILTER, so the radius is 0.
     */
    @Override
    protected int getRoundedCornerRadius() {
        // 仅有滤镜分类中的图片需要使用带圆角的bitmap
        if (getArguments().getLong("typeId",
                Category.NON_EXIST.getCategoryId()) == Category.FILTER.getCategoryId()) {
            // Only the filter category gets rounded thumbnails; the corner dimension is passed
            // through DensityUtils.convertDimension.
            return DensityUtils.convertDimension(getContext(),
                    getResources().getDimension(R.dimen.meitu_material_center__material_manage_item_material_pic_bg_corner));
        } else {
            return 0;
        }
    }

    @Override
    protected RecycleViewCacheFragment.ListType getListType() {

        // Stickers and magic pens always use four columns; other categories use three on screens
        // narrower than 720 (for example 719 gives MATERIALS_3C, 720 gives MATERIALS_4C).
        if (category == Category.STICKER || category == Category.MAGIC_PEN) {
            return RecycleViewCacheFragment.ListType.MATERIALS_4C;
        } else {
            if (DensityUtils.getScreenWidth() < 720) {
                return RecycleViewCacheFragment.ListType.MATERIALS_3C;
            } else {
                return RecycleViewCacheFragment.ListType.MATERIALS_4C;
            }
        }
    }

    @Override
    public boolean hasPendingChanges() {
        // Nonzero span count counts as having content; refreshView uses this to choose between the
        // empty tip and the list, and to report loading.
        return materialAdapter != null && materialAdapter.getSpanCount() > 0;
    }

    @Override
    public void onDataChanged(ModuleCatalog moduleCatalog) {
        // Ignored until initRecyclerView has created the adapter, so data arriving earlier is
        // dropped.
        if (materialAdapter != null) {
            List<SubCategoryEntity> categoryEntities;
            // 相机高级滤镜页面需要合并多个分类的素材
            if (subModuleId == SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId()) {
                categoryEntities = new ArrayList<>();

                final CategoryEntity filterM = (moduleCatalog == null ? null : moduleCatalog.getCategoryEntityByCategory(Category.CAMERA_ADVANCED_FILTER_M));
                final CategoryEntity filterT = (moduleCatalog == null ? null : moduleCatalog.getCategoryEntityByCategory(Category.CAMERA_ADVANCED_FILTER_T));
                final CategoryEntity filterV = (moduleCatalog == null ? null : moduleCatalog.getCategoryEntityByCategory(Category.CAMERA_ADVANCED_FILTER_V));
                final CategoryEntity filterS = (moduleCatalog == null ? null : moduleCatalog.getCategoryEntityByCategory(Category.CAMERA_ADVANCED_FILTER_S));


                if (filterM != null) {
                    categoryEntities.addAll(filterM.getAllCategoryMaterials());
                }
                if (filterT != null) {
                    categoryEntities.addAll(filterT.getAllCategoryMaterials());
                }
                if (filterV != null) {
                    categoryEntities.addAll(filterV.getAllCategoryMaterials());
                }
                if (filterS != null) {
                    categoryEntities.addAll(filterS.getAllCategoryMaterials());
                }
            } else {
                // A null catalog or an unknown category yields an empty list, so the adapter is
                // cleared rather than left showing old entries.
                CategoryEntity cs = null;
                if (moduleCatalog != null) {
                    cs = moduleCatalog.getCategoryEntityByCategory(category);
                }
                if (cs != null) {
                    categoryEntities = cs.getAllCategoryMaterials();
                } else {
                    categoryEntities = new ArrayList<>();
                }
            }

            // The order matters: set the data, redraw, expand the groups, then mark data as loaded
            // so refreshView can show the empty tip if nothing arrived.
            materialAdapter.setSubCategories(categoryEntities);
            materialAdapter.notifyDataSetChanged();
            materialAdapter.expandAll();
            dataLoaded = true;
            if (getEnabled()) {
                onFinished();
            }
        }
    }

    @Override
    public void setInteractive(boolean interactive) {
        if (materialAdapter != null) {
            // Forwarded unchanged to the adapter's onUpdatingChanged.
            materialAdapter.onUpdatingChanged(interactive);
        }
    }

    public void refreshView() {

        // Returns early when getActivitySafe gives null, so views and string resources are not
        // touched once the fragment has no activity.
        if (getActivitySafe() == null) {
            return;
        }
        boolean hasPendingChanges = hasPendingChanges();
        // The empty tip appears only after data has loaded and the adapter has no spans; before
        // the first load the list stays visible.
        if (dataLoaded && !hasPendingChanges) {
            emptyTipView.setVisibility(View.VISIBLE);
            recyclerView2.setVisibility(View.GONE);
        } else {
            emptyTipView.setVisibility(View.GONE);
            recyclerView2.setVisibility(View.VISIBLE);
        }

        if (callback != null) {
            callback.onLoadingChanged(hasPendingChanges);
        }

        if (callback != null) {
            // When the adapter is not updating, the title is the plain "choose" string; otherwise
            // updateChosenTitle shows the chosen count from the adapter.
            if (!materialAdapter.isUpdating()) {
                final String title = getString(R.string.meitu_material_center__material_choose);

                callback.setTitle(title);
            } else {
                updateChosenTitle(materialAdapter.getSpanCount(), materialAdapter.getColumnCount());
            }
        }
    }

    /**
     * Filter and camera advanced filter pages get MaterialManageAdapter3 with no decoration or
     * padding. Every other page gets MaterialManageAdapter2 with an item decoration and padding
     * that depends on the category.
     */
    public void initRecyclerView(View view) {
        recyclerView2 = view.findViewById(android.R.id.list);

        if (categoryId != Category.FILTER.getCategoryId() && subModuleId != SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId()) {
            final MaterialLayoutHelper.MaterialManagerItemDecoration itemDecoration = new MaterialLayoutHelper.MaterialManagerItemDecoration();
            materialAdapter = new MaterialManageAdapter2(getActivity(), recyclerView2, categoryId);
            recyclerView2.addItemDecoration(itemDecoration);

            // Frame poster, colour and simple frames, and every puzzle poster id from 1 to 9
            // inclusive, use the material border padding. The sides get border minus inner padding
            // (say 8px and 3px give 5px), plus a bottom padding for the last row.
            if (categoryId == Category.FRAME_POSTER.getCategoryId() || categoryId == Category.FRAME_COLOR.getCategoryId() || categoryId == Category.FRAME_SIMPLE.getCategoryId() || (categoryId >= Category.NEW_PUZZLE_POSTER_1.getCategoryId() && categoryId <= Category.NEW_PUZZLE_POSTER_9.getCategoryId())) {
                final Resources res = getActivity().getResources();
                int padding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_manager_material_border_padding)
                        - res.getDimensionPixelSize(R.dimen.meitu_material_center__material_manager_material_inner_padding);
                int lastLineBottomPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_manager_material_last_line_bottom_padding);
                recyclerView2.setPadding(padding, 0, padding, lastLineBottomPadding);
            } else {
                final Resources res = getActivity().getResources();
                // Other categories use the sticker paddings, with the same border-minus-inner rule
                // and no bottom padding.
                int padding = res.getDimensionPixelSize(R.dimen.meitu_material_center__sticker_border_padding)
                        - res.getDimensionPixelSize(R.dimen.meitu_material_center__sticker_inner_padding);
                recyclerView2.setPadding(padding, 0, padding, 0);

                // Stickers and magic pens also paint the manager_content container white.
                if (categoryId == Category.STICKER.getCategoryId() || categoryId == Category.MAGIC_PEN.getCategoryId()) {
                    int backgroundColor = getActivity().getResources().getColor(R.color.white);
                    view.findViewById(R.id.manager_content).setBackgroundColor(backgroundColor);
                }
            }
        } else {

            materialAdapter = new MaterialManageAdapter3(getActivity());
        }

        recyclerView2.setAdapter(materialAdapter);
        // The layout manager comes from the adapter, so the grid span setup matches what that
        // adapter lays out.
        recyclerView2.setLayoutManager(materialAdapter.getLayoutManager());
        // No item animator, so notifyDataSetChanged and expandAll redraw without the default
        // change animations.
        recyclerView2.setItemAnimator(null);

        materialAdapter.setHelper(new MaterialExpandableAdapter.ImageHelper() {

            @Override
            public void loadImage(String url, ImageView imageView) {
                // Every thumbnail goes through loadRoundedImage with true, using the radius from
                // getRoundedCornerRadius.
                loadRoundedImage(url, imageView, true);
            }

            @Override
            public void onItemRangeChanged(int count, int totalCount) {
                // Selection changes are not reported while this page is disabled.
                if (!getEnabled()) {
                    return;
                }
                // With nothing chosen, the title falls back to the plain "choose" string.
                // Otherwise the "has chosen" format gets totalCount, so 3 chosen gives that string
                // formatted with 3.
                if (totalCount == 0) {
                    if (callback != null) {
                        final String title = BaseApplication.getApplication().getResources().getString(R.string.meitu_material_center__material_choose);
                        callback.setTitle(title);
                        callback.onCountChanged(count, totalCount);
                    }
                } else {
                    final String title = String.format(BaseApplication.getApplication().getResources().getString(R.string.meitu_material_center__material_has_chosen_num),
                            totalCount);
                    if (callback != null) {
                        callback.setTitle(title);
                        callback.onCountChanged(count, totalCount);
                    }
                }

            }

        });

    }

    @Override
    public void onFinished() {
        refreshView();
    }

    @Override
    public void refreshCurrentPage() {
        // The selection is captured now, and the confirm button later deletes this same list.
        List<MaterialEntity> materialEntities = materialAdapter.getMaterials3();

        final Activity activity = getActivity();
        // No dialog is shown for a missing, finishing or destroyed activity, because it could not
        // attach to a window.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        if (materialEntities != null && materialEntities.size() > 0) {
            // Confirming starts DeleteMaterialsTask on the shared background executor and closes
            // the dialog; cancelling only closes it.
            AppTools.showTwoButtonDialog(activity, getString(R.string.delete),
                    getString(R.string.meitu_material_center__material_are_you_delete), getString(R.string.delete),
                    (dialog, which) -> {
                        DeleteMaterialsTask deleteTask = new DeleteMaterialsTask();
                        Executor executor = BackgroundExecutor.getExecutor();
                        deleteTask.executeOnExecutor(executor, materialEntities);

                        dialog.dismiss();
                    }, getString(R.string.meitu_cancel), (dialog, which) -> dialog.dismiss());
        } else {
            // With nothing selected, only an alert asking the user to choose materials is shown.
            new CommonAlertDialog.Builder(activity)
                    .setMessage(getString(R.string.meitu_material_center__material_choose_delete))
                    .setPositiveButton(getString(R.string.ok), null)
                    .setShowCloseButton(false)
                    .createWithStyle(1)
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fields are set before super.onCreate. Any override the base class calls during its
        // onCreate, such as getListType, therefore already sees category and subModuleId.
        categoryId = getArguments().getLong("typeId", Category.NON_EXIST.getCategoryId());
        category = Category.getCategory(categoryId);
        subModuleId = getArguments().getLong("subModuleId", SubModule.NON_EXIST.getSubModuleId());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without attaching, and the root background is then cleared.
        View view = inflater.inflate(R.layout.meitu_material_center__fragment_mateiral_manager, viewGroup, false);

        view.setBackgroundDrawable(null);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTipView = view.findViewById(R.id.v_material_manage_no_material_tip);
        goCenterView = view.findViewById(R.id.btn_go_center);
        // INVISIBLE hides the go-to-center button but keeps its layout space.
        goCenterView.setVisibility(View.INVISIBLE);
        // initRecyclerView must come before setPageVisible, which calls the adapter directly.
        initRecyclerView(view);
        setPageVisible(true);
        // An enabled page switches the host into choose mode and draws its first title and empty
        // or list state immediately.
        if (getEnabled()) {
            if (callback != null) {
                callback.onChooseModeChanged(true);
            }

            refreshView();
        }

    }

    @Override
    public void setPageVisible(boolean isPageVisible) {
        // Must run after initRecyclerView; visibility is stored as the adapter's updating flag,
        // which refreshView reads to pick the title.
        materialAdapter.setUpdating(isPageVisible);
    }

    @Override
    protected RecycleViewCacheFragment.FetcherType getFetcherType() {
        return RecycleViewCacheFragment.FetcherType.NET_FETCHER;
    }

    /**
     * The top bar controller is ignored by this page.
     */
    @Override
    public void setTabController(ActivityMaterialManager.TopBarController topBarController) {
    }

    /**
     * The same title logic as the helper's onItemRangeChanged, with strings from this fragment.
     * value is passed through to onCountChanged, and count 0 gives the plain title.
     */
    private void updateChosenTitle(int value, int count) {
        final String title;
        if (count == 0) {
            if (callback != null) {
                title = getString(R.string.meitu_material_center__material_choose);
                callback.setTitle(title);
                callback.onCountChanged(value, count);
            }
        } else {
            title = String.format(getString(R.string.meitu_material_center__material_has_chosen_num), count);
            if (callback != null) {
                callback.setTitle(title);
                callback.onCountChanged(value, count);
            }
        }
    }

    /**
     * onPreExecute shows a blocking waiting dialog, and doInBackground deletes the first list
     * passed in. onPostExecute refreshes the adapter after a successful delete and dismisses the
     * dialog either way.
     */
    private class DeleteMaterialsTask extends AsyncTask<List<MaterialEntity>, Void, Boolean> {

        /**
         * Stays null when onPreExecute found no usable activity, so onPostExecute checks it before
         * dismissing.
         */
        private WaitingDialog progressDialog;

        @SafeVarargs
        @Override
        protected final Boolean doInBackground(List<MaterialEntity>... lists) {
            // A null varargs array returns false, so onPostExecute skips the adapter refresh.
            if (lists == null) {
                return false;
            }
            // Downloaded-state updating is turned off only for the camera sticker category and on
            // for all others.
            boolean updateDownloaded = category != Category.CAMERA_STICKER;
            return MaterialDataControl.deleteMaterials(lists[0], updateDownloaded,
                    (categoryName, tabName) -> reportDeleteEvent(categoryName, tabName));
        }


        /**
         * 素材清除事件上报
         */
        private void reportDeleteEvent(String categoryName, String tabName) {
            // Each reported deletion is logged as a "sourcedelete" event. It is also posted on the
            // default EventBus as a TitleEvent, with the tab name as title and the category name
            // as subtitle.
            EventReporter.onEvent("sourcedelete",
                    categoryName,
                    tabName);
            TitleEvent titleEvent = new TitleEvent();
            titleEvent.setTitle(tabName);
            titleEvent.setSubtitle(categoryName);
            EventBus.getDefault().post(titleEvent);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs only on a true result, and only while the adapter still exists.
            if (aBoolean != null && aBoolean && materialAdapter != null) {
                int oldCount = materialAdapter.getSpanCount();
                int newCount = materialAdapter.getColumnCount();

                // The remaining selection is passed to the host only when the column count is
                // positive.
                if (callback != null && newCount > 0) {
                    List<MaterialEntity> materialEntities = materialAdapter.getMaterials3();
                    callback.onMaterialsSelected(materialEntities);
                }

                // When span and column counts match, the adapter is refreshed in place. Otherwise
                // more items are loaded and interaction is turned off through
                // setInteractive(false).
                if (oldCount == newCount) {
                    materialAdapter.refresh3();
                    materialAdapter.notifyDataSetChanged();
                } else {
                    materialAdapter.loadMore();
                    setInteractive(false);
                }
                materialAdapter.expandAll();

                // The view is refreshed unless the host reports it is still loading.
                if (callback == null || !callback.isLoading()) {
                    refreshView();
                }
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // As in refreshCurrentPage, no dialog is shown for a missing, finishing or destroyed
            // activity, and the task still runs without it.
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (activity.isDestroyed()) {
                return;
            }

            progressDialog = new WaitingDialog(activity);
            // The dialog cannot be dismissed by touch or back while deletion runs.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

}
