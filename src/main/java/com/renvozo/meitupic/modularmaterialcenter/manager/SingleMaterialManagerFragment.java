/*
 * Manages the downloaded materials of one category, given by the typeId argument, in a grid with
 * select-all and delete controls. onViewCreated reads the arguments, binds the toolbar and
 * buttons, builds MaterialManageAdapter2 in initRecycler, then feeds it the stored sub-categories;
 * setSubCategories does the same when data arrives later. refreshView either goes back, when data
 * was delivered but nothing is left, or shows the list with a title that reflects the selection.
 * The delete button confirms and runs DeleteMaterialsTask, which removes custom cutout stickers
 * through their helper, deletes all selected materials, then resets selection mode and refreshes
 * the view.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.async.BackgroundExecutor;
import app.material.MaterialDataControl;
import app.util3.AppTools;
import app.webhandler.CommandDispatcher;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.modularmaterialcenter.MaterialLayoutHelper;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.common.RecycleViewCacheFragment;
import com.renvozo.meitupic.modularmaterialcenter.script.RedirectMelteNorScript;
import com.renvozo.util.ActivityStateUtils;

import java.util.List;
import org.greenrobot.eventbus.EventBus;

/**
 * 素材管理页
 */
public class SingleMaterialManagerFragment extends BaseMaterialManagerFragment implements View.OnClickListener {

    private View emptyView;
    /**
     * Set in onAttach only when the host context implements BackListener, and cleared in onDetach;
     * onClick and refreshView call onBack on it directly, so the host must implement it.
     */
    private BackListener backListener;
    private TextView titleView;
    private ImageButton backButton;
    private Button selectAllButton;
    private Button deleteButton;
    private Button goCenterButton;
    /**
     * Toggled against goCenterButton by setEmptyVisible: one is shown while the other is hidden.
     */
    private View contentArea;
    private RecyclerView recyclerView5;
    private MaterialManageAdapter2 adapter;
    /**
     * From the "typeId" argument, defaulting to Category.NON_EXIST's id, and 0 when there are no
     * arguments at all. It is passed to the adapter and checked by containsEntity.
     */
    private long categoryId;
    private List<SubCategoryEntity> subCategories;
    /**
     * Becomes true in refreshSubCategories once an adapter has received the sub-categories;
     * refreshView then treats an empty adapter as nothing left and leaves the page.
     */
    private boolean hasData;
    /**
     * Read with getBoolean(key), so it is false when the argument is absent.
     */
    private boolean fromMelteNor;

    @Override
    protected RecycleViewCacheFragment.ListType getListType() {
        return RecycleViewCacheFragment.ListType.MATERIALS_4C;
    }

    @Override
    public boolean containsEntity(final MaterialEntity entity) {
        // Only entities whose download status is 2 and whose category matches categoryId pass; any
        // other entity returns false without touching views.
        if (entity.getDownloadStatus() != 2) {
            return false;
        }
        if (entity.getCategoryId() != categoryId) {
            return false;
        }
        if (entity.getCategoryId() != categoryId) {
            return false;
        }
        // A matching entity also changes views as a side effect: the list is shown, the content
        // area too when getEnabled() is true, and the answer comes from adapter.canSelect.
        if (adapter != null) {
            emptyView.setVisibility(View.GONE);
            recyclerView5.setVisibility(View.VISIBLE);
            if (getEnabled()) {
                setEmptyVisible(true);
            }
            return adapter.canSelect(entity);
        }
        return false;
    }

    @Override
    public boolean hasPendingChanges() {
        // Content means the adapter's total count is above zero; before initRecycler this is
        // false.
        return adapter != null && adapter.getTotalCount() > 0;
    }

