/*
 * Shows a horizontal strip of poster materials for a puzzle with a given picture count, ends it
 * with a material-manager entry, and sends the material the user picks to the hosting puzzle
 * screen. newInstance packs the picture number and sub-module ids into the arguments; onCreate
 * reads them back, onCreateView builds the list, and onViewCreated binds the host callback and
 * preview controller, so applying a material only works after the view exists. A tap on an item
 * passes through isClickEnabled and onItemSelected, then through applyMaterial or
 * applyMaterialWithCheck to hostCallback.onPatchSelected. The new-material count is shared by the
 * count callback, the adapter's bind step and the more-click handler, which resets it before it
 * opens the material center.
 */
package com.renvozo.puzzle;

import app.weather.LocationHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.abtest.AdConfig;
import app.async.BackgroundExecutor;
import app.bridge.MelteNorLauncher;
import app.material.MaterialDataControl;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.NoOpMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import bm.MaterialClickListener;
import app.selector.data.SelectableViewHolder;
import frame.GlideRequestsFactory;
import logging.Logger2;
import toast.ToastUtil;
import analytics.AnalyticsUtil;
import view.anim.SiblingViewAnimator;

import com.airbnb.lottie.LottieAnimationView;
import com.renvozo.analyticswrapper.EventReporter;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.meitupic.framework.pushagent.helper.MaterialTipsPopup;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.PatchedWorldEntity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.puzzle.core.PuzzleFragmentsController;
import com.renvozo.puzzle.core.PuzzlePreviewController;
import com.renvozo.util.ActivityStateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Poster category ids come from the picture number, either as "301" + pictureNumber parsed to a
 * long or as 3010 + pictureNumber; for pictureNumber 2 both give 3012, and every filter in this
 * class compares against that id.
 */
public class PuzzlePosterMaterialFragment extends BaseMaterialFragment implements View.OnClickListener {
    /**
     * Picture count of the current puzzle, read from the arguments in onCreate with a default of
     * 1; every poster category lookup depends on it.
     */
    private int pictureNumber;
    /**
     * Placeholder and error image used for every preview thumbnail; it is loaded once in onCreate
     * from the application context.
     */
    private Drawable defaultThumb;
    private View drawerView;
    /**
     * Dot beside the drawer entry; it is visible only while newMaterialCount is above zero and is
     * null until onCreateView runs.
     */
    private View newMaterialsDot;
    /**
     * Set only in onViewCreated when the context implements the callback; while it is null,
     * applyMaterialWithCheck returns false and dot updates are dropped.
     */
    private PuzzleFragmentsController.PuzzleFragmentCallback hostCallback;
    /**
     * While this is null, isClickEnabled returns false, so no item in the list reacts to taps.
     */
    private PuzzlePreviewController previewController;
    /**
     * Unseen-material count for this fragment's poster category; onNewCountChanged writes it,
     * onMoreClick sets it back to zero, and the dot and adapter read it.
     */
    private int newMaterialCount;

    /**
     * Fragments should be built here, because onCreate reads the picture number from the arguments
     * and would fail without a Bundle; for pictureNumber 4 the preselected sub-category is the
     * default of category 3014.
     */
    public static PuzzlePosterMaterialFragment newInstance(int pictureNumber) {
        PuzzlePosterMaterialFragment selectorFragment = new PuzzlePosterMaterialFragment();
        Bundle args = new Bundle();
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        args.putLong("long_arg_key_involved_sub_module", SubModule.NEW_PUZZLE_POSTER.getSubModuleId());
        args.putLongArray("long_arg_key_exclusive_sub_modules", new long[]{
                SubModule.NEW_PUZZLE_TEMPLATE.getSubModuleId(), SubModule.NEW_PUZZLE_FREE_BACKGROUND.getSubModuleId(),
                SubModule.NEW_PUZZLE_JOINT.getSubModuleId()});
        args.putBoolean("arg_key_initial_visibility_independent", true);
        args.putLong("arg_key_initial_selected_subcategory_id",
                Category.getCategory(Long.parseLong("301" + pictureNumber)).getDefaultSubCategoryId());
        args.putInt("key_puzzle_selected_picture_number", pictureNumber);
        selectorFragment.setArguments(args);

        return selectorFragment;
    }

