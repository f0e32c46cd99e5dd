/*
 * Shows the mosaic pen materials as a horizontal list with a manage entry at the end, a color row
 * that appears only for the pen with material id 10070130L, and a drawer that opens the material
 * center. A tap first passes isClickEnabled in the item listener, which can block it, report it
 * and record usage. The base selector then reaches applyMaterial, and onMaterialSelected tells the
 * host through Callback2 and shows or hides the color row. The host activity becomes the callback
 * in onAttach only if it implements Callback2, so each callback use checks for null first. The
 * new-materials count is stored in onNewCountChanged and drives the badges; a background check of
 * new subcategories then posts its result back to the UI thread.
 */
package com.renvozo.meitupic.modularembellish.pen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import colorpicker.RectColorList;
import app.async.BackgroundExecutor;
import app.bridge.MelteNorLauncher;
import bm.MaterialClickListener;
import com.renvozo.debug.Logger;
import app.material.MaterialDataControl;
import app.selector.data.SelectableViewHolder;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.SubCategoryListAdapter;
import app.material.defaults.NoOpMaterialFilter;
import toast.ToastUtil;
import app.material.dialog.UpdateVersionDialogManager;
import view.anim.SiblingViewAnimator;

import com.airbnb.lottie.LottieAnimationView;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.meitupic.framework.pushagent.helper.MaterialTipsPopup;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.MosaicPen;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.meitupic.modularembellish.R;

import java.util.List;

/**
 * Implements View.OnClickListener only for the drawer (rl_drawer), which setupColorPicker
 * registers and onClick handles.
 */
public class MosaicSelectorFragment extends BaseMaterialFragment implements View.OnClickListener {
    /**
     * Drawer badge found in setupColorPicker; it stays null until onCreateView has run.
     */
    private View newMaterialsBadge;
    private RecyclerView colorRecyclerView;
    /**
     * Wraps colorRecyclerView. Its selected bean gives the color sent to the host, and its
     * selection is reset when the color pen is removed.
     */
    private RectColorList<AbsColorBean> colorPicker;
    /**
     * Loaded in onCreate, which runs before onCreateView, so it is ready when holders are created
     * and thumbnails are drawn.
     */
    private Drawable defaultThumb;

    /**
     * Last count reported for the MOSAIC category. It drives the drawer badge (shown when above
     * zero) and the manage-entry badge (shown when not zero), and it is zeroed when the more view
     * opens and when request 237 returns.
     */
    private int newMaterialCount;
    /**
     * Index into the adapter's items, not an adapter position. It starts at -1 so the first tap
     * always counts as new, and it only stops the click event from being sent twice in a row for
     * the same material.
     */
    private int lastSelectedPosition = -1;
    /** False while the host's eraser is on: a tap on a material then does nothing. */
    private boolean itemsEnabled = true;

    /**
     * Fixed arguments: no subcategory list UI, the MOSAIC submodule id, and no prepared-materials
     * animation.
     */
    public static Fragment newInstance() {
        Fragment fragment = new MosaicSelectorFragment();
        Bundle b = new Bundle();
        b.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        b.putLong("long_arg_key_involved_sub_module", SubModule.MOSAIC.getSubModuleId());
        b.putBoolean("arg_key_animate_materials_prepared", false);
        fragment.setArguments(b);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.meitu_mosaic__fragment_mosaic_selector, container, false);
        view.setBackgroundDrawable(null);
        // The material list is set up first so that panelAnimator.materialRecycler is assigned
        // before any click listener or footer action reads it.
        setupMaterialList(view);
        setupColorPicker(view);

        // Starts the Lottie animation of the "more" icon once, through runOnUiThread.
        setupMoreAnimation(view);