    /**
     * true shows the content area and hides the go-to-center button, and false does the reverse.
     * refreshView passes hasItem, so the content shows only when there are materials.
     */
    private void setEmptyVisible(boolean visible) {
        if (!visible) {
            contentArea.setVisibility(View.GONE);
            goCenterButton.setVisibility(View.VISIBLE);
        } else {
            contentArea.setVisibility(View.VISIBLE);
            goCenterButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataChanged(final ModuleCatalog moduleCatalog) {
    }

    @Override
    public void setInteractive(boolean enabled) {
        // Forwards the flag to the adapter's onUpdatingChanged. It is used by the select-all
        // toggle and by DeleteMaterialsTask after a delete.
        if (adapter != null) {
            adapter.onUpdatingChanged(enabled);
        }
    }

    @Override
    public void setPageVisible(final boolean visible) {
        // Calls the adapter without a null check, so it must only run after initRecycler, as
        // onViewCreated does.
        adapter.setUpdating(visible);
    }

    public void refreshView() {
        // Does nothing while the fragment has no activity.
        if (getActivitySafe() == null) {
            return;
        }
        boolean hasItem = hasPendingChanges();
        // Data delivered with no items left means the page goes back through backListener.
        // Otherwise the list and content are shown and the title follows the selection: e.g.
        // updating with 10 items and 3 selected shows the chosen-count text formatted with 3.
        if (hasData && !hasItem) {
            backListener.onBack();
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView5.setVisibility(View.VISIBLE);
            setEmptyVisible(hasItem);
            if (!adapter.isUpdating()) {
                setTitle(getString(R.string.meitu_material_center__material_choose));
            } else {
                updateTitleAndCount(adapter.getTotalCount(), adapter.getMaterials3().size());
            }
        }
    }

    public void closePage() {
        // Builds a redirect URL, dispatches it through CommandDispatcher on the host activity,
        // then finishes that activity so this page closes.
        final String url = RedirectMelteNorScript.buildMelteNorUrl(null);
        CommandDispatcher.handleCommandUrl(getHostActivity(), url);
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    public void initRecycler(View view) {
        recyclerView5 = (RecyclerView) view.findViewById(android.R.id.list);
        adapter = new MaterialManageAdapter2(getHostActivity(), recyclerView5, categoryId);
        recyclerView5.addItemDecoration(new MaterialLayoutHelper.MaterialManagerItemDecoration());
        Resources resources = getHostActivity().getResources();
        // Side padding is the sticker border padding minus the inner padding, e.g. 12px − 4px
        // gives 8px left and right, with no top or bottom padding.
        int padding = resources.getDimensionPixelSize(R.dimen.meitu_material_center__sticker_border_padding)
                - resources.getDimensionPixelSize(R.dimen.meitu_material_center__sticker_inner_padding);
        recyclerView5.setPadding(padding, 0, padding, 0);

        // The fragment root's background is cleared in onCreateView, so the content container is
        // painted white here.
        final int color = getHostActivity().getResources().getColor(R.color.white);
        view.findViewById(R.id.manager_content).setBackgroundColor(color);
        recyclerView5.setAdapter(adapter);
        recyclerView5.setLayoutManager(adapter.getLayoutManager());
        // With no item animator, notifyDataSetChanged redraws without change animations.
        recyclerView5.setItemAnimator(null);
        adapter.setHelper(new MaterialExpandableAdapter.ImageHelper() {

            @Override
            public void loadImage(final String url, final ImageView imageView) {
                loadImageWithTransition(url, imageView, true, true, false);
            }

            // Called by the adapter as the selection changes. Zero selected shows the plain choose
            // title; otherwise the chosen-count string is formatted with the number, e.g. 2. Both
            // branches then resync the select-all label and the delete button.
            @Override
            public void onItemRangeChanged(final int total, final int selected) {
                if (selected == 0) {
                    String selectString = BaseApplication.getApplication().getResources().getString(R.string.meitu_material_center__material_choose);
                    setTitle(selectString);
                    updateSelectAll(total, selected);
                } else {
                    String choseString = BaseApplication.getApplication().getResources().getString(R.string.meitu_material_center__material_has_chosen_num);
                    String delString = String.format(choseString, selected);
                    setTitle(delString);
                    updateSelectAll(total, selected);
                }
            }
        });
    }

    @Override
    public void refreshCurrentPage() {
        // The delete action: the current selection is read first, and nothing is shown when the
        // host activity is missing, finishing or destroyed, so no dialog is opened on a window
        // that is going away.
        final List<MaterialEntity> selectedMaterialEntities = adapter.getMaterials3();
        final Activity activity = getHostActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        // A non-empty selection gets a confirm dialog whose delete button starts
        // DeleteMaterialsTask on the BackgroundExecutor executor; cancel only dismisses.
        if (selectedMaterialEntities != null && selectedMaterialEntities.size() > 0) {
            AppTools.showTwoButtonDialog(activity, getString(R.string.delete),
                    getString(R.string.meitu_material_center__material_are_you_delete), getString(R.string.delete),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            new DeleteMaterialsTask().executeOnExecutor(BackgroundExecutor.getExecutor(), selectedMaterialEntities);
                            dialog.dismiss();
                        }
                    }, getString(R.string.meitu_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });

        } else {
            // An empty selection gets a notice with a single OK button and no close button, asking
            // the user to pick materials first.
            new CommonAlertDialog.Builder(activity)
                    .setMessage(getString(R.string.meitu_material_center__material_choose_delete))
                    .setPositiveButton(getString(R.string.ok), null)
                    .setShowCloseButton(false).createWithStyle(1).show();
        }
    }

    /**
     * Implemented by the host to leave this page; used by the back button and when no materials
     * remain.
     */
    public interface BackListener {
        void onBack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BackListener) {
            backListener = (BackListener) context;
        }
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.btn_back) {
            backListener.onBack();
        } else if (id == R.id.btn_material_manage_select) {
            //全选
            if (allSelected) {
                allSelected = false;
                selectAllButton.setText(R.string.meitu_material_center__select_all);
            } else {
                allSelected = true;
                selectAllButton.setText(R.string.meitu_material_center__unselect_all);
            }
            setInteractive(allSelected);
        } else if (id == R.id.btn_material_manage_del) {
            //删除素材
            refreshCurrentPage();
        } else if (id == R.id.btn_go_center) {
            closePage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meitu_material_center__fragment_single_material_manager, container, false);
        // Clears the root background; initRecycler paints the content container white instead.
        view.setBackgroundDrawable(null);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached host is no longer referenced.
        backListener = null;
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            // Without arguments categoryId stays 0 and fromMelteNor false, the field defaults.
            categoryId = getArguments().getLong("typeId", Category.NON_EXIST.getCategoryId());
            fromMelteNor = getArguments().getBoolean("fromMelteNor");
        }
        // 初始化views
        emptyView = view.findViewById(R.id.v_material_manage_no_material_tip);
        titleView = (TextView) view.findViewById(R.id.tv_toolbar_title);
        titleView.setText(R.string.material_manager);
        selectAllButton = (Button) view.findViewById(R.id.btn_material_manage_select);
        selectAllButton.setOnClickListener(this);
        deleteButton = (Button) view.findViewById(R.id.btn_material_manage_del);
        deleteButton.setOnClickListener(this);
        backButton = (ImageButton) view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        goCenterButton = (Button) view.findViewById(R.id.btn_go_center);
        // Starts invisible; setEmptyVisible later makes it VISIBLE or GONE.
        goCenterButton.setVisibility(View.INVISIBLE);
        goCenterButton.setOnClickListener(this);
        contentArea = view.findViewById(R.id.rll_material_manage_area);

        // Order matters: initRecycler creates the adapter that setPageVisible calls without a
        // check, and that refreshSubCategories needs in order to do anything.
        initRecycler(view);
        setPageVisible(true);
        refreshSubCategories();
    }

    private void refreshSubCategories() {
        // Runs from onViewCreated whether or not setSubCategories has been called; hasData is set
        // true in both cases, so an adapter with no items makes refreshView call onBack.
        if (adapter != null) {
            adapter.setSubCategories(subCategories);
            adapter.notifyDataSetChanged();

            adapter.expandAll();
            hasData = true;
            refreshView();
        }
    }

    /**
     * Keeps allSelected in step with the counts: e.g. total 5 and selected 5 switches the label to
     * unselect-all, and then 5 and 4 switches it back. The delete button is enabled only while at
     * least one item is selected.
     */
    public void updateSelectAll(final int total, final int selected) {
        if (allSelected && total != selected) {
            allSelected = false;
            selectAllButton.setText(R.string.meitu_material_center__select_all);
        } else if (!allSelected && total == selected) {
            allSelected = true;
            selectAllButton.setText(R.string.meitu_material_center__unselect_all);
        }
        if (selected > 0) {
            deleteButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
        }
    }

    /**
     * Toggled by the select-all button and resynced by updateSelectAll whenever the counts change.
     */
    private boolean allSelected;

    /**
     * Same title rule as the adapter's onItemRangeChanged callback, used by refreshView while the
     * adapter is in updating mode.
     */
    private void updateTitleAndCount(final int total, final int selected) {
        if (selected == 0) {
            setTitle(getString(R.string.meitu_material_center__material_choose));
            updateSelectAll(total, selected);
        } else {
            String delString = String.format(getString(R.string.meitu_material_center__material_has_chosen_num), selected);
            setTitle(delString);
            updateSelectAll(total, selected);
        }
    }

    private void setTitle(final String string) {
        // titleView is bound in onViewCreated; calls made before that are ignored.
        if (titleView != null) {
            titleView.setText(string);
        }
    }

    public void setSubCategories(List<SubCategoryEntity> subCategories) {
        // Before the view exists refreshSubCategories does nothing, and onViewCreated applies the
        // stored list later.
        this.subCategories = subCategories;
        this.refreshSubCategories();
    }

    /**
     * Deletes the selected materials: shows a blocking dialog, deletes in the background, then
     * updates selection mode and the view on the main thread.
     */
    private class DeleteMaterialsTask extends AsyncTask<List<MaterialEntity>, Void, Boolean> {

        private WaitingDialog waitingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With no valid host activity no dialog is created; waitingDialog stays null, and
            // onPostExecute checks for that.
            if (!ActivityStateUtils.isStateValid(getHostActivity())) {
                return;
            }
            waitingDialog = new WaitingDialog(getHostActivity());
            waitingDialog.setCanceledOnTouchOutside(false);
            waitingDialog.setCancelable(false);

            waitingDialog.show();
        }

        @Override
        @SafeVarargs
        protected final Boolean doInBackground(final List<MaterialEntity>... params) {
            // A null params array yields false, leaving the list untouched apart from dismissing
            // the dialog.
            if (params == null) {
                return false;
            }
            for (MaterialEntity entity : params[0]) {
                // 自定义贴纸的素材包
                if (entity.getSubCategoryId() == 10127777L) {
                    CustomizedStickerHelper.createCutoutHelper().deleteSticker(entity.getMaterialId());
                    entity.setDownloadStatus(-1);
                    EventBus.getDefault().post(entity);
                }
            }
            // Deletes every selected entity; the listener logs a "sourcedelete" event per removed
            // material, and the Boolean result decides whether the view is updated.
            return MaterialDataControl.deleteMaterials(params[0], true, new MaterialDataControl.MaterialRemovedListener() {
                @Override
                public void onMaterialRemoved(final String materialId, final String materialName) {
                    EventReporter.onEvent("sourcedelete", materialId, materialName);
                }
            });
        }

        @Override
        protected void onPostExecute(final Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Once the fragment is detached, only the dialog is dismissed; view updates and
            // backListener calls are skipped.
            if (!isAdded()) {
                if (waitingDialog != null) {
                    waitingDialog.dismiss();
                }
                return;
            }
            if (aBoolean != null && aBoolean) {
                if (adapter != null) {
                    // Both counts are read before any adapter change. For example, 6 items with 6
                    // selected takes the first branch and passes true; 6 items with 2 selected
                    // passes false, once directly and once through setInteractive.
                    final int itemCount = adapter.getTotalCount();
                    final int selectedCount = adapter.getMaterials3().size();
                    if (itemCount == selectedCount) {
                        adapter.onUpdatingChanged(true);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.onUpdatingChanged(false);
                        setInteractive(false);
                    }
                    adapter.expandAll();
                    // May call onBack when the adapter now reports no items.
                    refreshView();
                }
            }
            // Dismissed on every outcome where the fragment is still attached, including failure.
            if (waitingDialog != null) {
                waitingDialog.dismiss();
            }
        }
    }
}
