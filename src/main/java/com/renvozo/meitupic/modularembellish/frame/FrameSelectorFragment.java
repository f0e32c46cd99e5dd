/*
 * Shows frame materials in a horizontal list, applies the chosen frame to a preview controller,
 * and keeps per-category new-material counts that drive badges and a host callback. The base
 * fragment builds the selector, adapters and listeners through the factory methods overridden
 * here. FrameAdapter binds each item, and its click listener calls applyMaterial, which goes
 * through applyMaterialInternal to the editor. pendingMaterial, appliedMaterial, categoryNewCounts
 * and newMaterialsBadge are shared by the callbacks, the adapter and the EventBus handler.
 * setEditor must be called before selections can reach the preview. onCreate seeds the counts that
 * onCreateView's badge refresh then reads.
 */
package com.renvozo.meitupic.modularembellish.frame;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.airbnb.lottie.LottieAnimationView;
import com.renvozo.event.TitleEvent;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.PatchedWorldEntity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.util.ListUtils;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

import app.weather.LocationHelper;
import toast.ToastUtil;
import app.material.MaterialDataControl;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.NoOpMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import bm.MaterialClickListener;
import com.renvozo.analyticswrapper.EventReporter;
import analytics.AnalyticsUtil;
import view.anim.SiblingViewAnimator;
import display.DensityUtils;
import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;
import app.bridge.MelteNorLauncher;
import animation.ViewAnimationUtils;
import app.async.BackgroundExecutor;
import com.renvozo.meitupic.framework.pushagent.helper.MaterialTipsPopup;

/**
 * 边框系列素材选择器
 *
 */
public class FrameSelectorFragment extends BaseMaterialFragment {
    /**
     * Per-category new-material count, keyed by category id. It is seeded with 0 in onCreate,
     * overwritten in onNewCountChanged, reset to 0 in onMoreClick, and read when the badge is
     * refreshed and when the goto item is bound.
     */
    private final LongSparseArray<Integer> categoryNewCounts = new LongSparseArray<>();

    /**
     * Preview target for applied frames. Every use is null-checked, so while it is null a
     * selection only updates fields and sends analytics.
     */
    private FramePreviewController editor;
    /**
     * Set in onAttach only when the host context implements FrameChangeListener, and cleared in
     * onDetach.
     */
    private FrameChangeListener frameListener;

    /**
     * Badge whose visibility reflects the current category's count; refreshNewBadge and
     * onMoreClick change whichever view it holds at the time.
     */
    private ImageView newMaterialsBadge;

    /**
     * Placeholder thumbnail, decoded once per fragment instance when the fragment is constructed,
     * and passed to displayThumbnail for every material icon.
     */
    private final Drawable defaultThumb =
            new BitmapDrawable(BaseApplication.getApplication().getResources(),
                    BitmapFactory.decodeResource(BaseApplication.getApplication().getResources(),
                            R.drawable.meitu_frames__frame_default_thumb));

    /**
     * Last PatchedWorldEntity passed to applyMaterialInternal; reapplyMaterial retries it, and
     * onEvent compares an event's title id against its material id.
     */
    MaterialEntity pendingMaterial;
    /**
     * Set only when the location check passes on a first try; reapplyMaterial requires its id to
     * match pendingMaterial's.
     */
    MaterialEntity appliedMaterial;
    /**
     * Created in onCreate; its checkWorldLocation result decides whether appliedMaterial is
     * recorded.
     */
    LocationHelper materialDownloader;

    /**
     * Starts the Lottie animation of the more button through runOnUiThread.
     */
    private void initMoreButton(View rootView) {
        LottieAnimationView lottieFrameView =
                (LottieAnimationView) rootView
                        .findViewById(R.id.iv_more);
        runOnUiThread(lottieFrameView::playAnimation);
    }

    /**
     * Hands the current category and its default sub-category id to the category actions, whose
     * onMoreClick opens the materials view.
     */
    private void onMoreButtonClicked(View anchor) {
        Category category = getMaterialSelector().getCurrentCategory();
        getCategoryActions().onMoreClick(category, category.getDefaultSubCategoryId());
    }

    /**
     * Implemented by the host activity, which receives one flag per frame category saying whether
     * it has new sub-categories.
     */
    public interface FrameChangeListener {