        return view;
    }

    private void setupMoreAnimation(final View view) {
        final LottieAnimationView moreView = (LottieAnimationView) view.findViewById(R.id.iv_more);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playAnimation(moreView);
            }
        });
    }

    private static void playAnimation(LottieAnimationView view) {

        view.playAnimation();
    }

    private void setupMaterialList(View rootView) {
        final RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.mosaic_list_view);
        // Shared reference: the item click listener maps tapped views to adapter positions through
        // it, and onFooterClick reads the adapter from it.
        panelAnimator.materialRecycler = listView;
        listView.setItemViewCacheSize(1);
        // With change animations off, notifyItemChanged calls (such as download progress updates)
        // rebind in place without a cross-fade.
        if (listView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        final MTLinearLayoutManager linearLayoutManager = new MTLinearLayoutManager(getHostActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        linearLayoutManager.setSmoothScrollSpeed(500f);
        listView.setLayoutManager(linearLayoutManager);

        // The base scroll listener gets the mosaic materials in onCategoryDataChanged, and its tab
        // is set in onCreate.
        listView.addOnScrollListener(scrollListener);
        final View finalRootView = rootView;

        // Posted so it runs after layout. Then rl_drawer has a measured width, and width / 2
        // anchors the tips popup at the drawer's horizontal center.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null && callback.shouldShowMoreMaterialTips()) {
                    MaterialTipsPopup popup = new MaterialTipsPopup(getHostActivity(), R.string.meitu_app__more_material_tips);
                    popup.showAboveView(finalRootView.findViewById(R.id.rl_drawer), finalRootView.findViewById(R.id.rl_drawer).getWidth() / 2);
                }
            }
        });

    }

    /**
     * Adds one trailing item to the base count. View type 2 is that last position, and type 3 is
     * every other position.
     */
    private class MaterialAdapter extends GroupedMaterialAdapter {

        MaterialAdapter(SubCategoryEntity subCategory, int subModuleId) {
            super(subCategory, subModuleId);
        }

        @Override
        public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SelectableViewHolder holder;
            // Material cell. downloadUiWrapper groups the download-available icon and the progress
            // bar, so showOnly displays at most one of them; the holder's toString() is its name.
            if (viewType == 3) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_mosaic__material_item, parent, false);
                view.setBackgroundDrawable(null);
                SelectableMaterialHolder materialHolder = new SelectableMaterialHolder(view, itemClickListener);
                holder = materialHolder;
                materialHolder.selectedIndicator = (ImageView) view.findViewById(R.id.view_selected);
                materialHolder.iconView = (ImageView) view.findViewById(R.id.iv_mosaic_icon);
                materialHolder.iconView.setBackgroundDrawable(defaultThumb);
                materialHolder.progressBar = (CircleProgressBar) view.findViewById(R.id.download_progress_view);
                // The ring color and path type of the progress bar are fixed for every cell.
                materialHolder.progressBar.setSurroundingPathColor(Color.parseColor("#FD4965"));
                materialHolder.progressBar.setSurroundingPathType(2);
                materialHolder.downloadAvailableView = view.findViewById(R.id.iv_download_available);
                materialHolder.statusBarView = (ImageView) view.findViewById(R.id.iv_status_bar);
                materialHolder.colorChooserView = (ImageView) view.findViewById(R.id.iv_color_chooser);
                materialHolder.downloadUiWrapper =
                        (SiblingViewAnimator) new SiblingViewAnimator(holder.toString())
                                .wrapUi(R.id.iv_download_available, materialHolder.downloadAvailableView)
                                .wrapUi(R.id.download_progress_view, materialHolder.progressBar);
            } else if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_mosaic__material_manage, parent, false);
                holder = new MaterialViewHolder(view, itemClickListener);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_mosaic__goto_meltenor, parent, false);
                GotoMelteNorHolder gotoMelteNorHolder = new GotoMelteNorHolder(view, itemClickListener);
                holder = gotoMelteNorHolder;
                gotoMelteNorHolder.newMaterialsBadge = (ImageView) view.findViewById(R.id.has_new_materials);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(SelectableViewHolder holder, int position) {
            // The base binds first; the position tag is set afterwards on every kind of holder.
            super.onBindViewHolder(holder, position);
            View holderView = holder.itemView;
            if (holderView != null) {
                holderView.setTag(position);
            }
            if (holder instanceof GotoMelteNorHolder) {
                GotoMelteNorHolder gotoHolder = (GotoMelteNorHolder)holder;
                // INVISIBLE rather than GONE keeps the badge's space in the layout.
                gotoHolder.newMaterialsBadge.setVisibility(newMaterialCount != 0 ? View.VISIBLE : View.INVISIBLE);
                return;
            }
            // Stops here for the manage entry, since only material cells have views to fill.
            if (!(holder instanceof SelectableMaterialHolder)) {
                return;
            }

            final MaterialViewHolder materialViewHolder = (MaterialViewHolder)holder;
            // Items hold materials only, so the adapter position is shifted by getMaterialStart():
            // with a start of 1, position 3 reads items index 2.
            final MosaicPen material = (MosaicPen) getItems().get(position - getMaterialStart());
            View itemView = materialViewHolder.itemView;
            if (itemView != null) {
                // Stores the material id on the item view under the tag_material_show_materialid
                // key.
                itemView.setTag(R.id.tag_material_show_materialid, material.getMaterialId());
            }
            // Compared with the base adapter's selected position. INVISIBLE keeps the cell's
            // layout the same whether selected or not.
            if (position == getSelectedPosition()) {
                materialViewHolder.selectedIndicator.setVisibility(View.VISIBLE);
            } else {
                materialViewHolder.selectedIndicator.setVisibility(View.INVISIBLE);
            }

            if (materialViewHolder.colorChooserView != null) {
                // Only this material id gets the color-chooser overlay. Other cells clear the
                // image so a recycled holder doesn't keep it.
                if (material.getMaterialId() == 10070130L) {
                    materialViewHolder.colorChooserView.setImageResource(R.drawable.meitu_velnedor__ic_color_chooser);
                    materialViewHolder.colorChooserView.setVisibility(View.VISIBLE);
                } else {
                    materialViewHolder.colorChooserView.setImageDrawable(null);
                    materialViewHolder.colorChooserView.setVisibility(View.INVISIBLE);
                }
            }

            // Never shown at position 0. Type 0 shows "new" if new either in MelteNor or locally,
            // type 1 only if locally new, type 2 always shows the limit mark, and other types show
            // nothing; when nothing is shown the view is GONE.
            boolean showNewFlag = false;
            if (position != 0) {
                switch (material.getMaterialType()) {
                    case 0:
                        if (material.isMelteNorNew() || material.isNew()) {
                            materialViewHolder.statusBarView.setBackgroundResource(R.drawable.material_new);
                            showNewFlag = true;
                        }
                        break;
                    case 1:
                        if (material.isNew()) {
                            materialViewHolder.statusBarView.setBackgroundResource(R.drawable.material_new);
                            showNewFlag = true;
                        }
                        break;
                    case 2:
                        materialViewHolder.statusBarView.setBackgroundResource(R.drawable.material_limit);
                        showNewFlag = true;
                        break;
                    default:
                        break;
                }
            }

            if (showNewFlag) {
                materialViewHolder.statusBarView.setVisibility(View.VISIBLE);
            } else {
                materialViewHolder.statusBarView.setVisibility(View.GONE);
            }

            // Offline materials and status 2 hide both download views. Status 1 shows progress,
            // statuses -1, 0 and 3 show the download icon, and other statuses leave the wrapper
            // unchanged.
            if (!material.isOnline() || material.getDownloadStatus() == 2) {
                materialViewHolder.downloadUiWrapper.showOnly(null);
            } else {
                switch (material.getDownloadStatus()) {
                    case 1:
                        materialViewHolder.progressBar.setProgress(material.getDownloadProgress());
                        materialViewHolder.downloadUiWrapper.showOnly(materialViewHolder.progressBar);
                        // A type-0 material still in status 1 with progress 100 gets its usage
                        // recorded on a background thread; this happens on each bind in that
                        // state.
                        if (material.getMaterialType() == 0 &&
                                material.getDownloadProgress() == 100) {
                            BackgroundExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    recordMaterialUsage(material);
                                }
                            });
                        }
                        break;
                    case -1:
                    case 0:
                    case 3:
                        materialViewHolder.downloadUiWrapper.showOnly(materialViewHolder.downloadAvailableView);
                        break;
                    default:
                        break;
                }
            }

            // Draws the material's thumbnail, with defaultThumb as the placeholder.
            displayThumbnail(materialViewHolder.iconView, material, defaultThumb);
        }

        private void recordMaterialUsage(MosaicPen material) {
            MaterialDataControl.markMaterialUsed(material.getMaterialId());
        }

        @Override
        public int getItemCount() {
            // The extra item is the manage entry at the end.
            return super.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: with 5 materials from super, the count is 6, so position 5 is type 2 and
            // positions 0 to 4 are type 3.
            return position == getItemCount() - 1 ? 2 : 3;
        }

        /**
         * Shared by all holders. isClickEnabled decides whether the base goes on with a tap, and
         * onItemSelected runs after selection.
         */
        private View.OnClickListener itemClickListener = new ClickListener() {
            @Override
            public boolean isClickEnabled(View view) {
                // Blocks every tap while the host has items disabled.
                if (!itemsEnabled) {
                    return false;
                }
                // Maps the tapped view through the shared recycler. An index outside the items,
                // such as the trailing manage entry, returns true untracked so the tap goes ahead.
                final int adapterPosition = panelAnimator.materialRecycler.getChildAdapterPosition(view);
                final int index = adapterPosition - MaterialAdapter.this.getMaterialStart();
                if (index < 0 || index >= MaterialAdapter.this.getItems().size()) {
                    return true;
                }

                MosaicPen material = (MosaicPen) panelAnimator.materialAdapter.getItems().get(index);

                if (material != null) {
                    // The click event is sent only when the version check passes and the index
                    // differs from the last tap. lastSelectedPosition is updated either way, and
                    // handleMaterialUsage is passed true here.
                    if (UpdateVersionDialogManager.checkVersionRange(material) && (lastSelectedPosition != index)) {
                        EventReporter.onEvent("mh_mosaicclick", "素材ID", String.valueOf(material.getMaterialId()));
                    }
                    handleMaterialUsage(material, true);
                    lastSelectedPosition = index;
                }
                return true;
            }

            @Override
            public void onItemSelected(View view, int subCategoryId, GroupedMaterialAdapter adapter, boolean allDownloadedForCurrentCategory) {
                if (adapter == null) {
                    return;
                }
                // Applies the selection only when the whole category is downloaded and the
                // selected pen is usable (offline or status 2), through onMaterialSelected.
                MosaicPen selectedMaterial = (MosaicPen) getMaterialSelector().getSelectedMaterial();
                if (allDownloadedForCurrentCategory && selectedMaterial != null &&
                        (!selectedMaterial.isOnline() || selectedMaterial.getDownloadStatus() == 2)) {
                    onMaterialSelected(selectedMaterial);
                }
            }
        };
    }

    @Override
    @NonNull
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategory, int subModuleId) {
        return new MaterialAdapter(subCategory, subModuleId);
    }

    private static class MaterialViewHolder extends SelectableViewHolder {

        ImageView selectedIndicator;
        ImageView iconView;
        CircleProgressBar progressBar;
        ImageView statusBarView;
        ImageView colorChooserView;
        View downloadAvailableView;
        SiblingViewAnimator downloadUiWrapper;

        MaterialViewHolder(View view, View.OnClickListener clickListener) {
            super(view, clickListener);
        }
    }

    private static class SelectableMaterialHolder extends MaterialViewHolder {

        SelectableMaterialHolder(View view, View.OnClickListener clickListener) {
            super(view, clickListener);
        }
    }

    private static class GotoMelteNorHolder extends SelectableViewHolder {

        ImageView newMaterialsBadge;
        GotoMelteNorHolder(View view, View.OnClickListener clickListener) {
            super(view, clickListener);
        }
    }

    @Override
    @NonNull
    public MaterialSelectorBase instantiateMaterialSelector() {
        // Every material id maps to the same subcategory id, whatever materialId is passed.
        return new MaterialSelectorBase(this) {

            @Override
            public long findSubCategoryIdFor(long materialId) {
                return 10079012L;
            }

            @Override
            public long getDefaultSubCategoryId() {
                return Category.MOSAIC.getDefaultSubCategoryId();
            }

            @Override
            public void onMaterialRemoved(long subCategoryId, int subModuleId, int selectionType, @NonNull MaterialEntity material) {
                // The base removal runs first. The color row's selection is then reset on the UI
                // thread, only when the removed material is the color pen.
                super.onMaterialRemoved(subCategoryId, subModuleId, selectionType, material);
                MosaicSelectorFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (material.getMaterialId() == 10070130L && colorPicker != null) {
                            colorPicker.resetSelection();
                        }
                    }
                });
            }
        };
    }

    @Override
    @Nullable
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> dataList, int subModuleId) {
        return new SubCategoryListAdapter(dataList, subModuleId);
    }

    @Override
    @NonNull
    public MaterialClickListener instantiateMaterialCustomer() {
        // applyMaterial returns onMaterialSelected's result, which is false for non-MosaicPen
        // materials or when no callback is set.
        return new DefaultMaterialFilter() {

            @Override
            public boolean applyMaterial(MaterialEntity material) {
                return MosaicSelectorFragment.this.onMaterialSelected(material);
            }
        };
    }

    @Override
    @NonNull
    public MaterialActionListener createMaterialActions() {
        // These overrides only send analytics. onCategoryMore doesn't call super, and onClick
        // passes it null.
        return new EmptyMaterialCallback() {

            @Override
            public void onMaterialApply(MaterialEntity material) {
                EventReporter.onEvent("materialdownloadentrance", "\u4e0b\u8f7d\u5165\u53e3",
                        "\u5355\u4e2a\u7d20\u6750\u9009\u62e9\u680f");
            }

            @Override
            public void onCategoryFooter(Category category) {
                super.onCategoryFooter(category);
                EventReporter.onEvent("mh_illmanage", "\u6309\u94ae\u70b9\u51fb", "\u9a6c\u8d5b\u514b");
            }

            @Override
            public void onCategoryMore(Category category) {
                EventReporter.onEvent("mh_ftmoresource", "\u66f4\u591a\u7d20\u6750\u70b9\u51fb",
                        "\u9a6c\u8d5b\u514b");
            }
        };
    }

    @Override
    public boolean onCategoryDataChanged(boolean notifyDownloadStatus, long subCategoryId, List<SubCategoryEntity> dataList) {
        // The base update runs first and its result is returned unchanged. Then the first non-null
        // subcategory whose category id matches MOSAIC hands its materials to the scroll listener,
        // keyed by that id.
        boolean newDataSet = super.onCategoryDataChanged(notifyDownloadStatus, subCategoryId, dataList);

        if (dataList != null) {
            for (SubCategoryEntity subCategory : dataList) {
                if (subCategory != null && subCategory.getCategoryId() == Category.MOSAIC.getCategoryId()) {
                    List<MaterialEntity> materials = subCategory.getMaterials();
                    scrollListener.putMaterials(subCategory.getCategoryId(), materials);
                    break;
                }
            }
        }

        return newDataSet;
    }

    /**
     * Needs a MosaicPen and a host callback; otherwise nothing happens and it returns false.
     * handleMaterialUsage gets false here, while the tap path passes true.
     */
    public boolean onMaterialSelected(MaterialEntity materialEntity) {
        if (materialEntity instanceof MosaicPen && callback != null) {
            handleMaterialUsage(materialEntity, false);
            MosaicPen pen = (MosaicPen) materialEntity;
            callback.onPenSelected(pen);
            // The color pen shows the color row and pushes the currently selected color, so the
            // host gets a color at once; every other pen hides the row.
            if (pen.getMaterialId() == 10070130L) {
                animateColorPicker(true);
                applyDefaultColor();
            } else {
                animateColorPicker(false);
            }
            return true;
        }
        return false;
    }

    public void setItemsEnabled(boolean enabled) {
        itemsEnabled = enabled;
    }

    private void setNewMaterialsVisible(boolean isVisible) {
        // INVISIBLE keeps the drawer layout steady while the badge is hidden.
        newMaterialsBadge.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Opens the more view with the default subcategory, then sends analytics. The null
        // category is fine because that override ignores it.
        if (v.getId() == R.id.rl_drawer) {
            getCategoryActions().onMoreClick(Category.MOSAIC, getMaterialSelector().getDefaultSubCategoryId());
            getMaterialActions().onCategoryMore(null);
        }
    }

    @Override
    @NonNull
    public CategoryActionListener createCategoryActions() {
        return new NoOpMaterialFilter() {

            @Override
            public boolean onFooterClick(Category category, long subModuleId) {
                // Without a host activity nothing launches and false is returned.
                if (getHostActivity() == null) {
                    return false;
                }
                GroupedMaterialAdapter adapter = (GroupedMaterialAdapter) panelAnimator.materialRecycler.getAdapter();
                boolean hasAvailableMaterial = false;
                // Looks for at least one material that is online with status 2. Each item is cast
                // to MosaicPen.
                if (adapter != null && adapter.getItems() != null) {
                    for (Object item : adapter.getItems()) {
                        MosaicPen material = (MosaicPen) item;
                        if (material.isOnline() && material.getDownloadStatus() == 2) {
                            hasAvailableMaterial = true;
                            break;
                        }
                    }
                }
                // Shows a toast and returns false when there is no downloaded online material to
                // manage.
                if (!hasAvailableMaterial) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                            BaseApplication.getApplication().getString(R.string.material_manager_no_material_toast));
                    return false;
                }
                Intent intent = new Intent();
                String manageId = String.valueOf(1007L);
                if (!TextUtils.isEmpty(manageId)) {
                    intent.putExtra("fromMelteNor", false);
                    try {
                        // A parse failure is only logged; the launch is still attempted without
                        // typeId.
                        intent.putExtra("typeId", Long.parseLong(manageId));
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                    intent.putExtra("key_enter_from_value_for_statistics", 65537);
                    // The launcher returns false when it can't start the manager, and a short
                    // toast follows. Request 238 isn't handled in onActivityResult, and true is
                    // returned either way.
                    if (!MelteNorLauncher.startMaterialManagerForResultFromFragment(MosaicSelectorFragment.this, intent, 238)) {
                        ToastUtil.showShortToast("素材中心模块不存在");
                    }
                }
                return true;
            }

            @Override
            public boolean onMoreClick(Category category, long subModuleId) {
                if (getHostActivity() == null) {
                    return false;
                }
                Intent intent = new Intent();
                intent.putExtra("source", false);

                // category must be non-null here; onClick passes Category.MOSAIC.
                intent.putExtra("typeId", category.getCategoryId());

                intent.putExtra("extra_title", getString(R.string.mainmenu_mosaic));
                intent.putExtra("intent_extra_request_more_material", true);
                intent.putExtra("intent_extra_sub_module_id", SubModule.MOSAIC.getSubModuleId());
                intent.putExtra("key_enter_from_value_for_statistics", 65537);
                intent.putExtra("key_enter_from_value_for_show_type", 1);
                // The badge and count are cleared before launching. Request 237 clears the count
                // again in onActivityResult.
                setNewMaterialsVisible(false);
                newMaterialCount = 0;
                if (!MelteNorLauncher.startMaterialsViewForResult(MosaicSelectorFragment.this, intent, 237)) {
                    ToastUtil.showShortToast("素材中心模块不存在");
                }

                return true;
            }
        };
    }

    /* ----------------------implement callback2------------------------------- */

    public interface Callback2 {

        void onPenSelected(MosaicPen material);

        void onMaterialsChanged();

        /**
         * Receives the int color of the selected bean.
         */
        void onColorChanged(int colorValue);

        /**
         * Called each time animateColorPicker runs, at once rather than when the animation ends,
         * even if the color row doesn't exist.
         */
        void onColorPickerShown(boolean show);

        /**
         * Gets the result of the background check for new MOSAIC subcategories, on the UI thread.
         */
        void onNewMaterialsStateChanged(boolean hasNew);

        /**
         * Consulted once, after the material list's first layout, to decide on the tips popup.
         */
        boolean shouldShowMoreMaterialTips();
    }

    /**
     * Set only in onAttach when the host implements Callback2; otherwise it stays null and every
     * host notification is skipped.
     */
    private Callback2 callback;

    /**
     * Static entry point that forwards to applyColor.
     */
    public static void applyColorTo(MosaicSelectorFragment selectorFragment, AbsColorBean colorBean, int position) {
        selectorFragment.applyColor(colorBean, position);
    }

    /**
     * Sends only the bean's color to the host; position doesn't affect the result.
     */
    private void applyColor(AbsColorBean colorBean, int position) {

        if (callback != null) {
            callback.onColorChanged(colorBean.getColor());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement Callback2 leaves callback null.
        if (context instanceof Callback2) {
            callback = (Callback2) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context application = BaseApplication.getApplication();
        // Uses the application context, so the drawable isn't tied to the host activity.
        defaultThumb = ContextCompat.getDrawable(application, R.drawable.meitu_velnedor__default_thumb);

        // Uses the same MOSAIC category id that onCategoryDataChanged later passes to
        // putMaterials.
        scrollListener.setCurrentTab(Category.MOSAIC.getCategoryId());
    }

    @Override
    public boolean canHandleMaterials(long subCategoryId, long[] deletedMaterialIds) {
        // The host is told of a material change whatever the base returns, and the base's result
        // is passed back.
        boolean handled = super.canHandleMaterials(subCategoryId, deletedMaterialIds);
        if (callback != null) {
            callback.onMaterialsChanged();
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the onMoreClick launch, for any result code.
        if (requestCode == 237) {
            newMaterialCount = 0;
        }
    }

    private void setupColorPicker(@NonNull View rootView) {
        //noinspection ConstantConditions
        rootView.findViewById(R.id.rl_drawer).setOnClickListener(this);
        //noinspection ConstantConditions

        newMaterialsBadge = rootView.findViewById(R.id.has_new_materials);
        // Reflects a count that may have arrived before the view existed.
        setNewMaterialsVisible(newMaterialCount > 0);

        colorRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_color_picker);

        final ColorSelectAdapter adapter = new ColorSelectAdapter(MosaicSelectorFragment.this);
        colorPicker = new RectColorList<>(colorRecyclerView, adapter);
        // Seeds the list with its own default colors.
        colorPicker.setColors(colorPicker.getDefaultColors());
    }

    @Nullable
    public String getColorHexString() {
        AbsColorBean bean = colorPicker.getSelected();
        // Needs onCreateView to have run. The mask drops alpha: 0xFFFF0000 gives "#FF0000".
        // Returns null when nothing is selected.
        return bean == null ? null : String.format("#%06X", 0xFFFFFF & bean.getColor());
    }

    public void applyDefaultColor() {
        if (callback != null && colorPicker != null) {
            AbsColorBean bean = colorPicker.getSelected();
            // Nothing is sent when no color is selected.
            if (bean != null) {
                callback.onColorChanged(bean.getColor());
            }
        }
    }

    public void animateColorPicker(final boolean show) {
        if (colorRecyclerView != null) {
            // Fades alpha to 1 or 0 over 200 ms with a decelerating curve. The view becomes
            // VISIBLE at the start of a show so the fade-in is visible, and GONE at the end of a
            // hide so it stops taking space.
            colorRecyclerView.animate()
                    .alpha(show ? 1 : 0)
                    .setInterpolator(new DecelerateInterpolator(2))
                    .setDuration(200L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!show) {
                                colorRecyclerView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (show) {
                                colorRecyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }).start();
        }
        if (callback != null) {
            callback.onColorPickerShown(show);
        }
    }

    /* -------------------new badge related stuff----------------------- */
    @Override
    public void onNewCountChanged(Category category, int count) {
        super.onNewCountChanged(category, count);
        // Only the MOSAIC category counts. The count is stored on the calling thread, and the
        // badge is refreshed on the UI thread.
        if (category.equals(Category.MOSAIC)) {
            newMaterialCount = count;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshNewMaterialsBadge();
                }
            });
        }
    }

    private void refreshNewMaterialsBadge() {
        // Updates the drawer badge at once, then checks subcategories off the UI thread.
        setNewMaterialsVisible(newMaterialCount > 0);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                checkNewMaterials();
            }
        });
    }

    private void checkNewMaterials() {
        // check if has new materials.
        final boolean hasNew = MaterialDataControl.hasNewSubCategories(Category.MOSAIC.getCategoryId());
        // The check runs on a background thread, and the result is posted back so the host hears
        // it on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyNewMaterialsState(hasNew);
            }
        });
    }

    private void applyNewMaterialsState(boolean hasNew) {
        if (callback != null) {
            callback.onNewMaterialsStateChanged(hasNew);
        }
    }
}
