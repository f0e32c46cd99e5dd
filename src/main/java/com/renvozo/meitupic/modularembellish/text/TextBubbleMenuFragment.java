/*
 * Shows a horizontal strip of text watermark and speech-bubble materials and turns a tap on one
 * into an applied TextEntity that is passed to the host. The base material fragment drives loading
 * and selection through the adapter, selector and callback objects this class creates, and
 * BubbleAdapter binds each row from the shared panelAnimator state. Applying a material runs a
 * location check, records usage, resets the entity's temporary options and then notifies the host
 * listener. A recent-watermark overlay fragment is shown, hidden and removed through the host's
 * fragment manager under a fixed tag. Per-category new-material counts drive a dot on the "more"
 * drawer. The attaching context must implement BubbleMenuListener and may also act as MenuHost and
 * ContainerProvider.
 */
package com.renvozo.meitupic.modularembellish.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.airbnb.lottie.LottieAnimationView;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.meitupic.modularembellish.IMGTextActivity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.framework.pushagent.helper.MaterialTipsPopup;
import app.weather.LocationHelper;
import app.material.MaterialDataControl;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.NoOpMaterialFilter;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import app.bridge.MelteNorLauncher;
import app.async.BackgroundExecutor;
import app.selector.data.SelectableViewHolder;
import bm.MaterialClickListener;
import toast.ToastUtil;
import clickutil.RapidActionGuard;
import view.anim.SiblingViewAnimator;
import com.renvozo.analyticswrapper.EventReporter;
import logging.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 文字水印与气泡素材选择面板
 */
public class TextBubbleMenuFragment extends BaseMaterialFragment implements View.OnClickListener {

    /**
     * 气泡材料列表适配器
     */
    private class BubbleAdapter extends GroupedMaterialAdapter<BubbleViewHolder> {

        /**
         * Read only for type-4 rows: when false, the manager row's new-materials icon is made
         * INVISIBLE, so it keeps its layout space instead of collapsing.
         */
        private boolean showNewBadge = false;
        /**
         * Set by createMaterialAdapter to the state object shared by all adapters made while it is
         * alive. When its visible flag is false, the selected overlay is hidden even on the
         * selected row.
         */
        private VisibilityState visibilityState = null;

        /**
         * The position argument is the material start offset. It is subtracted from adapter
         * positions to index into getItems().
         */
        public BubbleAdapter(@NonNull SubCategoryEntity subCategoryEntity, int position) {
            super(subCategoryEntity, position);
        }

        /**
         * One listener instance serves every holder this adapter creates. It first gates the
         * click, then reports the selection.
         */
        private View.OnClickListener itemListener = new ClickListener() {

            @Override
            public boolean isClickEnabled(@NonNull View view) {
                // getChildAdapterPosition gives -1 when the view is no longer a bound child, so
                // the pos >= 0 test keeps a detached view from indexing the list.
                int pos = panelAnimator.materialRecycler.getChildAdapterPosition(view);
                if (pos >= 0 && panelAnimator.materialAdapter.getItemViewType(pos) == 3) {
                    // Adapter position minus the material start gives the item index. For example,
                    // with a start of 0, position 3 reads item 3.
                    final TextEntity entity = (TextEntity) panelAnimator.materialAdapter.getItems().get(pos - BubbleAdapter.this.getMaterialStart());
                    // Records usage with the flag set to true when a material row is tapped. The
                    // method returns true on every path, so this check never blocks the click.
                    handleMaterialUsage(entity, true);
                }
                return true;
            }

            @Override
            public void onItemSelected(@NonNull View view, int position, GroupedMaterialAdapter adapter, boolean isFromOutSelect) {
                // The callback can arrive without an adapter. In that case nothing is applied.
                if (adapter == null) {
                    return;
                }
                TextEntity materialEntity;
                try {
                    // The entity comes from the selector's current selection, not from the clicked
                    // position. An index error here is logged and the apply is skipped.
                    materialEntity = (TextEntity) getSelector().getSelectedMaterial();
                } catch (IndexOutOfBoundsException e) {
                    Logger2.error("FragmentIMGTextBubbleMenuSelector", "Get text item index out of bounds.");
                    return;
                }
                // Only material rows (type 3) are applied. The trailing non-material row only
                // passes through the selection.
                if (adapter.getItemViewType(position) == 3) {
                    TextBubbleMenuFragment.this.applyMaterial(materialEntity);
                }
            }

        };

        @Override
        public int getItemCount() {
            // One extra row always follows the materials. For example, 5 items give 6 rows, with
            // positions 0 to 4 as materials and 5 as the trailer. A null list still yields that
            // single row.
            return getItems() == null ? 1 : getItems().size() + 1;
        }

        @Override
        public BubbleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BubbleViewHolder viewHolder;
            View view;
            // Type 3 rows get the full item layout with thumbnail, badge, overlay, progress ring
            // and download icon. Type 4 gets the manager entry with a new-materials icon. Type 2
            // gets a plain manager layout with no child views wired, so its holder fields stay
            // null, which is why binding null-checks each one.
            if (viewType != 2 && viewType != 4) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_text__bubble_item, parent, false);
                viewHolder = new BubbleViewHolder(view, itemListener);
                viewHolder.thumbnail = (ImageView) view.findViewById(R.id.bubble_thumbnail_image);
                viewHolder.newBadge = (TextView) view.findViewById(R.id.text_view_new);
                viewHolder.selectedOverlay = view.findViewById(R.id.view_selected);