        /**
         * 各边框分类是否有新的子分类
         */
        void onCategoryStateChanged(boolean PosterShouldShow, boolean SimpleShouldShow, boolean ColorShouldShow);
    }

    /**
     * Null-safe forward, so calls that arrive after onDetach are dropped.
     */
    private void dispatchCategoryState(boolean PosterShouldShow, boolean SimpleShouldShow, boolean ColorShouldShow) {
        if (frameListener != null) {
            frameListener.onCategoryStateChanged(PosterShouldShow, SimpleShouldShow, ColorShouldShow);
        }
    }

    /**
     * Queries MaterialDataControl once for each of the three frame categories, then posts one
     * dispatch to the UI thread; the only caller runs it through BackgroundExecutor.
     */
    private void updateCategoryFlags() {
        final boolean PosterShouldShow =
                MaterialDataControl.hasNewSubCategories(Category.FRAME_POSTER.getCategoryId());
        final boolean SimpleShouldShow =
                MaterialDataControl.hasNewSubCategories(Category.FRAME_SIMPLE.getCategoryId());
        final boolean ColorShouldShow =
                MaterialDataControl.hasNewSubCategories(Category.FRAME_COLOR.getCategoryId());
        runOnUiThread(() -> dispatchCategoryState(PosterShouldShow, SimpleShouldShow, ColorShouldShow));
    }


