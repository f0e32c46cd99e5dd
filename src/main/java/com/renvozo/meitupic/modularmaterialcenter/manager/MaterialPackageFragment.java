/*
 * Lists downloaded material packages (sub-categories) through SubCategoryAdapter2 and lets the
 * user view or delete each one. setSubCategories stores the list and sets hasData, refreshing the
 * adapter if the view already exists; onViewCreated builds the adapter and replays any stored
 * list. Clicking an item either starts ActivityMaterialsView for that package or, after a confirm
 * dialog, runs DeleteSubCategoryTask on the background executor. The task deletes the package's
 * materials off the main thread, then removes the entity from the adapter, refreshes the empty
 * view, posts a DeleteSubCategoryEvent on the default EventBus and logs analytics.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.async.BackgroundExecutor;
import app.material.MaterialDataControl;
import app.util3.AppTools;

import com.renvozo.analyticswrapper.EventReporter;
import android.os.AsyncTask;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.modularmaterialcenter.ActivityMaterialsView;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.common.RecycleViewCacheFragment;

import java.util.List;
import org.greenrobot.eventbus.EventBus;

/**
 * 素材包管理Fragment
 */
public class MaterialPackageFragment extends BaseMaterialManagerFragment implements View.OnClickListener {

    private RecyclerView recyclerView3;
    /**
     * Created in onViewCreated; null before that, which every method here checks.
     */
    private SubCategoryAdapter2 adapter;
    /**
     * Null until setSubCategories runs; kept so a list delivered before the view exists is applied
     * in onViewCreated.
     */
    private List<SubCategoryEntity> subCategories;
    private Button goCenterButton;
    private View emptyView;
    /**
     * False until setSubCategories runs, so the empty tip is not shown while data is still
     * loading.
     */
    private boolean hasData = false;
    boolean editMode = false;

    @Override
    protected RecycleViewCacheFragment.ListType getListType() {
        return RecycleViewCacheFragment.ListType.MATERIALS_4C;
    }

    @Override
    public boolean containsEntity(final MaterialEntity entity) {
        return false;
    }


    @Override
    public boolean hasPendingChanges() {
        // Counts as having content only when the adapter reports a positive value from
        // getRealGroupType(0), its item count; updateEmptyView uses this to choose between the list and the empty
        // tip.
        return adapter != null && adapter.getRealGroupType(0) > 0;
    }

    /**
     * The tip and go-to-center button show only when data has been delivered and hasPendingChanges
     * is false; otherwise the list is visible. This needs the views bound in onViewCreated, and
     * every caller here reaches it only after the adapter, and so those views, exist.
     */
    public void updateEmptyView() {
        boolean hasItem = hasPendingChanges();
        if (hasData && !hasItem) {
            emptyView.setVisibility(View.VISIBLE);
            goCenterButton.setVisibility(View.VISIBLE);
            recyclerView3.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            goCenterButton.setVisibility(View.GONE);
            recyclerView3.setVisibility(View.VISIBLE);
        }
    }

    public void setSubCategories(List<SubCategoryEntity> subCategories) {
        // Data delivered before the view exists is only stored; onViewCreated pushes it to the
        // adapter later.
        hasData = true;
        this.subCategories = subCategories;

        if (adapter != null) {
            // The adapter is refreshed, expanded and the empty state re-checked in this order, so
            // the visibility check sees the new entities.
            adapter.setEntities(subCategories);
            adapter.notifyDataSetChanged();
            adapter.expandAll();
            updateEmptyView();
        }
    }

    @Override
    public void onDataChanged(final ModuleCatalog moduleCatalog) {
    }

    @Override
    public void setInteractive(boolean enabled) {
    }