    /**
     * Which fields are filled depends on the view type: material items set the icons, progress bar
     * and animator, the manager entry sets none, and the type-4 layout sets only newMaterialsView.
     */
    private static class MaterialViewHolder extends SelectableViewHolder {
        ImageView dynamicIconView;
        ImageView frameIcon;
        ImageView selectedOverlay;
        ImageView statusBarView;
        CircleProgressBar progressBar;
        View downloadAvailableView;
        SiblingViewAnimator uiWrapper;
        ImageView newMaterialsView;

        MaterialViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }
    }

    /**
     * Returns the images picked in the puzzle activity for analytics, or null when the activity is
     * no longer alive; it assumes the host is ActivityPuzzle.
     */
    private ArrayList<ImageInfo> getSelectedImages() {
        if (ActivityStateUtils.isActivityAlive(getActivitySafe())) {
            return ((ActivityPuzzle)getActivitySafe()).getImageInfos();
        }
        return null;
    }

    /**
     * Item positions hold the base adapter's items plus one extra entry at the end, so
     * getItemCount and getItemViewType must stay in step with each other.
     */
    private class PosterMaterialAdapter extends GroupedMaterialAdapter<MaterialViewHolder> {

        private View.OnClickListener itemClickListener = new BaseMaterialFragment.ClickListener() {
            // Works only on a plain material item (type 3). An item that is already usable,
            // meaning offline or with download status 2, is applied when newly selected; tapping
            // it again instead shows the editable area of the preview.
            @Override
            public void onItemSelected(View v, int position, GroupedMaterialAdapter adapter, boolean isNewSelection) {
                if (adapter == null) {
                    return;
                }
                if (adapter.getItemViewType(position) == 3) {
                    PatchedWorldEntity selectedMat = (PatchedWorldEntity) getRedirectHelper().getSelectedMaterial();
                    if (selectedMat != null && (!selectedMat.isOnline() || selectedMat.getDownloadStatus() == 2)) {
                        if (isNewSelection) {
                            // 选中新的
                            applyMaterial(selectedMat);
                        } else if (previewController != null){
                            previewController.showPatchedWorldEditableArea();
                        }
                    }
                } else if (adapter.getItemViewType(position) == 4) {
                    MaterialViewHolder holder = (MaterialViewHolder) panelAnimator.materialRecycler.getChildViewHolder(v);
                    if (holder.newMaterialsView.getVisibility() == View.VISIBLE) {
                        holder.newMaterialsView.setVisibility(View.GONE);
                    }
                }
            }

            // Before it answers, this records usage of the tapped material as a side effect. The
            // click is allowed only while a preview controller exists and is not processing;
            // positions below zero, such as a view being removed, skip the usage step.
            @Override
            public boolean isClickEnabled(View v) {
                int dataPosition = panelAnimator.materialRecycler.getChildAdapterPosition(v);
                if (dataPosition >= 0) {
                    int itemType = panelAnimator.materialAdapter.getItemViewType(dataPosition);
                    if (itemType == 3) {
                        // The adapter position is shifted by getMaterialStart to index into the
                        // item list, matching the mapping used in onBindViewHolder.
                        PatchedWorldEntity material = (PatchedWorldEntity) panelAnimator.materialAdapter.getItems().get(dataPosition - getMaterialStart());
                        handleMaterialUsage(material, true);
                    }
                }
                return previewController != null && !previewController.isProcessing();
            }
        };

        PosterMaterialAdapter(SubCategoryEntity data, int appPlatForm) {
            super(data, appPlatForm);
        }

        /**
         * Marks the material as used through the data layer; the caller runs it on the background
         * executor, not on the UI thread.
         */
        private static void markMaterialRead(PatchedWorldEntity material) {
            MaterialDataControl.markMaterialUsed(material.getMaterialId());
        }

        /**
         * Only material items (type 3) get full binding; every other type returns early once the
         * optional new-materials flag is handled. A null entry at the mapped index is also skipped
         * without binding.
         */
        @Override
        public void onBindViewHolder(final MaterialViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.itemView.setTag(position);
            PatchedWorldEntity curMaterialEntity;
            int itemType = getItemViewType(position);
            if (itemType == 3) {
                curMaterialEntity = (PatchedWorldEntity) getItems().get(position - getMaterialStart());
                if (curMaterialEntity == null) {
                    return;
                }
            } else {
                if (getItemViewType(position) == 4) {
                    if (holder.newMaterialsView != null) {
                        holder.newMaterialsView.setVisibility(newMaterialCount > 0 ? View.VISIBLE : View.INVISIBLE);
                    }
                }
                return;
            }
            // Stores the material id on the item view so other code can find which material a
            // visible cell shows.
            holder.itemView.setTag(R.id.tag_material_show_materialid, curMaterialEntity.getMaterialId());
            boolean isSelected = holder.itemView.isSelected();
            if (isSelected) {
                holder.selectedOverlay.setVisibility(View.VISIBLE);
            } else {
                holder.selectedOverlay.setVisibility(View.INVISIBLE);
            }
            boolean isMaterialNew = false;
            // The first position never gets a badge. Type 0 shows the new badge when the material
            // is new either in the material center or locally, type 1 only when it is new locally,
            // and type 2 always shows the limit badge.
            if (position != 0) {
                switch (curMaterialEntity.getMaterialType()) {
                    case 0:
                        if (curMaterialEntity.isMelteNorNew() || curMaterialEntity.isNew()) {
                            isMaterialNew = true;
                            holder.statusBarView.setBackgroundResource(R.drawable.material_new);
                        }
                        break;
                    case 1:
                        if (curMaterialEntity.isNew()) {
                            isMaterialNew = true;
                            holder.statusBarView.setBackgroundResource(R.drawable.material_new);
                        }
                        break;
                    case 2:
                        isMaterialNew = true;
                        holder.statusBarView.setBackgroundResource(R.drawable.material_limit);
                        break;
                    default:

                }
            }

            if (curMaterialEntity.getIsDynamic() == 1) {
                holder.dynamicIconView.setVisibility(View.VISIBLE);
            } else {
                holder.dynamicIconView.setVisibility(View.GONE);
            }

            final PatchedWorldEntity localMaterialEntity = curMaterialEntity;

            // Offline materials, and online ones with download status 2, hide both the download
            // icon and the progress ring; statuses -1, 0 and 3 show the download icon, and status
            // 1 shows the ring with the current progress.
            if (!curMaterialEntity.isOnline() || curMaterialEntity.getDownloadStatus() == 2) {
                holder.uiWrapper.showOnly(null);
            } else {
                switch (curMaterialEntity.getDownloadStatus()) {
                    case -1:
                    case 0:
                        holder.uiWrapper.showOnly(holder.downloadAvailableView);
                        break;
                    case 1:
                        holder.progressBar.setProgress(curMaterialEntity.getDownloadProgress());
                        holder.uiWrapper.showOnly(holder.progressBar);

                        // 下载完成后，将素材标记为已读
                        if (curMaterialEntity.getMaterialType() == 0 && curMaterialEntity.getDownloadProgress() == 100) {
                            BackgroundExecutor.execute(() -> markMaterialRead(localMaterialEntity));
                        }
                        break;
                    case 3:
                        holder.uiWrapper.showOnly(holder.downloadAvailableView);
                        break;
                    default:
                        break;
                }
            }

            // 新素材
            if (isMaterialNew) {
                holder.statusBarView.setVisibility(View.VISIBLE);
            } else {
                holder.statusBarView.setVisibility(View.GONE);
            }
            // The thumbnail is loaded last, after the badges and overlays are set, using the
            // fragment's shared default drawable as placeholder.
            loadPreviewIcon(holder.frameIcon, curMaterialEntity, defaultThumb);
        }

        /**
         * Type 4 inflates the entry layout with a new-materials flag, type 2 inflates the manager
         * entry, and every other type inflates a material cell whose progress ring and download
         * icon sit in one SiblingViewAnimator, so showOnly can display one of them at a time or
         * neither.
         */
        @Override
        public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            MaterialViewHolder viewHolder;
            if (viewType == 4) {
                view = View.inflate(parent.getContext(), R.layout.meitu_puzzle__goto_meltenor, null);
                viewHolder = new MaterialViewHolder(view, itemClickListener);
                viewHolder.newMaterialsView = view.findViewById(R.id.has_new_materials);
            } else if (viewType == 2) {
                view = View.inflate(parent.getContext(), R.layout.meitu_puzzle__material_manage, null);
                viewHolder = new MaterialViewHolder(view, itemClickListener);
            } else {
                view = View.inflate(parent.getContext(), R.layout.meitu_puzzle__material_item, null);
                viewHolder = new MaterialViewHolder(view, itemClickListener);
                viewHolder.dynamicIconView = view.findViewById(R.id.iv_dynamic);
                viewHolder.selectedOverlay = view.findViewById(R.id.view_selected);
                viewHolder.frameIcon = view.findViewById(R.id.iv_frame_icon);
                viewHolder.progressBar = view.findViewById(R.id.download_progress_view);
                viewHolder.progressBar.setSurroundingPathColor(Color.parseColor("#FD4965"));
                viewHolder.progressBar.setSurroundingPathType(2);
                viewHolder.downloadAvailableView = view.findViewById(R.id.iv_download_available);
                viewHolder.statusBarView = view.findViewById(R.id.iv_status_bar);
                viewHolder.uiWrapper = new SiblingViewAnimator(viewHolder.toString());
                viewHolder.uiWrapper.wrapUi(R.id.iv_download_available, viewHolder.downloadAvailableView)
                        .wrapUi(R.id.download_progress_view, viewHolder.progressBar);
            }
            return viewHolder;
        }

        /**
         * Adds one slot for the trailing manager entry; with 5 items from the base adapter this
         * returns 6.
         */
        @Override
        public int getItemCount() {
            return super.getItemCount() + 1;
        }

        /**
         * Only the last position is the manager entry (type 2) and all others are materials (type
         * 3); with a count of 6, position 5 gives 2 and positions 0 to 4 give 3.
         */
        @Override
        public int getItemViewType(int position) {
            final int materialCount = getItemCount();
            // 最后一项为素材管理入口
            if (position == materialCount - 1) {
                return 2;
            }

            return 3;
        }
    }

    /**
     * Reports the more-click first and then opens the material center for the category the
     * redirect helper currently holds, using that category's default sub-category.
     */
    private void onDrawerClicked(View v) {
        Category category = getRedirectHelper().getCurrentCategory();
        getMaterialActions().onCategoryMore(null);
        getCategoryActions().onMoreClick(category, category.getDefaultSubCategoryId());
    }

    private void updateNewMaterialsDot() {
        setNewMaterialsDotVisible(newMaterialCount > 0);
    }

    /**
     * Passes the three new-content flags to the host; nothing happens when no host callback is
     * bound.
     */
    private void pushDotState(boolean posterNew, boolean frameNew, boolean jointNew) {
        if (hostCallback != null) {
            Logger2.debug("FragmentPuzzlePosterSelector", "start update dot,new count:" + newMaterialCount);
            hostCallback.onPanelToggled(posterNew, frameNew, jointNew);
        }
    }

    /**
     * Reads the new-content flags for this fragment's poster category, the free-background
     * category and the joint category; the reads run on the background executor and the result is
     * posted back to the UI thread.
     */
    private void checkDotStateAsync() {
        boolean newPoster = MaterialDataControl.hasNewSubCategories(3010 + pictureNumber);
        boolean frameNew = MaterialDataControl.hasNewSubCategories(Category.NEW_PUZZLE_FREE_BACKGROUND.getCategoryId());
        boolean jointFrame = MaterialDataControl.hasNewSubCategories(Category.NEW_PUZZLE_JOINT.getCategoryId());
        runOnUiThread(() -> pushDotState(newPoster, frameNew, jointFrame));
    }

    private void setNewMaterialsDotVisible(boolean visible) {
        if (newMaterialsDot != null) {
            newMaterialsDot.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Reacts only to this fragment's poster category. It stores the count, refreshes the local dot
     * on the UI thread, and then checks the three host flags in the background.
     */
    @Override
    public void onNewCountChanged(Category category, int count) {
        super.onNewCountChanged(category, count);
        if (category.getCategoryId() == 3010 + pictureNumber) {
            newMaterialCount = count;
            runOnUiThread(() -> updateNewMaterialsDot());
            BackgroundExecutor.execute(() -> checkDotStateAsync());
        }
    }


    /**
     * After the base handling, the materials of the first sub-category in this fragment's poster
     * category go to the scroll listener under that category id; null entries and other categories
     * are skipped.
     */
    @Override
    public boolean onCategoryDataChanged(boolean autoSelectFirstMaterials, long subCategoryId, List<SubCategoryEntity> data) {
        boolean result = super.onCategoryDataChanged(autoSelectFirstMaterials, subCategoryId, data);
        if (null != data) {
            for (int i = 0; i < data.size(); ++i) {
                SubCategoryEntity subCategoryEntity = data.get(i);
                if (null != subCategoryEntity && subCategoryEntity.getCategoryId() == 3010 + pictureNumber) {
                    List<MaterialEntity> resultEntities = subCategoryEntity.getMaterials();
                    scrollListener.putMaterials(3010 + pictureNumber, resultEntities);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Created in onCreate and used to decide whether a material needs a location check before it
     * can be fully applied.
     */
    private LocationHelper locationHelper;

    /**
     * Last material passed to applyMaterialWithCheck, recorded even when the location check later
     * defers it.
     */
    MaterialEntity selectedMaterial;

    /**
     * Set only when the location check in applyMaterialWithCheck returns true, meaning the
     * material is waiting for location data before it is applied again.
     */
    MaterialEntity pendingMaterial;


    /**
     * Applies the selected material again only while it is the same material, by id, that was left
     * pending by the location check; in any other case nothing happens.
     */
    public void reapplySelectedMaterial(boolean getWeather) {
        if (pendingMaterial != null && selectedMaterial != null && pendingMaterial.getMaterialId() == selectedMaterial.getMaterialId()) {
            applyMaterialWithCheck(selectedMaterial, getWeather);
        }
    }

    /**
     * Default entry point for applying a material; it always asks for the location check.
     */
    public boolean applyMaterial(MaterialEntity material) {
        return applyMaterialWithCheck(material, true);
    }

    /**
     * The material must be a PatchedWorldEntity, since it is cast for both the location check and
     * the host call. It is recorded as selected, marked pending if the location check asks for it,
     * counted as used, and sent to the host; the return value is false only when there is no host
     * or no material.
     */
    public boolean applyMaterialWithCheck(MaterialEntity material, boolean getWeather) {
        if (hostCallback != null && material != null) {
            selectedMaterial = material;
            Logger2.debug("mtlocation", "applyMaterial is getWeather ="+getWeather);
            if (locationHelper != null && getWeather && locationHelper.checkWorldLocation((PermissionCompatActivity) getActivitySafe(), (PatchedWorldEntity) material)) {
                pendingMaterial = material;
            }
            handleMaterialUsage(material, false);
            hostCallback.onPatchSelected((PatchedWorldEntity) material);
            AnalyticsUtil.reportMixedTryInfo("海报", String.valueOf(material.getMaterialId()), getSelectedImages());
            return true;
        }
        return false;
    }

    /**
     * Offline materials use the local thumbnail path. Online ones with a preview URL are loaded
     * through Glide, and a FitCenter transform applied to animated WebP keeps animated previews
     * scaled like static ones. An online material with an empty URL leaves the icon as it is.
     */
    public void loadPreviewIcon(@NonNull ImageView previewIcon, @NonNull MaterialEntity entity, @Nullable Drawable defaultThumbDrawable) {
        if (!entity.isOnline()) {
            displayThumbnail(previewIcon, entity, defaultThumbDrawable);
        } else if (!TextUtils.isEmpty(entity.getPreviewUrl()) && entity.isOnline()) {
            RequestOptions options = new RequestOptions();
            options.optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(new FitCenter()));
            GlideRequestsFactory.with(getContext())
                    .load(entity.getPreviewUrl())
                    .error(defaultThumbDrawable)
                    .apply(options)
                    .placeholder(defaultThumbDrawable)
                    .into(previewIcon);
            // Tags the icon with the URL it was asked to show, so a reused view can be matched to
            // its request.
            previewIcon.setTag(com.renvozo.framework.R.id.tag_material_preview_url, entity.getPreviewUrl());
        }
    }

    /**
     * Every sub-category gets the poster adapter with its trailing manager entry.
     */
    @Nullable
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity category, int productMode) {
        return new PosterMaterialAdapter(category, productMode);
    }

    /**
     * Waits for the drawer's first layout so that its width is known, then shows the more-material
     * tip centred above it; the listener removes itself so the tip is tried once per call.
     */
    public void setupDrawerHint() {
        if (drawerView != null) {
            drawerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                private void showMoreTip() {
                    if (MaterialTipsPopup.shouldShow()) {
                        new MaterialTipsPopup(PuzzlePosterMaterialFragment.this.getActivitySafe(), R.string.meitu_app__more_material_tips)
                                .showAboveView(drawerView, drawerView.getWidth() / 2);
                    }
                }

                @Override
                public void onGlobalLayout() {
                    drawerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // The popup is shown 250 ms after layout instead of inside the layout
                    // callback.
                    drawerView.postDelayed(() -> showMoreTip(), 250);
                }
            });
        }
    }

    /**
     * These callbacks only send analytics events; none of them changes selection or list state.
     */
    @Override
    @NonNull
    public BaseMaterialFragment.MaterialActionListener createMaterialActions() {
        return new EmptyMaterialCallback() {
            @Override
            public void onMaterialApply(MaterialEntity material) {
               EventReporter.onEvent("materialdownloadentrance", "下载入口-拼图", "单个素材选择栏");
            }

            @Override
            public void onCategoryFooter(Category category) {
                EventReporter.onEvent("pt_illmanage", "按钮点击", "海报");
            }

            @Override
            public void onCategoryMore(Category category) {
                EventReporter.onEvent("pt_ftmoresource", "更多素材点击", "海报");
            }
        };
    }

    @Override
    @NonNull
    public BaseMaterialFragment.CategoryActionListener createCategoryActions() {
        // Category actions that open other screens and report through their return value whether
        // the click was handled.
        return new NoOpMaterialFilter() {
            @Override
            public boolean onFooterClick(Category category, long subCategoryId) {
                // Opens the material manager only when at least one online material in the list
                // has download status 2; with none, or with no adapter items, it shows a toast and
                // returns false.
                if (PuzzlePosterMaterialFragment.this.getActivitySafe() == null) {
                    return false;
                }
                boolean hasDownloaded = false;
                GroupedMaterialAdapter adapter = (GroupedMaterialAdapter) PuzzlePosterMaterialFragment.this.panelAnimator.materialRecycler.getAdapter();
                if (adapter != null && adapter.getItems()!=null) {
                    for (MaterialEntity entity : (List<MaterialEntity>) adapter.getItems()) {
                        if (entity.isOnline() && entity.getDownloadStatus() == 2) {
                            hasDownloaded = true;
                            break;
                        }
                    }
                }
                if (!hasDownloaded) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                            BaseApplication.getApplication().getString(R.string.material_manager_no_material_toast));
                    return false;
                }

                // The manager is launched for this fragment's poster category with request code
                // 238; a failed launch shows a toast, but the click still counts as handled.
                Intent intent = new Intent();
                String moreCategoryIds = "301" + PuzzlePosterMaterialFragment.this.pictureNumber;
                if (!TextUtils.isEmpty(moreCategoryIds)) {
                    intent.putExtra("fromMelteNor", false);
                    try {
                        intent.putExtra("typeId", Long.parseLong(moreCategoryIds));
                    } catch (Exception e) {
                        Logger2.error(e);
                    }
                    intent.putExtra("key_enter_from_value_for_statistics", 65537);
                    if (!MelteNorLauncher.startMaterialManagerForResultFromFragment(PuzzlePosterMaterialFragment.this,
                            intent, 238)) {
                        ToastUtil.showShortToast("素材中心模块不存在");
                    }
                }
                return true;
            }

            // Opens the material center for the given category with request code 237. The
            // new-material count and dot are cleared before launch, so they stay cleared even when
            // the launch fails.
            @Override
            public boolean onMoreClick(Category moreCategory, long subCategoryId) {
                if (PuzzlePosterMaterialFragment.this.getActivitySafe() == null) {
                    return false;
                }
                Intent intent = new Intent();
                intent.putExtra("source", false);
                intent.putExtra("typeId", moreCategory.getCategoryId());
                intent.putExtra("extra_title", getString(R.string.sub_module_puzzle_frame_poster_name));
                intent.putExtra("intent_extra_request_more_material", true);
                intent.putExtra("intent_extra_sub_module_id", SubModule.NEW_PUZZLE_POSTER.getSubModuleId());
                intent.putExtra("key_enter_from_value_for_statistics", 65537);
                intent.putExtra("key_enter_from_value_for_show_type", 1);
                intent.putExtra("intent_extra_use_scrollable_tab",false);
                intent.putExtra("intent_extra_show_specific_category_only",true);
                newMaterialCount = 0;
                setNewMaterialsDotVisible(false);
                if (!MelteNorLauncher.startMaterialsViewForResult(PuzzlePosterMaterialFragment.this, intent, 237)) {
                    ToastUtil.showShortToast("素材中心模块不存在");
                }

               return true;
            }
        };
    }

    /**
     * When the list has items, only the first id in materialIds is used: it is selected in the
     * redirect helper, found in the current items, and applied if its position is valid. A null
     * entry there returns false, and any other case returns the base result; a non-null array must
     * hold at least one id.
     */
    @Override
    public boolean canHandleMaterials(long categoryId, long[] materialIds) {
        boolean result = super.canHandleMaterials(categoryId, materialIds);
        if (panelAnimator.materialAdapter != null && panelAnimator.materialAdapter.getItems() != null && materialIds != null) {
            getRedirectHelper().selectMaterialFromIds(categoryId, materialIds[0]);
            Logger2.debug("MaterialRedirectPager", " doMaterialRedirect null");
            int position = GroupedMaterialAdapter.indexOfMaterial(panelAnimator.materialAdapter.getItems(), materialIds[0], true);
            if (panelAnimator.materialAdapter.isValidPosition(position)) {
                Logger2.debug("MaterialRedirectPager", " doMaterialRedirect2 null");
                MaterialEntity entity = (MaterialEntity) panelAnimator.materialAdapter.getItems().get(position);
                if (entity == null) {
                    return false;
                }
                // Extra fields are filled before applying, because the entity may come straight
                // from the list without them.
                entity.initExtraFieldsIfNeed();
                applyMaterial(entity);
            }
        }
        return result;
    }


    @Override

    @NonNull
    public MaterialClickListener instantiateMaterialCustomer() {
        // Applying goes through the fragment's applyMaterial, so it includes the location check
        // and host notification.
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity entity) {
                return PuzzlePosterMaterialFragment.this.applyMaterial(entity);
            }

            // Applying is refused only when a host exists and rejects this fragment's poster
            // category; with no host bound this returns true.
            @Override
            public boolean canApply() {
                if (hostCallback != null && !hostCallback.onCategoryChecked(PuzzlePosterMaterialFragment.this, 3010 + PuzzlePosterMaterialFragment.this.pictureNumber)) {
                    return false;
                }
                return true;
            }

        };
    }

    /**
     * Handles the drawer id by opening the material center for the category built from the picture
     * number, then reports the more-click.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_drawer) {
            Category category = Category.getCategory(Long.parseLong("301" + pictureNumber));
            getCategoryActions().onMoreClick(category, getRedirectHelper().getDefaultSubCategoryId());
            getMaterialActions().onCategoryMore(null);
        }
    }


    /**
     * Reads the arguments set by newInstance and points the scroll listener at this fragment's
     * poster category before any view exists.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultThumb = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_frames__frame_default_thumb);
        pictureNumber = getArguments().getInt("key_puzzle_selected_picture_number", 1);
        scrollListener.setCurrentTab(3010 + pictureNumber);
        locationHelper = new LocationHelper();
    }

    /**
     * The material-center animation is loaded only when the remote icon style is 1; in every case
     * the animation view is played when setScrollRunnable's runnable runs.
     */
    private void setupMoreIcon(View v) {
        LottieAnimationView lottieAnimationView = v.findViewById(R.id.iv_more);
        if (AdConfig.melteNorIconStyle.getValue() == 1) {
            lottieAnimationView.setAnimation("lottie/meitu_app__material_center_icon.json");
            lottieAnimationView.setImageAssetsFolder("lottie/images");
        }
        setScrollRunnable(lottieAnimationView::playAnimation);
    }


    /**
     * Sets up the horizontal material list and the drawer entry; panelAnimator's recycler is
     * assigned here and must exist before any adapter code touches it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meitu_puzzle__fragment_materials_selector, container, false);

        panelAnimator.materialRecycler = rootView.findViewById(R.id.puzzle_list_view);
        panelAnimator.materialRecycler.setItemViewCacheSize(1);
        // Change animations are turned off so that rebinding a cell, for example on a progress
        // update, redraws it in place without a cross-fade.
        if (panelAnimator.materialRecycler.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)panelAnimator.materialRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        MTLinearLayoutManager manager = new MTLinearLayoutManager(getActivitySafe());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        manager.setScrollSpeed(500);
        panelAnimator.materialRecycler.setLayoutManager(manager);
        panelAnimator.materialRecycler.addOnScrollListener(scrollListener);

        drawerView = rootView.findViewById(R.id.rl_drawer);
        newMaterialsDot = rootView.findViewById(R.id.has_new_materials);
        // Restores the dot from the stored count, since onNewCountChanged may have run before this
        // view was created.
        setNewMaterialsDotVisible(newMaterialCount > 0);
        drawerView.setOnClickListener((v) -> onDrawerClicked(v));

        setupMoreIcon(rootView);

        return rootView;
    }

    /**
     * Host references are taken from the context here, so applying materials and enabling clicks
     * only work after this point.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isAdded()) {
           Context context = getContext();
            if (context instanceof PuzzleFragmentsController.PuzzleFragmentCallback) {
                hostCallback = (PuzzleFragmentsController.PuzzleFragmentCallback) context;
            }
           if (context instanceof ActivityPuzzle) {
                previewController = ((ActivityPuzzle)context).getPreviewController();
           }
        }
    }

    /**
     * Supplies the default sub-category for the current picture number and maps each poster
     * category's default sub-category to a fixed sub-category id.
     */
    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        return new MaterialSelectorBase(this) {

            @Override
            public long getDefaultSubCategoryId() {
                Category category = Category.getCategory(Long.parseLong("301" + pictureNumber));
                return category.getDefaultSubCategoryId();
            }

            // Each of the nine poster categories maps its default sub-category to one fixed id;
            // any other input returns 0.
            @Override
            public long findSubCategoryIdFor(long subCategoryId) {
                if (subCategoryId == Category.NEW_PUZZLE_POSTER_1.getDefaultSubCategoryId()) {
                    return 3011000042L;
                }
                if (subCategoryId == Category.NEW_PUZZLE_POSTER_2.getDefaultSubCategoryId()) {
                    return 3012000007L;
                }
                if (subCategoryId == Category.NEW_PUZZLE_POSTER_3.getDefaultSubCategoryId()) {
                    return 3013000056L;
                }
                if (subCategoryId == Category.NEW_PUZZLE_POSTER_4.getDefaultSubCategoryId()) {
                    return 3014000077L;
                }
                if (subCategoryId == Category.NEW_PUZZLE_POSTER_5.getDefaultSubCategoryId()) {
                    return 3015000068L;
                }
                if (subCategoryId == Category.NEW_PUZZLE_POSTER_6.getDefaultSubCategoryId()) {
                    return 3016000017L;
                }
                if (subCategoryId == Category.NEW_PUZZLE_POSTER_7.getDefaultSubCategoryId()) {
                    return 3017000031L;
                }
                if (subCategoryId == Category.NEW_PUZZLE_POSTER_8.getDefaultSubCategoryId()) {
                    return 3018000034L;
                }
                if (subCategoryId == Category.NEW_PUZZLE_POSTER_9.getDefaultSubCategoryId()) {
                    return 3019000072L;
                }
                return 0;
            }
        };
    }

    /**
     * The sub-category list is built with the default list adapter, although newInstance turns the
     * sub-category list UI off.
     */
    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> data, int appPlatForm) {
        return new SubCategoryListAdapter(data,appPlatForm);
    }
}