                //noinspection ConstantConditions
                viewHolder.progressBar = (CircleProgressBar) view.findViewById(R.id.state_overlay);
                viewHolder.progressBar.setSurroundingPathColor(Color.parseColor("#FD4965"));
                viewHolder.progressBar.setSurroundingPathType(2);

                //noinspection ConstantConditions
                viewHolder.downloadIcon = view.findViewById(R.id.download_icon);

                // Wrapping the download icon and the progress ring in one animator lets showOnly
                // display at most one of them. Passing null to showOnly hides both.
                viewHolder.downloadHelper = new SiblingViewAnimator(viewHolder.toString());
                viewHolder.downloadHelper.wrapUi(R.id.download_icon, viewHolder.downloadIcon).wrapUi(R.id.state_overlay, viewHolder.progressBar);

            } else if (viewType == 4) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_text__goto_meltenor, parent, false);
                viewHolder = new MaterialManagerViewHolder(view, itemListener);
                ((MaterialManagerViewHolder) viewHolder).newMaterialsIcon = (ImageView) view.findViewById(R.id.has_new_materials);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_text__effect_bubble_material_manager_item, parent, false);
                viewHolder = new BubbleViewHolder(view, itemListener);
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions at or past the item count, or any position when the list is null, map to
            // the trailing type-2 row. Every other position is a material row (type 3).
            if (getItems() == null || position >= getItems().size()) {
                return 2;
            } else {
                return 3;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull BubbleViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            if (holder.itemView != null) {
                // The plain tag holds the adapter position. The material id goes under a separate
                // keyed tag further down.
                holder.itemView.setTag(position);
            }

            // The type is recomputed from the position so that non-material rows return before
            // getItems() is indexed with the material offset.
            int viewType = getItemViewType(position);
            if (viewType == 4) {
                if (holder instanceof MaterialManagerViewHolder) {
                    if (showNewBadge) {
                        ((MaterialManagerViewHolder) holder).newMaterialsIcon.setVisibility(View.VISIBLE);
                    } else {
                        ((MaterialManagerViewHolder) holder).newMaterialsIcon.setVisibility(View.INVISIBLE);
                    }
                }
                return;
            } else if (viewType != 3) {
                return;
            }
            TextEntity dataEntity = ((TextEntity) getItems().get(position - getMaterialStart()));
            if (dataEntity == null) {
                return;
            }

            // The overlay shows only when the row view exists, is selected, and the shared
            // visibility state is absent or visible. Any other combination hides it.
            if (holder.itemView == null || !holder.itemView.isSelected() || (visibilityState != null && !visibilityState.visible)) {
                if (holder.selectedOverlay != null) {
                    holder.selectedOverlay.setVisibility(View.INVISIBLE);
                }
            } else {
                if (holder.selectedOverlay != null) {
                    holder.selectedOverlay.setVisibility(View.VISIBLE);
                }
            }

            if (holder.itemView != null) {
                holder.itemView.setTag(R.id.tag_material_show_materialid, dataEntity.getMaterialId());
            }

            boolean shouldShowNew = false;
            // Position 0 never shows a badge. Otherwise, material type 0 shows "new" if either new
            // flag is set, type 1 uses only isNew, type 2 always shows the limit drawable, and any
            // other type shows no badge.
            if (position != 0) {
                switch (dataEntity.getMaterialType()) {
                    case 0:
                        shouldShowNew = dataEntity.isMelteNorNew() || dataEntity.isNew();

                        if (shouldShowNew && holder.newBadge != null) {
                            holder.newBadge.setBackgroundResource(R.drawable.material_new);
                        }
                        break;
                    case 1:
                        shouldShowNew = dataEntity.isNew();

                        if (shouldShowNew && holder.newBadge != null) {
                            holder.newBadge.setBackgroundResource(R.drawable.material_new);
                        }
                        break;
                    case 2:
                        shouldShowNew = true;

                        if (holder.newBadge != null) {
                            holder.newBadge.setBackgroundResource(R.drawable.material_limit);
                        }
                        break;
                    default:
                        // ignore other mark
                }
            }
            // The badge uses GONE rather than INVISIBLE, so a hidden badge takes no space.
            if (shouldShowNew) {
                if (holder.newBadge != null) {
                    holder.newBadge.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.newBadge != null) {
                    holder.newBadge.setVisibility(View.GONE);
                }
            }

            // Offline materials, or materials with status 2, show neither indicator. Statuses -1,
            // 0 and 3 show the download icon. Status 1 shows the ring filled to the current
            // progress. Any other status leaves whatever the recycled holder last displayed.
            if (!dataEntity.isOnline() || dataEntity.getDownloadStatus() == 2) {
                if (holder.downloadHelper != null) {
                    holder.downloadHelper.showOnly(null);
                }
            } else {
                switch (dataEntity.getDownloadStatus()) {
                    case -1:
                    case 0:
                        if (holder.downloadHelper != null) {
                            holder.downloadHelper.showOnly(holder.downloadIcon);
                        }
                        break;
                    case 1:
                        if (holder.progressBar != null && holder.downloadHelper != null) {
                            holder.progressBar.setProgress(dataEntity.getDownloadProgress());
                            holder.downloadHelper.showOnly(holder.progressBar);
                        }
                        break;
                    case 3:
                        if (holder.downloadHelper != null) {
                            holder.downloadHelper.showOnly(holder.downloadIcon);
                        }
                        break;
                }
            }

            if (holder.thumbnail != null) {
                // The shared placeholderDrawable is shown until the thumbnail loads.
                displayThumbnail(holder.thumbnail, dataEntity, placeholderDrawable);
            }

        }
    }

    /**
     * Switches the host to tab 4 before showing the recent overlay. showRecentMaterials can select
     * tab 4 again when it has nothing to show, or return early outside the watermark category.
     */
    private class RecentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (menuHost != null) {
                menuHost.selectTab(4);
            }
            TextBubbleMenuFragment.this.showRecentMaterials();
        }
    }

    /**
     * Holds one flag shared by every BubbleAdapter. updateVisible returns true only when the value
     * actually flips, and updateVisibleState relies on this to skip redundant redraws.
     */
    private class VisibilityState {
        private boolean visible = true;

        public boolean updateVisible(boolean visible) {
            if (this.visible == visible) {
                return false;
            } else {
                this.visible = visible;
                return true;
            }
        }
    }

    /**
     * Which fields are non-null depends on the layout inflated for the view type. The type-2
     * layout leaves them all null.
     */
    private class BubbleViewHolder extends SelectableViewHolder {

        SiblingViewAnimator downloadHelper;
        public ImageView thumbnail;
        public TextView newBadge;
        public View selectedOverlay;
        public View downloadIcon;
        public CircleProgressBar progressBar;

        public BubbleViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
        }

    }

    /**
     * Used for the type-4 manager row. It adds only the icon that signals new materials.
     */
    private class MaterialManagerViewHolder extends BubbleViewHolder {

        public ImageView newMaterialsIcon;

        public MaterialManagerViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
        }

    }

    /**
     * Optional callback implemented by the attaching context. This fragment asks it to select tabs
     * 0, 4 and 8, and hands it the listener for the recent button.
     */
    public interface MenuHost {

        void selectTab(int tabIndex);

        void setRecentClickListener(View.OnClickListener clickListener);
    }

    /**
     * Supplies the container view id for the recent overlay. Without it, a newly created overlay
     * fragment is kept in recentFragment but is not added to the transaction.
     */
    public interface ContainerProvider {

        int getContainerId();
    }

    /**
     * Maps each category id to its new-material count. onCreate seeds watermark and bubble with 0
     * because onCreateView unboxes the current category's entry directly.
     */
    private final LongSparseArray<Integer> categoryNewCounts = new LongSparseArray<>();

    /**
     * Read from the arguments only on a fresh start, defaulting to true when there are no
     * arguments. After a restore it keeps its false initial value. findSubCategoryIdFor uses it.
     */
    private boolean hasInitialSelectedMaterial = false;
    private boolean selectionPending = false;

    /**
     * The new-materials dot found in onCreateView. It stays null before that, and
     * setNewIndicatorVisible checks for this.
     */
    private View newMaterialsDot;
    /**
     * Assigned in onAttach and cleared in onDetach. Every use checks it for null first.
     */
    private BubbleMenuListener listener = null;
    private MenuHost menuHost;
    private ContainerProvider containerProvider = null;
    /**
     * Cached reference to the recent overlay. When it is null, it is looked up again by the tag
     * "fragment_tag_recent_water_mark".
     */
    private RecentStickerFragment recentFragment = null;

    /**
     * Weakly held so the shared VisibilityState lives only while an adapter references it. Once it
     * is collected, the next createMaterialAdapter starts a new state with visible set to true.
     */
    private WeakReference<VisibilityState> visibilityStateRef = null;
    /**
     * Created in onCreate. applyMaterial asks it whether a text entity passes the location check.
     */
    LocationHelper weatherManager;
    /**
     * Decoded once per fragment instance when the fragment is constructed, then reused for every
     * thumbnail.
     */
    private Drawable placeholderDrawable = new BitmapDrawable(BaseApplication.getApplication().getResources(), BitmapFactory.decodeResource(BaseApplication.getApplication().getResources(), R.drawable.meitu_empty_photo));
    /**
     * lastSelectedMaterial is set on every successful applyMaterial. appliedMaterial changes only
     * when the location check passes. applyLocationMaterial compares their ids.
     */
    MaterialEntity lastSelectedMaterial;
    MaterialEntity appliedMaterial;

    /**
     * Builds the argument bundle the base fragment reads: no sub-category list UI, the initial
     * sub-category and selection flag, the sub-module, independent initial visibility, and
     * auto-apply set to the opposite of IMGTextActivity.disableAutoApply.
     */
    public static TextBubbleMenuFragment newInstance(long involvedSubModule, long subCategoryId, boolean hasInitialSelectedMaterial) {
        TextBubbleMenuFragment fragment = new TextBubbleMenuFragment();

        Bundle arguments = new Bundle();

        arguments.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        arguments.putLong("arg_key_initial_selected_subcategory_id", subCategoryId);
        arguments.putBoolean("arg_key_has_initial_selected_material", hasInitialSelectedMaterial);
        arguments.putLong("long_arg_key_involved_sub_module", involvedSubModule);
        arguments.putBoolean("arg_key_initial_visibility_independent", true);
        arguments.putBoolean("arg_key_select_nothing_on_init", false);
        arguments.putBoolean("boolean_arg_key_auto_apply", !IMGTextActivity.disableAutoApply);

        fragment.setArguments(arguments);


        return fragment;
    }

    /**
     * Falls back to the watermark category when the selector reports NON_EXIST, so the analytics
     * and launch code always have a real id.
     */
    private long getCurrentCategoryId() {
        Category category = getSelector().getCurrentCategory();
        return (category == Category.NON_EXIST ? Category.WORD_WATER_MARK : category).getCategoryId();
    }

    private void startMoreAnimation(View parent) {
        final LottieAnimationView animationView = (LottieAnimationView) parent.findViewById(R.id.iv_more);
        // The Lottie "more" animation is started through runOnUiThread because it drives a view.
        runOnUiThread(() -> playAnimation(animationView));
    }

    /**
     * After a restore, any recent overlay the fragment manager recreated is removed, and this
     * fragment is hidden again if it was hidden when saved. On a fresh start, only the
     * initial-selection flag is read.
     */
    private void restoreState(Bundle savedInstanceState) {
        Bundle data = getArguments();
        if (savedInstanceState != null) {

            recentFragment = (RecentStickerFragment) getHostActivity().getSupportFragmentManager().findFragmentByTag("fragment_tag_recent_water_mark");
            if (recentFragment != null) {
                FragmentTransaction ft = getHostActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(recentFragment);
                recentFragment = null;
                ft.commit();
            }

            boolean isHidden = savedInstanceState.getBoolean("key_extra_is_hidden", false);
            if (isHidden) {
                getFragmentManager().beginTransaction().hide(this).commit();
            }
        } else {
            // A missing arguments bundle counts as having an initial selected material.
            hasInitialSelectedMaterial = data == null || data.getBoolean("arg_key_has_initial_selected_material", true);
        }
    }

    private void bindDrawerClick(View view) {
        view.findViewById(R.id.rl_drawer).setOnClickListener(this);
    }

    private static void playAnimation(LottieAnimationView view) {
        view.playAnimation();
    }

    /**
     * Unboxes newCount, so callers must pass a non-null value. onNewCountChanged passes a value it
     * has just stored.
     */
    private void updateNewMaterialDot(Integer newCount) {
        setNewIndicatorVisible(newCount > 0);
    }

    /**
     * Queries both watermark and bubble categories and reports them together. The listener is
     * copied to a local first so that onDetach clearing the field cannot affect the call after the
     * null check.
     */
    private void notifyFilterState() {
        boolean watermarkHasNew = MaterialDataControl.hasNewSubCategories(Category.WORD_WATER_MARK.getCategoryId());
        boolean bubbleHasNew = MaterialDataControl.hasNewSubCategories(Category.WORD_BUBBLE.getCategoryId());
        final BubbleMenuListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onWatermarkStateChanged(watermarkHasNew, bubbleHasNew);
        }
    }

    @Override
    public void onNewCountChanged(Category category, int newCount) {
        // The count is stored for every category, but the dot is refreshed only when the category
        // is the one currently shown. That refresh is posted to the UI thread because it touches a
        // view.
        super.onNewCountChanged(category, newCount);
        categoryNewCounts.put(category.getCategoryId(), newCount);
        if (getSelector().getCurrentCategory().equals(category)) {
            final Integer value = categoryNewCounts.get(getSelector().getCurrentCategory().getCategoryId());
            //noinspection ConstantConditions
            runOnUiThread(() -> updateNewMaterialDot(value));
        }
        // The filter-state query runs on the background executor, so the listener callback arrives
        // on that thread, not the UI thread.
        BackgroundExecutor.execute(this::notifyFilterState);
    }

    @Override
    public boolean onCategoryDataChanged(boolean isFullSuccess, long categoryId, List<SubCategoryEntity> subCategoryEntities) {
        // After the base handling, materials of bubble and watermark sub-categories are handed to
        // scrollListener keyed by category id. Other categories are ignored, and the base result
        // is returned unchanged.
        boolean flag = super.onCategoryDataChanged(isFullSuccess, categoryId, subCategoryEntities);
        if (subCategoryEntities != null) {
            for (SubCategoryEntity subCategoryEntity : subCategoryEntities) {
                if (subCategoryEntity != null && (subCategoryEntity.getCategoryId() == Category.WORD_BUBBLE.getCategoryId()
                        || subCategoryEntity.getCategoryId() == Category.WORD_WATER_MARK.getCategoryId())) {
                    List<MaterialEntity> ens = subCategoryEntity.getMaterials();
                    scrollListener.putMaterials(subCategoryEntity.getCategoryId(), ens);
                }
            }
        }
        return flag;
    }

    /**
     * Re-applies the last selected material only when it is the same one (by id) that last passed
     * the location check. If either is null, nothing happens.
     */
    public void applyLocationMaterial() {
        Logger2.debug("mtlocation", "applyLocationMaterialEntity");
        if (null != appliedMaterial && null != lastSelectedMaterial
                && appliedMaterial.getMaterialId() == lastSelectedMaterial.getMaterialId()) {
            applyMaterial(lastSelectedMaterial);
        }
    }

    /**
     * Returns false for null or non-text materials, and true otherwise, even when the location
     * check fails. The order is: remember, location check, usage record, reset of temporary
     * options, host notification.
     */
    public boolean applyMaterial(MaterialEntity material) {
        Logger2.debug("mtlocation", "applyMaterial");
        if (material == null) {
            return false;
        }
        if (!(material instanceof TextEntity)) {
            return false;
        }
        lastSelectedMaterial = material;
        TextEntity resetUserOptTempParams = ((TextEntity) material);
        if (weatherManager != null) {
            Logger2.debug("mtlocation", "applyMaterial mWeatherManager");
            // The host activity must be a PermissionCompatActivity for this cast.
            if (weatherManager.checkTextLocation((PermissionCompatActivity) getHostActivity(), resetUserOptTempParams)) {
                appliedMaterial = material;
            }
        }
        handleMaterialUsage(resetUserOptTempParams, false);
        // The reset happens after the usage record and before the listener call, so the host
        // receives the entity with its temporary options already reset.
        resetUserOptTempParams.resetUserOptTempParams();
        if (listener != null) {
            listener.onMaterialApplied(this, resetUserOptTempParams);
        }
        return true;
    }

    /**
     * Scans every per-category adapter in key order and returns the first item whose id matches,
     * cast to TextEntity. Returns null when no adapter holds the id.
     */
    public TextEntity findMaterialById(long materialId) {
        int subPositionCount = panelAnimator.materialAdaptersByCategory == null ? 0 : panelAnimator.materialAdaptersByCategory.size();
        for (int i = 0; i < subPositionCount; i++) {
            GroupedMaterialAdapter adapter = panelAnimator.materialAdaptersByCategory.get(panelAnimator.materialAdaptersByCategory.keyAt(i));
            if (adapter != null && adapter.getItems() != null && !adapter.getItems().isEmpty()) {
                for (MaterialEntity tempEntity : (List<MaterialEntity>) adapter.getItems()) {
                    if (materialId == tempEntity.getMaterialId()) {
                        return (TextEntity) tempEntity;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Hides the recent overlay if it is showing, then selects tab 0 regardless.
     * commitAllowingStateLoss lets this run even after the host has saved its state.
     */
    public void hideRecentFragment() {
        if (getHostActivity() == null) {
            return;
        }
        if (recentFragment == null) {
            recentFragment = (RecentStickerFragment) getHostActivity().getSupportFragmentManager().findFragmentByTag("fragment_tag_recent_water_mark");
        }

        FragmentTransaction ft = getHostActivity().getSupportFragmentManager().beginTransaction();

        // The same pair of short alpha animations is used for enter, exit, pop-enter and pop-exit.
        ft.setCustomAnimations(
                R.anim.meitu_text__anim_alpha_show_short_time,
                R.anim.meitu_text__anim_alpha_disappear_short_time,
                R.anim.meitu_text__anim_alpha_show_short_time,
                R.anim.meitu_text__anim_alpha_disappear_short_time
        );
        if (recentFragment != null && !recentFragment.isHidden()) {
            ft.hide(recentFragment);
        }
        ft.commitAllowingStateLoss();
        if (menuHost != null) {
            menuHost.selectTab(0);
        }
    }

    @NonNull
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategoryEntity, int materialStart) {
        // Reuses the shared state while any adapter still holds it, so every category's adapter
        // agrees on visibility.
        VisibilityState visibilityState = this.visibilityStateRef == null ? null : visibilityStateRef.get();
        if (visibilityState == null) {
            visibilityState = new VisibilityState();
            visibilityStateRef = new WeakReference<>(visibilityState);
        }

        BubbleAdapter adapter = new BubbleAdapter(subCategoryEntity, materialStart);
        adapter.visibilityState = visibilityState;
        return adapter;
    }

    /**
     * Reports true when the current adapter is not a BubbleAdapter. createMaterialAdapter always
     * assigns a non-null state, so the field is read directly.
     */
    public boolean isStateVisible() {
        GroupedMaterialAdapter adapter = panelAnimator.materialAdapter;
        if (adapter instanceof BubbleAdapter) {
            return ((BubbleAdapter) adapter).visibilityState.visible;
        } else {
            return true;
        }
    }

    /**
     * Returns whatever the selector's selectMaterial reports for this entity.
     */
    public boolean isMaterialUsable(@NonNull TextEntity material) {
        return getSelector().selectMaterial(material);
    }

    /**
     * When the shared flag flips, only the selected row is redrawn, at the selected material
     * position plus the adapter's material start. Other adapters pick up the new value on their
     * next bind.
     */
    public void updateVisibleState(boolean newState) {
        if (panelAnimator.materialAdapter instanceof BubbleAdapter) {
            BubbleAdapter adapter = (BubbleAdapter) panelAnimator.materialAdapter;
            if (adapter.visibilityState != null) {
                boolean changed = adapter.visibilityState.updateVisible(newState);
                if (changed) {
                    adapter.notifyItemChanged(getSelector().getSelectedMaterialPosition() + adapter.getMaterialStart());
                }
            }
        }
    }

    @NonNull
    @Override
    public MaterialActionListener createMaterialActions() {
        // Adds analytics events on top of the default empty callbacks. Apply reports the
        // single-material download entry point.
        return new EmptyMaterialCallback() {
            @Override
            public void onMaterialApply(MaterialEntity materialEntity) {
                super.onMaterialApply(materialEntity);
                EventReporter.onEvent("materialdownloadentrance", "下载入口", "单个素材选择栏");
            }

            @Override
            public void onCategoryFooter(Category category) {
                // Chooses the event label for the current category: watermark, sticker or chat
                // bubble. Any other category falls back to the watermark label.
                long currentCategoryId = getCurrentCategoryId();
                String from;
                if (currentCategoryId == Category.WORD_WATER_MARK.getCategoryId()) {
                    from = "水印";
                } else if (currentCategoryId == Category.STICKER.getCategoryId()) {
                    from = "贴纸";
                } else if (currentCategoryId == Category.WORD_BUBBLE.getCategoryId()) {
                    from = "会话气泡";
                } else {
                    from = "水印";
                }
                EventReporter.onEvent("mh_illmanage", "按钮点击", from);
            }

            @Override
            public void onCategoryMore(Category category) {
                long currentCategoryId = getCurrentCategoryId();
                // Reports the "more materials" click only for bubble, sticker and watermark. Other
                // categories send nothing.
                if (currentCategoryId == Category.WORD_BUBBLE.getCategoryId()) {
                    EventReporter.onEvent("mh_ftmoresource", "更多素材点击", "会话气泡");
                } else if (currentCategoryId == Category.STICKER.getCategoryId()) {
                    EventReporter.onEvent("mh_ftmoresource", "更多素材点击", "贴纸");
                } else if (currentCategoryId == Category.WORD_WATER_MARK.getCategoryId()) {
                    EventReporter.onEvent("mh_ftmoresource", "更多素材点击", "水印");
                }
            }
        };
    }


    /**
     * Works only in the watermark category and only when stored recent stickers exist. Their
     * positions are matched against the watermark adapter's items to build text entities. An empty
     * result just switches to tab 4. Otherwise the overlay is shown or added and given the
     * entities.
     */
    public void showRecentMaterials() {
        if (!Category.WORD_WATER_MARK.equals(getSelector().getCurrentCategory())) {
            return;
        }
        ArrayList<StickerEntity> positions = RecentStickers.loadRecentStickers();
        if (positions != null && positions.size() > 0) {

            if (recentFragment == null) {
                recentFragment = (RecentStickerFragment) getHostActivity().getSupportFragmentManager().findFragmentByTag("fragment_tag_recent_water_mark");
            }

            SubCategoryAdapter adapter = panelAnimator.adaptersByCategory == null ? null : panelAnimator.adaptersByCategory.get(Category.WORD_WATER_MARK.getCategoryId());

            // An empty list stands in when the watermark adapter is not loaded yet, so the builder
            // always receives a list.
            ArrayList<TextEntity> textEntities = RecentStickers.buildTextsFromStickers(adapter == null ? new ArrayList<>() : adapter.getItems(), positions);
            if (textEntities == null || textEntities.size() == 0) {
                if (menuHost != null) {
                    menuHost.selectTab(4);
                }
                return;
            }

            FragmentTransaction ft = getHostActivity().getSupportFragmentManager().beginTransaction();

            ft.setCustomAnimations(
                    R.anim.meitu_text__anim_alpha_show_short_time,
                    R.anim.meitu_text__anim_alpha_disappear_short_time,
                    R.anim.meitu_text__anim_alpha_show_short_time,
                    R.anim.meitu_text__anim_alpha_disappear_short_time
            );
            // A new overlay is created only when none was cached or found by tag. An existing
            // hidden one is shown, and a visible one is left as it is.
            if (recentFragment == null) {
                recentFragment = new RecentStickerFragment();

                if (containerProvider != null) {
                    ft.add(containerProvider.getContainerId(), recentFragment, "fragment_tag_recent_water_mark");
                }

            } else if (recentFragment.isHidden()) {
                ft.show(recentFragment);
            }
            recentFragment.setTextEntities(textEntities);
            ft.commitAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public CategoryActionListener createCategoryActions() {
        // onFooterClick opens the material manager and onMoreClick opens the material center. Both
        // ask the host to dismiss the panel afterwards.
        return new NoOpMaterialFilter() {
            @Override
            public boolean onFooterClick(Category category, long subCategoryId) {
                long currentCategoryId = getCurrentCategoryId();
                Intent intent = new Intent();

                boolean hasDownloadMaterial = false;
                // Looks for at least one online material already downloaded (status 2) in the
                // current adapter. Without one, the manager would have nothing to manage, so a
                // toast is shown and false is returned.
                BubbleAdapter adapter = (BubbleAdapter) panelAnimator.materialAdapter;
                if (adapter != null) {
                    List stickerEntities = adapter.getItems();
                    for (Object item : stickerEntities) {
                        StickerEntity stickerEntity = (StickerEntity) item;
                        if (stickerEntity.isOnline() && stickerEntity.getDownloadStatus() == 2) {
                            hasDownloadMaterial = true;
                            break;
                        }
                    }
                }
                if (!hasDownloadMaterial) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.material_manager_no_material_toast));
                    return false;
                }

                intent.putExtra("fromMelteNor", false);
                intent.putExtra("typeId", currentCategoryId);
                intent.putExtra("key_enter_from_value_for_statistics", 65537);

                // Request code 238 is matched in onActivityResult. A false launch result shows a
                // toast, but the dismiss request is still sent.
                if (!MelteNorLauncher.startMaterialManagerForResultFromFragment(TextBubbleMenuFragment.this, intent, 238)) {
                    ToastUtil.showShortToast("素材中心模块不存在");
                }
                if (listener != null) {
                    listener.onDismissRequested();
                }
                return true;
            }

            @Override
            public boolean onMoreClick(Category category, long subCategoryId) {

                // The entry checked belongs to the category passed in, while the zero is written
                // for the selector's current category. From onClick these are the same category.
                if (categoryNewCounts.get(category.getCategoryId()) != null) {
                    final long cateId = getSelector().getCurrentCategory().getCategoryId();
                    categoryNewCounts.put(cateId, 0);
                    setNewIndicatorVisible(false);
                }

                long currentCategoryId = getCurrentCategoryId();
                Intent intent = new Intent();
                intent.putExtra("key_enter_from_value_for_show_type", 1);
                // For bubble and watermark, the word sub-module opens with tab 1 for bubble and
                // tab 0 for watermark. For sticker, the sticker sub-module opens with a title. Any
                // other category gets only the shared extras below.
                if (currentCategoryId != Category.WORD_BUBBLE.getCategoryId()
                        && currentCategoryId != Category.WORD_WATER_MARK.getCategoryId()) {
                    if (currentCategoryId == Category.STICKER.getCategoryId()) {
                        intent.putExtra("intent_extra_sub_module_id", SubModule.STICKER.getSubModuleId());
                        intent.putExtra("typeId", currentCategoryId);
                        intent.putExtra("extra_title", getString(R.string.sticker_words));
                    }
                } else {
                    //会话气泡或水印
                    int tabbarSelected = currentCategoryId == Category.WORD_BUBBLE.getCategoryId() ? 1 : 0;
                    intent.putExtra("intent_extra_sub_module_id", SubModule.WORD.getSubModuleId());
                    intent.putExtra("tabbarSelected", tabbarSelected);
                    intent.putExtra("typeId", currentCategoryId);
                }
                intent.putExtra("source", false);
                intent.putExtra("intent_extra_request_more_material", true);
                intent.putExtra("key_enter_from_value_for_statistics", 65537);

                // Opens the material center with request code 237. This fragment does not handle
                // that code in onActivityResult.
                if (!MelteNorLauncher.startMaterialsViewForResult(TextBubbleMenuFragment.this, intent, 237)) {
                    ToastUtil.showShortToast("素材中心模块不存在");
                }
                if (listener != null) {
                    listener.onDismissRequested();
                }
                return true;
            }
        };
    }

    /**
     * Leaves the dot untouched when the current category has no recorded count.
     */
    public void refreshNewIndicator() {
        Integer newCount = categoryNewCounts.get(getSelector().getCurrentCategory().getCategoryId());
        if (newCount != null) {
            setNewIndicatorVisible(newCount > 0);
        }
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity data) {
                // A null material falls back to the default watermark sub-category, mapped through
                // findSubCategoryIdFor and then looked up as a material. If that lookup yields
                // null, applyMaterial returns false.
                if (data == null) {
                    long currentSubCategoryId = getSelector().getDefaultSubCategoryId();
                    long defaultSubCategoryId = getSelector().findSubCategoryIdFor(currentSubCategoryId);
                    data = getSelector().getMaterialById(defaultSubCategoryId);
                    getSelector().selectMaterial(data);
                }
                return TextBubbleMenuFragment.this.applyMaterial(data);
            }
        };
    }

    public void setNewIndicatorVisible(boolean visible) {
        if (newMaterialsDot != null) {
            // INVISIBLE keeps the dot's space. Before onCreateView the dot is null and this call
            // does nothing.
            newMaterialsDot.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful return from the material manager (238) that reports deleted
        // ids.
        if (requestCode == 238 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                ArrayList<String> deletedGroupIdList = data.getStringArrayListExtra("INTENT_EXTRA_DELETED_MATERIAL_IDS");
                if (deletedGroupIdList != null && deletedGroupIdList.size() > 0) {
                    // Deletions can invalidate the recent watermarks. If no recent stickers
                    // remain, the host switches to tab 8. The overlay is then removed so the next
                    // show rebuilds it from current data.
                    if (getCurrentCategoryId() == Category.WORD_WATER_MARK.getCategoryId()) {
                        if (RecentStickers.countRecentStickers() <= 0) {
                            if (menuHost != null) {
                                menuHost.selectTab(8);
                            }
                        }
                        if (recentFragment == null) {
                            recentFragment = (RecentStickerFragment) getHostActivity().getSupportFragmentManager().findFragmentByTag("fragment_tag_recent_water_mark");
                        }
                        if (recentFragment != null) {
                            getHostActivity().getSupportFragmentManager().beginTransaction().remove(recentFragment).commitAllowingStateLoss();
                            recentFragment = null;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The context must implement BubbleMenuListener, otherwise a ClassCastException naming
            // its class is thrown. MenuHost and ContainerProvider are optional.
            listener = (BubbleMenuListener) context;
            if (context instanceof ContainerProvider) {
                containerProvider = (ContainerProvider) context;
            }
            if (context instanceof MenuHost) {
                menuHost = (MenuHost) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getClass().getName() + "should implement interface OnStyledTextStickerItemClickListener");
        }
    }

    @Override
    public void onClick(View v) {

        // Repeated taps inside the guard's window are dropped.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int id = v.getId();

        if (id == R.id.rl_drawer) {
            // The drawer tap sends the "more" analytics event first, then launches the material
            // center for the current category with the selector's default sub-category.
            getMaterialActions().onCategoryMore(null);
            getCategoryActions().onMoreClick(getSelector().getCurrentCategory(), getSelector().getDefaultSubCategoryId());
        } else if (id == R.id.btn_recent) {
            showRecentMaterials();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved state is read before the base onCreate runs. The counts for watermark and
        // bubble are seeded so that onCreateView can unbox them.
        restoreState(savedInstanceState);
        categoryNewCounts.put(Category.WORD_WATER_MARK.getCategoryId(), 0);
        categoryNewCounts.put(Category.WORD_BUBBLE.getCategoryId(), 0);
        super.onCreate(savedInstanceState);
        // Tells scrollListener that the watermark tab is current. switchCategory updates it
        // whenever the category changes.
        scrollListener.setCurrentTab(Category.WORD_WATER_MARK.getCategoryId());

        weatherManager = new LocationHelper();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meitu_text__bubble_menu, container, false);

        if (menuHost != null) {
            // Gives the host the listener for its recent button, which opens the recent overlay on
            // tab 4.
            menuHost.setRecentClickListener(new RecentClickListener());
        }
        final RecyclerView horizontalLv = (RecyclerView) rootView.findViewById(R.id.thumb_horizontal_listview);
        // The item listener resolves taps through this recycler, so it must be stored before any
        // row can be clicked.
        panelAnimator.materialRecycler = horizontalLv;

        horizontalLv.setItemViewCacheSize(1);
        horizontalLv.setSaveEnabled(false);

        final LinearLayoutManager linearLayoutManager = new MTLinearLayoutManager(getHostActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        ((MTLinearLayoutManager) linearLayoutManager).setScrollSpeed(500f);
        // Change animations are turned off so that notifyItemChanged, such as the one from
        // updateVisibleState, redraws a row without a crossfade.
        if (horizontalLv.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) horizontalLv.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        horizontalLv.setLayoutManager(linearLayoutManager);
        horizontalLv.addOnScrollListener(scrollListener);

        newMaterialsDot = rootView.findViewById(R.id.has_new_materials);
        // Unboxes the current category's count directly, so that category must already have an
        // entry, as seeded in onCreate.
        setNewIndicatorVisible(categoryNewCounts.get(getSelector().getCurrentCategory().getCategoryId()) > 0);

        bindDrawerClick(rootView);
        // The tips popup is posted with a 200 ms delay, by which time the drawer has usually been
        // laid out, so half its width gives a real horizontal offset.
        horizontalLv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MaterialTipsPopup.shouldShow()) {
                    new MaterialTipsPopup(getHostActivity(), R.string.meitu_app__more_material_tips).showAboveView(rootView.findViewById(R.id.rl_drawer), rootView.findViewById(R.id.rl_drawer).getWidth() / 2);
                }
            }
        }, 200);

        startMoreAnimation(rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        Logger2.debug("FragmentIMGTextBubbleMenuSelector", "onDetach");
        super.onDetach();
        // The host references are cleared on detach. Every use checks them for null.
        listener = null;
        containerProvider = null;
        menuHost = null;
    }

    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        return new MaterialSelectorBase(this) {

            @Override
            public boolean shouldReselect() {
                // Reselection follows the same auto-apply switch that newInstance writes into the
                // arguments.
                return !IMGTextActivity.disableAutoApply;
            }

            @Override
            public boolean switchCategory(@NonNull Category category, boolean compulsary) {
                // The dot and the scroll tab are updated only when the base class actually
                // switched category. A failed switch returns false and leaves them unchanged.
                boolean switched = super.switchCategory(category, compulsary);
                if (!switched) {
                    return false;
                }

                final long cateId = TextBubbleMenuFragment.this.getSelector().getCurrentCategory().getCategoryId();
                Integer newCount = categoryNewCounts.get(cateId);
                setNewIndicatorVisible(newCount != null && newCount > 0);
                scrollListener.setCurrentTab(category.getCategoryId());
                boolean isPending = selectionPending;
                return true;
            }

            @Override
            public long findSubCategoryIdFor(long currentSubCategoryId) {
                Category category = Category.getCategoryBySubCategory(currentSubCategoryId);
                // Returns -1 except for the watermark category, where the fixed id is returned
                // only when an initial selection was requested and auto-apply is enabled.
                long ret = -1;
                if (category.equals(Category.WORD_WATER_MARK)) {
                    ret = (hasInitialSelectedMaterial && !IMGTextActivity.disableAutoApply) ? 10139000 : ret;
                } else if (category.equals(Category.STICKER)) {
                } else if (category.equals(Category.WORD_BUBBLE)) {
                }
                return ret;
            }

            @Override
            public long getDefaultSubCategoryId() {
                // Always the watermark default, whatever category is shown.
                return Category.WORD_WATER_MARK.getDefaultSubCategoryId();
            }
        };
    }

    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategoryEntities, int currentSubCategoryId) {
        // Created even though newInstance turns the sub-category list UI off.
        return new SubCategoryListAdapter(subCategoryEntities, currentSubCategoryId);
    }

    /**
     * Implemented by the attaching context. It is told when to dismiss the panel, when the
     * new-material state of watermark and bubble changes (from a background task), and which text
     * entity was applied.
     */
    public interface BubbleMenuListener {

        void onDismissRequested();

        void onWatermarkStateChanged(boolean hasNew, boolean hasNewBubble);

        void onMaterialApplied(Fragment fragment, TextEntity text);
    }
}