    @Override
    public void refreshCurrentPage() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_go_center) {
            // callback is inherited from the base class; when it is null the click does nothing.
            if (callback != null) {
                callback.onCategoryCenterClicked();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same layout as the category list, with the same no-material tip text.
        View view = inflater.inflate(R.layout.meitu_material_center__fragment_mateiral_manager, container, false);
        ((TextView)view.findViewById(R.id.v_material_manage_no_material_tip)).setText(R.string.meitu_material_center__material_no_material);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        goCenterButton = view.findViewById(R.id.btn_go_center);
        goCenterButton.setOnClickListener(this);
        emptyView = view.findViewById(R.id.v_material_manage_no_material_tip);

        recyclerView3 = view.findViewById(android.R.id.list);
        recyclerView3.setSelected(false);
        // A new adapter is built on each view creation, so the replay below must supply its
        // entities.
        adapter = new SubCategoryAdapter2(getContext());
        RecyclerView.LayoutManager layoutManager = adapter.createLayoutManager(getContext());
        recyclerView3.setLayoutManager(layoutManager);
        adapter.setItemListener(new SubCategoryAdapter2.ItemListener() {
            @Override
            public void onItemClick(final SubCategoryEntity entity, final boolean view) {
                Activity activity = getActivitySafe();
                if (activity == null) {
                    return;
                }
                if (entity == null) {
                    return;
                }
                if (view) {
                    Intent intent = new Intent(getHostActivity(), ActivityMaterialsView.class);
                    // The package id is sent under both the sub-module and the sub-category extra
                    // keys.
                    intent.putExtra("extra_title", entity.getName());
                    intent.putExtra("intent_extra_sub_module_id", entity.getSubCategoryId());
                    intent.putExtra("intent_extra_sub_category_id", entity.getSubCategoryId());
                    intent.putExtra("key_enter_from_value_for_show_type", 2);
                    intent.putExtra("intent_extra_is_vip_special_topic", true);
                    startActivity(intent);
                } else {
                    // Confirm dialog with no title and a message formatted with the package name.
                    // OK starts the delete task and cancel only dismisses.
                    AppTools.showTwoButtonDialog(activity, null, getString(R.string.meitu_material_center__delete_material_package, entity.getName()),
                            getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Runs on the shared BackgroundExecutor executor rather than
                                    // the AsyncTask default, with the clicked entity as its only
                                    // parameter.
                                    new DeleteSubCategoryTask().executeOnExecutor(BackgroundExecutor.getExecutor(), entity);
                                    dialog.dismiss();
                                }
                            }, getString(R.string.meitu_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }

            @Override
            public void loadImage(final String url, final ImageView imageView) {
                loadRoundedImage(url, imageView, true);
            }
        });
        recyclerView3.setAdapter(adapter);
        // Replays a list delivered before the view existed; when none was delivered, the new
        // adapter is left without entities.
        if (subCategories != null) {
            adapter.setEntities(subCategories);
            adapter.notifyDataSetChanged();
            adapter.expandAll();
        }
        // With hasData still false this keeps the list visible rather than the empty tip.
        updateEmptyView();
    }

    @Override
    public void setPageVisible(final boolean visible) {
        // Hiding the page re-checks the empty state before the redraw; nothing touches views until
        // the adapter exists.
        this.editMode = visible;
        if (adapter != null) {
            if (!visible) {
                updateEmptyView();
            }
            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Posted on the default EventBus after a package is deleted, carrying its sub-category id so
     * subscribers elsewhere can react.
     */
    public static class DeleteSubCategoryEvent {

        private long subCategoryId;

        public DeleteSubCategoryEvent(final long subCategoryId) {
            this.subCategoryId = subCategoryId;
        }

        public long getSubCategoryId3() {
            return subCategoryId;
        }
    }

    /**
     * Deletes one material package: shows a blocking dialog, deletes in the background, then
     * updates the list on the main thread.
     */
    private class DeleteSubCategoryTask extends AsyncTask<SubCategoryEntity, Void, Boolean> {

        private WaitingDialog waitingDialog;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute only after
         * doInBackground has returned, so the value is ready there.
         */
        private SubCategoryEntity subCategoryEntity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With no attached activity no dialog is created; waitingDialog stays null, and
            // onPostExecute checks for that.
            Activity activity = getActivitySafe();
            if (activity == null) {
                return;
            }
            waitingDialog = new WaitingDialog(activity);
            // Neither outside touches nor the back key close the dialog, so the user waits until
            // the delete finishes.
            waitingDialog.setCanceledOnTouchOutside(false);
            waitingDialog.setCancelable(false);

            waitingDialog.show();
        }

        @Override
        @SafeVarargs
        protected final Boolean doInBackground(final SubCategoryEntity... params) {
            // A null params array yields false, so onPostExecute only dismisses the dialog.
            if (params == null) {
                return false;
            }
            subCategoryEntity = params[0];
            // Deletes every material stored under the package id; the listener fires once per
            // removed material and logs a "sourcedelete" event with its id and name. The Boolean
            // result decides whether the list is updated.
            return MaterialDataControl.deleteMaterialsOfCategory(subCategoryEntity.getSubCategoryId(), new MaterialDataControl.MaterialRemovedListener() {
                @Override
                public void onMaterialRemoved(final String materialId, final String materialName) {
                    EventReporter.onEvent("sourcedelete", materialId, materialName);
                }
            });
        }

        @Override
        protected void onPostExecute(final Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Checking for null before unboxing means only an explicit true updates the list.
            if (aBoolean != null && aBoolean) {
                if (adapter != null) {
                    List<SubCategoryEntity> list = adapter.getEntities();
                    if (list != null) {
                        // Removal relies on SubCategoryEntity equality; the list is then set back
                        // on the adapter, redrawn and expanded.
                        list.remove(subCategoryEntity);
                    }
                    adapter.setEntities(list);
                    adapter.notifyDataSetChanged();
                    adapter.expandAll();
                    updateEmptyView();
                }
                // The event and the analytics event go out on success even when the adapter is
                // gone; the id is turned into a string by concatenation.
                EventBus.getDefault().post(new DeleteSubCategoryEvent(subCategoryEntity.getSubCategoryId()));
                EventReporter.onEvent("scgl_vipmaterial_delete", "素材包ID", subCategoryEntity.getSubCategoryId() + "");
            }
            // Dismissed on every outcome, including failure.
            if (waitingDialog != null) {
                waitingDialog.dismiss();
            }
        }
    }

}