    /**
     * A null count (category not seeded) or a count of 0 hides the badge with INVISIBLE, which
     * keeps its layout space. A count of 3, for example, shows it.
     */
    private void refreshNewBadge() {
        Integer count = categoryNewCounts.get(getMaterialSelector().getCurrentCategory().getCategoryId());
        if (newMaterialsBadge != null) {
            newMaterialsBadge
                    .setVisibility((count != null && count > 0) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Only the regular material layout fills most of these fields; the goto layout sets only
     * newMaterialsView and the manage layout sets none, so binding must null-check them.
     */
    private static class FrameViewHolder extends SelectableViewHolder {
        CircleProgressBar progressBar;
        View downloadIcon;
        View newBadge;
        ImageView selectedMark;
        ImageView iconView;
        ImageView specialMark;
        ImageView colorMark;
        ImageView newMaterialsView;
        SiblingViewAnimator progressWrapper;

        FrameViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }
    }

    /**
     * Stores the count first, so the badge refresh that follows reads the new value.
     */
    @Override
    public void onNewCountChanged(Category category, int count) {
        super.onNewCountChanged(category, count);
        categoryNewCounts.put(category.getCategoryId(), count);
        if (getMaterialSelector().getCurrentCategory().equals(category)) {
            runOnUiThread(this::refreshNewBadge);
        }
        // The sub-category flags of all three categories are recomputed off the UI thread whenever
        // any count changes.
        BackgroundExecutor.execute(this::updateCategoryFlags);
    }

    /**
     * After the base handling, passes each sub-category's materials from the three frame
     * categories to scrollListener, keyed by category id. Null entries and other categories are
     * skipped, and the base result is returned unchanged.
     */
    @Override
    public boolean onCategoryDataChanged(boolean empty, long categoryId, @Nullable List<SubCategoryEntity> data) {
        boolean result = super.onCategoryDataChanged(empty, categoryId, data);
        if (data != null) {
            for (SubCategoryEntity entity : data) {
                if (entity == null) {
                    continue;
                }
                if (entity.getCategoryId() == Category.FRAME_POSTER.getCategoryId()
                        || entity.getCategoryId() == Category.FRAME_COLOR.getCategoryId()
                        || entity.getCategoryId() == Category.FRAME_SIMPLE.getCategoryId()) {
                    scrollListener.putMaterials(
                            entity.getCategoryId(),
                            entity.getMaterials());
                }
            }
        }
        return result;
    }

    /**
     * 重新应用上次检查未通过的素材
     * @param firstTry 是否执行检查
     */
    public void reapplyMaterial(boolean firstTry) {
        // Retries only when the pending material is the one whose location check passed, compared
        // by id. Passing firstTry as false skips the check on the retry.
        if (appliedMaterial != null && pendingMaterial != null
                && appliedMaterial.getMaterialId() == pendingMaterial.getMaterialId()) {
            applyMaterialInternal(pendingMaterial, firstTry);
        }
    }

    /**
     * Entry point for selections; it always asks for the location check.
     */
    public boolean applyMaterial(MaterialEntity material) {
        return applyMaterialInternal(material, true);
    }

    /**
     * Only PatchedWorldEntity materials are applied, and they always return true. A null material
     * with an editor present restores the saved world and hides the color picker. Null and every
     * other type return false.
     */
    public boolean applyMaterialInternal(MaterialEntity material, boolean firstTry) {
        if (material instanceof PatchedWorldEntity) {
            PatchedWorldEntity world = (PatchedWorldEntity) material;
            pendingMaterial = material;
            // remembered so that reapplyMaterial can retry it later
            if (materialDownloader != null && firstTry
                    && materialDownloader.checkWorldLocation((PermissionCompatActivity) getHostActivity(), world)) {
                // The check runs only on a first try with a helper present; on failure
                // pendingMaterial stays set while appliedMaterial keeps its old value.
                appliedMaterial = material;
            }
            //将世界的内部的patch设置成saveAccordingToQuality
            if (world.getPatchedWorld() != null && world.getPatchedWorld().getRootPatch() != null) {
                world.getPatchedWorld().getRootPatch().setSaveAccordingToQuality(true);
            }
            handleMaterialUsage(world, false);
            if (editor != null) {
                // The material with id 10099000L applies the picked background color, reports the
                // selected color hex and shows the color picker. Any other frame hides the picker,
                // and both cases then update the preview.
                if (material.getMaterialId() == 10099000L) {
                    editor.applyPickedBackgroundColor(world);
                    AnalyticsUtil.reportFrameColorTry(editor.getSelectedColorHex());
                    editor.animateColorPicker(true);
                } else {
                    editor.animateColorPicker(false);
                }
                editor.applyPatchedWorldOnPreview(world);
            }
            // Reported even when no editor is set.
            AnalyticsUtil.reportFramesTry(material.getMaterialId());
            return true;
        }
        if (material == null && editor != null) {
            editor.hideColorPicker();
            editor.restoreSavedWorld();
        }
        return false;
    }

    /**
     * Until this is called, applying a material only records state and sends analytics.
     */
    public void setEditor(FramePreviewController editor) {
        this.editor = editor;
    }

    @Override
    @NonNull
    public MaterialSelectorBase instantiateMaterialSelector() {
        // The default sub-category is always the poster one, whichever category is active, and
        // findSubCategoryIdFor returns -1 for every id.
        return new MaterialSelectorBase(this) {
            @Override
            public long getDefaultSubCategoryId() {
                return Category.FRAME_POSTER.getDefaultSubCategoryId();
            }

            @Override
            public long findSubCategoryIdFor(long categoryId) {
                // we use default
                return -1L;
            }

            @Override
            public boolean switchCategory(@NonNull Category category, boolean pure) {
                // Only a successful switch refreshes the badge for the new category and moves
                // scrollListener to its tab; a rejected switch changes neither.
                if (super.switchCategory(category, pure)) {
                    refreshNewBadge();
                    scrollListener.setCurrentTab(category.getCategoryId());
                    return true;
                }
                return false;
            }
        };
    }

    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> tabs,
                                                 int tabFinalize) {
        return new SubCategoryListAdapter(tabs, tabFinalize);
    }

    /**
     * onCreateViewHolder handles view type 4 (goto layout), type 2 (manage layout) and any other
     * type (material layout).
     */
    private class FrameAdapter extends GroupedMaterialAdapter<FrameViewHolder> {

        FrameAdapter(SubCategoryEntity subCategoryId, int categoryId) {
            super(subCategoryId, categoryId);
        }

        @Override
        public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameViewHolder holder;
            // The goto-meltenor holder replaces newMaterialsBadge with its own badge, so
            // refreshNewBadge then updates the badge in the list.
            if (viewType == 4) {
                View view =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.meitu_frames__goto_meltenor, parent, false);
                holder = new FrameViewHolder(view, clickListener);
                holder.newMaterialsView = view.findViewById(R.id.has_new_materials);
                newMaterialsBadge = holder.newMaterialsView;
            } else if (viewType == 2) {
                View view =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.meitu_frames__material_manage, parent, false);
                holder = new FrameViewHolder(view, clickListener);
            } else {
                // The regular material layout fills every field that onBindViewHolder later
                // null-checks.
                View view =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.meitu_frames__material_item, parent, false);
                holder = new FrameViewHolder(view, clickListener);
                holder.selectedMark = view.findViewById(R.id.view_selected);
                holder.iconView = view.findViewById(R.id.iv_frame_icon);
                holder.progressBar = view.findViewById(R.id.download_progress_view);
                // White ring with surrounding path type 2 on the download progress bar.
                holder.progressBar.setSurroundingPathColor(Color.parseColor("#FFFFFF"));
                holder.progressBar.setSurroundingPathType(2);
                holder.downloadIcon = view.findViewById(R.id.iv_download_available);
                holder.newBadge = view.findViewById(R.id.v_new);
                holder.specialMark = view.findViewById(R.id.iv_special_mark);
                holder.colorMark = view.findViewById(R.id.iv_color_mark);
                // Groups the download icon and the progress bar so that binding can switch between
                // them with showOnly.
                holder.progressWrapper = (SiblingViewAnimator) new SiblingViewAnimator(holder.toString())
                        .wrapUi(R.id.iv_download_available, holder.downloadIcon)
                        .wrapUi(R.id.download_progress_view, holder.progressBar);
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            // trailing material-manage item
            return super.getItemCount() + 1;
        }

        /**
         * The last position is the manage item. For example, with 5 base items getItemCount is 6,
         * position 5 gives type 2, and positions 0 to 4 give type 3.
         */
        @Override
        public int getItemViewType(int position) {
            return position == getItemCount() - 1 ? 2 : 3;
        }

        /**
         * Acts only on material items. Its int argument is passed to getItemViewType as a
         * position.
         */
        private final View.OnClickListener clickListener = new ClickListener() {
            @Override
            public void onItemSelected(@Nullable View v, int type, GroupedMaterialAdapter actual, boolean manually) {
                if (actual == null) {
                    return;
                }
                int itemViewType = actual.getItemViewType(type);
                if (itemViewType == 3) {
                    PatchedWorldEntity onSelected =
                            (PatchedWorldEntity) getMaterialSelector().getSelectedMaterial();
                    // A material is applied only when it is local or in download status 2. A
                    // manual selection applies it; a non-manual one only shows the editable area.
                    if (onSelected != null && ((!onSelected.isOnline()) || onSelected.getDownloadStatus() == 2)) {
                        if (manually) {
                            applyMaterial(onSelected);
                        } else if (editor != null) {
                            editor.showPatchedWorldEditableArea();
                        }
                    }
                }
            }

            @Override
            public boolean isClickEnabled(View v) {
                // A detached view gives a negative position, which skips the lookup.
                int position = panelAnimator.materialRecycler.getChildAdapterPosition(v);
                int type = -1;
                if (position >= 0) {
                    type = panelAnimator.materialAdapter.getItemViewType(position);
                    if (type == 3) {
                        // Converts the adapter position into a list index. For example, a material
                        // start of 1 and position 3 give index 2.
                        final int dataIndex = position - getMaterialStart();
                        PatchedWorldEntity entity = (PatchedWorldEntity) panelAnimator.materialAdapter.getItems()
                                .get(dataIndex);

                        handleMaterialUsage(entity, true);
                    }
                }
                // The click is allowed unless the editor is in the middle of applying a frame.
                return editor == null || !editor.isApplying();
            }
        };

        @Override
        public void onBindViewHolder(FrameViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            if (holder.itemView != null) {
                // Each item view is tagged with its adapter position.
                holder.itemView.setTag(position);
            }
            int type = getItemViewType(position);
            if (type == 3) {
                final int dataIndex = position - getMaterialStart();
                // An out-of-range index returns early and leaves the views as the base bind set
                // them.
                if (!ListUtils.isValidIndex(getItems(), dataIndex)) {
                    return;
                }

                final PatchedWorldEntity entity =
                        (PatchedWorldEntity) getItems().get(dataIndex);
                if (entity != null && entity.isColorLogoItem()) {
                    holder.colorMark.setVisibility(View.VISIBLE);
                } else {
                    holder.colorMark.setVisibility(View.INVISIBLE);
                }
                if (holder.itemView != null) {
                    // Tags the view with the material id under a dedicated key.
                    holder.itemView.setTag(R.id.tag_material_show_materialid, entity.getMaterialId());
                }
                if (holder.selectedMark != null) {
                    // The selected mark mirrors the item view's selected state.
                    if (holder.itemView != null && holder.itemView.isSelected()) {
                        holder.selectedMark.setVisibility(View.VISIBLE);
                    } else {
                        holder.selectedMark.setVisibility(View.INVISIBLE);
                    }
                }
                if (holder.progressWrapper != null && holder.progressBar != null) {
                    // Online materials not in status 2 show download UI: status -1, 0 or 3 shows
                    // the icon, 1 shows the bar at the current progress, and any other status
                    // leaves the wrapper as it is. The special mark is cleared in every case.
                    if (entity.isOnline() && entity.getDownloadStatus() != 2) {
                        switch (entity.getDownloadStatus()) {
                            case -1:
                            case 0:
                            case 3: {
                                holder.progressWrapper.showOnly(holder.downloadIcon);
                                break;
                            }
                            case 1: {
                                holder.progressBar.setProgress(entity.getDownloadProgress());
                                holder.progressWrapper.showOnly(holder.progressBar);
                                // A type-0 material that reaches progress 100 while in status 1
                                // has its new flag cleared in the background.
                                if (entity.getMaterialType() == 0
                                        && entity.getDownloadProgress() == 100) {
                                    BackgroundExecutor.execute(() -> FrameAdapter.clearNewFlag(entity));
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        holder.specialMark.setImageDrawable(null);
                        holder.specialMark.setVisibility(View.INVISIBLE);
                    } else {
                        // Local or downloaded materials hide both download views. The special mark
                        // then shows the color-chooser icon for id 10099000L, the filter icon for
                        // filter materials, and nothing otherwise.
                        holder.progressWrapper.showOnly(null);
                        if (holder.specialMark != null) {
                            if (entity.getMaterialId() == 10099000L) {
                                holder.specialMark.setImageResource(R.drawable.meitu_velnedor__ic_color_chooser);
                                holder.specialMark.setVisibility(View.VISIBLE);
                            } else if (entity.isWithFilter()) {
                                holder.specialMark.setImageResource(R.drawable.meitu_frames__filter_icon);
                                holder.specialMark.setVisibility(View.VISIBLE);
                            } else {
                                holder.specialMark.setImageDrawable(null);
                                holder.specialMark.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
                if (holder.newBadge != null) {
                    // Never shown at position 0. Type 0 shows the badge when the material is
                    // MelteNor-new or new, type 1 when it is new, and other types never.
                    final boolean show = (position != 0) && (entity.getMaterialType() == 0
                            ? (entity.isMelteNorNew() || entity.isNew())
                            : (entity.getMaterialType()
                            == 1 && entity.isNew()));
                    if (show) {
                        holder.newBadge.setVisibility(View.VISIBLE);

                        ViewGroup.MarginLayoutParams params =
                                (ViewGroup.MarginLayoutParams) holder.newBadge.getLayoutParams();
                        if (holder.downloadIcon != null) {
                            // The right margin is 20dp while the download icon is visible and 8dp
                            // otherwise, and also 8dp when the layout has no icon.
                            params.rightMargin =
                                    holder.downloadIcon.getVisibility() == View.VISIBLE ?
                                            DensityUtils.dip2px(20.0F) :
                                            DensityUtils.dip2px(8.0F);
                        } else {
                            params.rightMargin = DensityUtils.dip2px(8.0F);
                        }
                        holder.newBadge.setLayoutParams(params);
                    } else {
                        holder.newBadge.setVisibility(View.GONE);
                    }
                }
                if (holder.iconView != null) {
                    // Loads the thumbnail, using defaultThumb as the placeholder.
                    displayThumbnail(holder.iconView, entity, defaultThumb);
                }
            } else if (type == 4) {
                if (holder.newMaterialsView != null) {
                    // Unlike refreshNewBadge, a zero count here hides the badge with GONE.
                    Integer count =
                            categoryNewCounts.get(getMaterialSelector().getCurrentCategory().getCategoryId());
                    holder.newMaterialsView
                            .setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                }
            }
        }

        /**
         * Marks the material as used by id; it is called from BackgroundExecutor.
         */
        static void clearNewFlag(final PatchedWorldEntity entity) {
            MaterialDataControl.markMaterialUsed(entity.getMaterialId());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FrameChangeListener) {
            frameListener = (FrameChangeListener) context;
        }
    }

    /**
     * Seeds a 0 count for each non-null sub-category type so that badge lookups find a value, and
     * starts scrollListener on the poster tab. The helper is created even when subModule is null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (subModule != null) {
            for (Category type : subModule.getSubCategoryTypes()) {
                if (type == null) {
                    continue;
                }
                categoryNewCounts.put(type.getCategoryId(), 0);
            }
            scrollListener.setCurrentTab(Category.FRAME_POSTER.getCategoryId());
        }
        materialDownloader = new LocationHelper();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView =
                inflater
                        .inflate(R.layout.meitu_frames__fragment_frame_selector, container, false);

        RecyclerView listView = rootView.findViewById(R.id.frame_list_view);
        panelAnimator.materialRecycler = listView;
        // The list keeps one detached view in its cache, and with change animations turned off,
        // notifyItemChanged rebinds an item in place.
        listView.setItemViewCacheSize(1);
        if (listView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // Horizontal layout manager for the frame list.
        MTLinearLayoutManager layout = new MTLinearLayoutManager(getHostActivity());
        layout.setOrientation(LinearLayoutManager.HORIZONTAL);
        layout.m(500.0f);
        listView.setLayoutManager(layout);
        // scrollListener receives the materials handed over in onCategoryDataChanged and the
        // current tab.
        listView.addOnScrollListener(scrollListener);
        View.OnClickListener onClickListener = this::onMoreButtonClicked;
        View drawerView = rootView.findViewById(R.id.rl_drawer);
        // This badge comes from the root layout. The adapter may replace it later when it creates
        // a goto-meltenor holder.
        newMaterialsBadge = rootView.findViewById(R.id.has_new_materials);
        // The first refresh reads the count seeded in onCreate for the current category.
        refreshNewBadge();
        drawerView.setOnClickListener(onClickListener);
        // Each time the panel is shown, the tips popup may appear above the drawer, anchored at
        // half of its width.
        panelAnimator.visibilityListener =
                new ViewAnimationUtils.VisibilityListener() {
                    @Override
                    public void onHidden() {

                    }

                    @Override
                    public void onShown() {
                        if (MaterialTipsPopup.shouldShow()) {
                            MaterialTipsPopup popup =
                                    new MaterialTipsPopup(getHostActivity(),
                                            R.string.meitu_app__more_material_tips);
                            popup.showAboveView(drawerView, drawerView.getWidth() / 2);
                        }
                    }
                };
        initMoreButton(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        frameListener = null;
    }

    /**
     * Delivered on the main thread by EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TitleEvent event) {
        String typeId = event.getTitle();
        // The title is parsed as a material id, and a non-empty, non-numeric title makes
        // Long.parseLong throw NumberFormatException. On a match, applyMaterial(null) hides the
        // picker and restores the saved world, while pendingMaterial itself keeps its value.
        if (pendingMaterial != null && !TextUtils.isEmpty(typeId)
                && pendingMaterial.getMaterialId() == Long.parseLong(typeId)) {
            applyMaterial(null);
        }
    }

    @NonNull
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity type,
                                                    int categoryId) {
        return new FrameAdapter(type, categoryId);
    }

    /**
     * Adds analytics to the empty callbacks.
     */
    @NonNull
    @Override
    public MaterialActionListener createMaterialActions() {
        return new EmptyMaterialCallback() {
            @Override
            public void onMaterialApply(MaterialEntity entity) {
                super.onMaterialApply(entity);
                EventReporter.onEvent("materialdownloadentrance", "下载入口",
                        "单个素材选择栏");
            }

            @Override
            public void onCategoryFooter(Category category) {
                super.onCategoryFooter(category);
                // Category ids 1001, 1002 and 1009 map to their labels; any other id is logged
                // with a null label.
                int categoryId = (int) category.getCategoryId();
                String materialType = null;
                switch (categoryId) {
                    case 1001:
                        materialType = "简单边框";
                        break;
                    case 1002:
                        materialType = "炫彩边框";
                        break;
                    case 1009:
                        materialType = "海报边框";
                        break;
                }
                EventReporter.onEvent("mh_illmanage",
                        "按钮点击",
                        materialType);
            }
        };
    }

    @NonNull
    @Override
    public BaseMaterialFragment.CategoryActionListener createCategoryActions() {
        // onFooterClick opens the material manager for the current category, or shows a toast when
        // it has nothing to manage.
        return new NoOpMaterialFilter() {
            @Override
            public boolean onFooterClick(Category category, long subCategoryId) {
                // Returns false without a host activity or when the toast is shown, and true once
                // the manager path is taken, even if nothing is launched.
                if (getHostActivity() != null) {
                    SelectableAdapter materialAdapter =
                            (GroupedMaterialAdapter) panelAnimator.materialRecycler.getAdapter();
                    List<PatchedWorldEntity> adapter =
                            materialAdapter != null ? materialAdapter.getItems() : null;
                    boolean needPrompt = true;
                    if (adapter != null) {
                        for (PatchedWorldEntity entity : adapter) {
                            // Only online materials in status 2 count as manageable; local
                            // built-in frames do not.
                            if (entity.isOnline() && entity.getDownloadStatus() == 2) {
                                needPrompt = false;
                                break;
                            }
                        }
                    }
                    if (needPrompt) {
                        ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                                BaseApplication.getApplication().getString(R.string.material_manager_no_material_toast));
                    } else {
                        Intent intent = new Intent();
                        long typeId = 0;
                        switch (getMaterialSelector().getCurrentCategory()) {
                            case FRAME_SIMPLE:
                                typeId = Category.FRAME_SIMPLE.getCategoryId();
                                break;
                            case FRAME_COLOR:
                                typeId = Category.FRAME_COLOR.getCategoryId();
                                break;
                            case FRAME_POSTER:
                                typeId = Category.FRAME_POSTER.getCategoryId();
                                break;
                        }
                        // A category outside the three frame ones leaves typeId at 0, so nothing
                        // is launched.
                        if (typeId > 0) {
                            intent.putExtra("fromMelteNor", false);
                            intent.putExtra("typeId", typeId);
                            intent.putExtra("key_enter_from_value_for_statistics", 65537);
                            // Starts the manager with request code 238; a false return shows the
                            // module-missing toast.
                            if (!MelteNorLauncher
                                    .startMaterialManagerForResultFromFragment(
                                            FrameSelectorFragment.this, intent,
                                            238)) {
                                ToastUtil.showShortToast("素材中心模块不存在");
                            }
                        }
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onMoreClick(Category category, long subCategoryId) {
                // Picks the materials-view tab for the active category: 1 for simple, 2 for color,
                // and 0 for poster or any other category. Only the three frame categories send the
                // click event.
                final Category activeCategory = getMaterialSelector().getCurrentCategory();
                int selectedTabIndex = 2;
                String tag = null;

                switch (activeCategory) {
                    case FRAME_SIMPLE:
                        selectedTabIndex = 1;
                        tag = "简单边框";
                        break;

                    case FRAME_COLOR:
                        selectedTabIndex = 2;
                        tag = "炫彩边框";
                        break;

                    case FRAME_POSTER:
                        selectedTabIndex = 0;
                        tag = "海报边框";
                        break;
                    default:
                        selectedTabIndex = 0;
                }
                if (tag != null) {
                    EventReporter.onEvent("mh_ftmoresource", "更多素材点击", tag);
                }
                // With a host activity, starts the materials view with request code 237, then
                // resets the category's count to 0 and hides the badge directly instead of through
                // refreshNewBadge.
                if (getHostActivity() != null) {
                    Intent materialIntent = new Intent();
                    materialIntent.putExtra("intent_extra_sub_module_id", SubModule.FRAME.getSubModuleId());
                    materialIntent.putExtra("tabbarSelected", selectedTabIndex);
                    materialIntent.putExtra("source", false);
                    materialIntent.putExtra(
                            "intent_extra_request_more_material", true);
                    materialIntent.putExtra("key_enter_from_value_for_statistics", 65537);
                    materialIntent.putExtra("key_enter_from_value_for_show_type", 1);
                    if (!MelteNorLauncher
                            .startMaterialsViewForResult(FrameSelectorFragment.this,
                                    materialIntent, 237)) {
                        ToastUtil.showShortToast("素材中心模块不存在");
                    }
                    categoryNewCounts.put(activeCategory.getCategoryId(), 0);

                    if (newMaterialsBadge != null) {
                        newMaterialsBadge.setVisibility(View.INVISIBLE);
                    }
                }
                return true;
            }
        };
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        // Routes selections from the base class into this fragment's applyMaterial, so they go
        // through the location check on a first try.
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity material) {
                return FrameSelectorFragment.this.applyMaterial(material);
            }
        };
    }
}
