/*
 * Shows a horizontal list of joint-style puzzle materials, lets the user pick, download or manage
 * them, and passes the chosen material to the hosting puzzle activity. BaseMaterialFragment drives
 * loading and selection through the factory hooks overridden here: adapters, selector, click
 * filter and action listeners. The nested adapter binds each row with its badge, download state
 * and preview image. The host callbacks are wired in onViewCreated, so until then applyMaterial
 * returns false. New-material counts arrive through onNewCountChanged, which updates the drawer
 * dot on the UI thread and recomputes the host's per-category flags on a background thread.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.analyticswrapper.EventReporter;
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

import app.abtest.AdConfig;
import app.async.BackgroundExecutor;
import app.bridge.MelteNorLauncher;
import app.material.MaterialDataControl;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.NoOpMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;
import analytics.AnalyticsUtil;
import bm.MaterialClickListener;
import frame.GlideRequestsFactory;
import logging.Logger2;
import toast.ToastUtil;
import view.anim.SiblingViewAnimator;

import java.util.ArrayList;
import java.util.List;

public class PuzzleJointSelectorFragment extends BaseMaterialFragment implements View.OnClickListener {

    /**
     * Set in onViewCreated only when the host context implements the callback. While it is null,
     * canApply allows every material and applyMaterial returns false.
     */
    private PuzzleFragmentsController.PuzzleFragmentCallback materialListener;
    /**
     * Loaded once in onCreate and shared by every bound row as both the placeholder and the error
     * image for previews.
     */
    private Drawable defaultThumb;
    private PuzzleFragmentsController puzzleHost;
    /**
     * Stays null unless the host is ActivityPuzzle, and isClickEnabled then returns false, so
     * material clicks are blocked.
     */
    private PuzzlePreviewController previewController;
    /**
     * Read from the arguments in onCreate, defaulting to 1, and used by scheduleDotUpdate to pick
     * the first category it checks.
     */
    private int pictureNumber;
    private View drawerView;
    /**
     * Null until onCreateView runs, which is why setDotVisible checks it first.
     */
    private View newMaterialsDot;
    /**
     * Written by onNewCountChanged and reset to 0 by onMoreClick. It is read again in
     * onCreateView, so a count received before the view existed still shows.
     */
    private int newMaterialCount;
    LocationHelper materialHelper;

    /**
     * Packs the arguments the base fragment reads: no sub-category list UI, joint as the involved
     * sub module, template, free background and poster listed under the exclusive key, the joint
     * default sub-category, and nothing selected on start. The picture count is stored so onCreate
     * can read it back.
     */
    public static PuzzleJointSelectorFragment newInstance(int pictureNumber) {
        final PuzzleJointSelectorFragment fragment = new PuzzleJointSelectorFragment();
        Bundle args = new Bundle();
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        args.putLong("long_arg_key_involved_sub_module", SubModule.NEW_PUZZLE_JOINT.getSubModuleId());
        args.putLongArray("long_arg_key_exclusive_sub_modules",
                          new long[]{SubModule.NEW_PUZZLE_TEMPLATE.getSubModuleId(), SubModule.NEW_PUZZLE_FREE_BACKGROUND.getSubModuleId(), SubModule.NEW_PUZZLE_POSTER.getSubModuleId()});
        args.putBoolean("arg_key_initial_visibility_independent", true);
        args.putLong("arg_key_initial_selected_subcategory_id", Category.NEW_PUZZLE_JOINT.getDefaultSubCategoryId());
        args.putInt("key_puzzle_selected_picture_number", pictureNumber);
        args.putBoolean("arg_key_select_nothing_on_init", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> entities, int childTitleResid) {
        return new SubCategoryListAdapter(entities, childTitleResid);
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        // Filter used on the base click path. canApply asks the host whether the joint category id
        // may be applied.
        return new DefaultMaterialFilter() {
            @Override
            public boolean canApply() {
                return materialListener == null || materialListener.onCategoryChecked(PuzzleJointSelectorFragment.this, Category.NEW_PUZZLE_JOINT.getCategoryId());
            }

            @Override
            public boolean applyMaterial(MaterialEntity materialEntity) {
                // Delegates to the fragment's applyMaterial, so this path and the redirect path
                // share the same notify, location, usage and analytics steps.
                return PuzzleJointSelectorFragment.this.applyMaterial(materialEntity);
            }
        };
    }

    /**
     * Returns null when the activity is not alive. Otherwise it casts to ActivityPuzzle, so the
     * host must be that type. The result only feeds the analytics call in applyMaterial.
     */
    private ArrayList<ImageInfo> getPuzzleImages() {
        if (ActivityStateUtils.isActivityAlive(getActivitySafe())) {
            return ((ActivityPuzzle) getActivitySafe()).getImageInfos();
        }
        return null;
    }

    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        // Ignores the requested default and always maps to one fixed sub-category id, while
        // getDefaultSubCategoryId reports the joint category's default.
        return new MaterialSelectorBase(this) {
            @Override
            public long findSubCategoryIdFor(long defaultSubCategoryId) {
                return 3004000003L;
            }

            @Override
            public long getDefaultSubCategoryId() {
                return Category.NEW_PUZZLE_JOINT.getDefaultSubCategoryId();
            }
        };
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Base view setup runs first. The host is then cast only to the types it actually
        // implements, and any field that doesn't match stays null.
        super.onViewCreated(view, savedInstanceState);
        if (isAdded()) {
            Context hostActivity = getContext();
            if (hostActivity instanceof PuzzleFragmentsController.PuzzleFragmentCallback) {
                materialListener = (PuzzleFragmentsController.PuzzleFragmentCallback) hostActivity;
            }

            if (hostActivity instanceof ActivityPuzzle) {
                previewController = ((ActivityPuzzle) hostActivity).getPreviewController();
                puzzleHost = ((ActivityPuzzle) hostActivity).getUiHelper();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultThumb = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_frames__frame_default_thumb);
        // Assumes arguments were set by newInstance. If the key is missing, pictureNumber becomes
        // 1.
        pictureNumber = getArguments().getInt("key_puzzle_selected_picture_number", 1);
        // The scroll listener learns its tab here, before onCreateView attaches it to the list.
        scrollListener.setCurrentTab(Category.NEW_PUZZLE_JOINT.getCategoryId());
        materialHelper = new LocationHelper();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.meitu_puzzle__fragment_materials_selector, container, false);
        RecyclerView puzzleListView = v.findViewById(R.id.puzzle_list_view);
        panelAnimator.materialRecycler = puzzleListView;
        puzzleListView.setItemViewCacheSize(1);
        final RecyclerView.ItemAnimator itemAnimator = puzzleListView.getItemAnimator();
        // Turning off change animations lets repeated item rebinds, such as download progress
        // updates, redraw in place without a cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        MTLinearLayoutManager mtLinearLayoutManager = new MTLinearLayoutManager(getActivitySafe());
        mtLinearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mtLinearLayoutManager.m(500.f);
        puzzleListView.setLayoutManager(mtLinearLayoutManager);
        puzzleListView.addOnScrollListener(scrollListener);
        drawerView = v.findViewById(R.id.rl_drawer);
        newMaterialsDot = v.findViewById(R.id.has_new_materials);
        // Applies any count that arrived before the view existed.
        setDotVisible(newMaterialCount > 0);
        drawerView.setOnClickListener(view -> onDrawerClicked(view));
        initMoreAnimation(v);
        return v;
    }

    /**
     * Swaps in the Lottie asset only when the config value is 1; otherwise the layout's own
     * animation is kept. playAnimation is handed to the base class, which decides when to run it.
     */
    private void initMoreAnimation(View v) {
        final LottieAnimationView animationView = v.findViewById(R.id.iv_more);
        if (AdConfig.melteNorIconStyle.getValue() == 1) {
            animationView.setAnimation("lottie/meitu_app__material_center_icon.json");
            animationView.setImageAssetsFolder("lottie/images");
        }
        setScrollRunnable(animationView::playAnimation);
    }

    /**
     * Reports the more-click event first, then opens the material view for the selector's current
     * category and that category's default sub-category.
     */
    private void onDrawerClicked(View view) {
        Category category = getSelector().getSelectedCategory();
        getMaterialActions().onCategoryMore(null);
        getCategoryActions().onMoreClick(category, category.getDefaultSubCategoryId());
    }

    private void updateDotVisibility() {
        setDotVisible(newMaterialCount > 0);
    }

    /**
     * Forwards the three flags to the host's onPanelToggled. It does nothing while no host
     * callback is set.
     */
    private void updateDots(boolean bt, boolean bb, boolean bj) {
        if (materialListener != null) {
            Logger2.debug("FragmentPuzzleJointSelector", "start update dot,new count:" + newMaterialCount);
            materialListener.onPanelToggled(bt, bb, bj);
        }
    }

    /**
     * Runs on BackgroundExecutor, called from onNewCountChanged, then posts the result to the UI
     * thread. The first lookup is keyed by pictureNumber + 3010, so a pictureNumber of 2 queries
     * 3012.
     */
    private void scheduleDotUpdate() {
        final boolean bt = MaterialDataControl.hasNewSubCategories(pictureNumber + 3010);
        final boolean bb = MaterialDataControl.hasNewSubCategories(Category.NEW_PUZZLE_FREE_BACKGROUND.getCategoryId());
        final boolean bj = MaterialDataControl.hasNewSubCategories(Category.NEW_PUZZLE_JOINT.getCategoryId());
        runOnUiThread(() -> updateDots(bt, bb, bj));
    }

    /**
     * INVISIBLE rather than GONE, so the dot keeps its layout space.
     */
    private void setDotVisible(boolean isVisible) {
        if (newMaterialsDot == null) {
            return;
        }
        newMaterialsDot.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onNewCountChanged(Category cat, int newCount) {
        super.onNewCountChanged(cat, newCount);
        if (cat.equals(Category.NEW_PUZZLE_JOINT)) {
            newMaterialCount = newCount;
            runOnUiThread(this::updateDotVisibility);
            BackgroundExecutor.execute(this::scheduleDotUpdate);
        }
    }

    @Override
    public boolean onCategoryDataChanged(boolean force, long categoryId, List<SubCategoryEntity> categoryEntities) {
        boolean changed = super.onCategoryDataChanged(force, categoryId, categoryEntities);
        if (categoryEntities != null) {
            for (SubCategoryEntity categoryEntity : categoryEntities) {
                if (categoryEntity != null && categoryEntity.getCategoryId() == Category.NEW_PUZZLE_JOINT.getCategoryId()) {
                    List<MaterialEntity> materials = categoryEntity.getMaterials();
                    scrollListener.putMaterials(categoryEntity.getCategoryId(), materials);
                    break;
                }
            }
        }
        return changed;
    }


    /**
     * Reports one more item than the base adapter. The last position is the management entry (type
     * 2) and every other position is a material (type 3).
     */
    private class PuzzleMaterialAdapter extends GroupedMaterialAdapter<PuzzleMaterialViewHolder> {

        PuzzleMaterialAdapter(SubCategoryEntity subCategoryEntity, int childTitleResid) {
            super(subCategoryEntity, childTitleResid);
        }

        @Override
        public void onBindViewHolder(PuzzleMaterialViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Every row is tagged with its adapter position.
            holder.itemView.setTag(position);
            boolean newTag = false;
            if (getItemViewType(position) == 3) {
                // Material positions are offset by getMaterialStart into the item list. The cast
                // assumes every item is a PatchedWorldEntity.
                PatchedWorldEntity materialEntity = (PatchedWorldEntity) getItems().get(position - getMaterialStart());
                holder.itemView.setTag(R.id.tag_material_show_materialid, materialEntity.getMaterialId());
                if (holder.itemView.isSelected()) {
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.selectedIcon.setVisibility(View.INVISIBLE);
                }

                // -1表示不显示角标，0和1表示new，2表示限定
                int status = -1;
                // Position 0 never shows a badge. Type 0 is new if either new flag is set, type 1
                // only if isNew, type 2 is always limited, and other types get none. For example,
                // type 1 with isNew false keeps status -1, so the status bar becomes GONE.
                if (position != 0) {
                    int type = materialEntity.getMaterialType();
                    switch (type) {
                        case 0:
                            if (materialEntity.isMelteNorNew() || materialEntity.isNew()) {
                                status = 0;
                            }
                            break;
                        case 1:
                            if (materialEntity.isNew()) {
                                status = 1;
                            }
                            break;
                        case 2:
                            status = 2;
                            break;
                        default:
                            status = -1;
                    }
                }
                // Statuses 0 and 1 share the same drawable; only status 2 uses the limited one.
                switch (status) {
                    case 0:
                        newTag = true;
                        holder.statusBar.setBackgroundResource(R.drawable.material_new);
                        break;
                    case 1:
                        newTag = true;
                        holder.statusBar.setBackgroundResource(R.drawable.material_new);
                        break;
                    case 2:
                        newTag = true;
                        holder.statusBar.setBackgroundResource(R.drawable.material_limit);
                        break;
                    default:
                        break;
                }
                if (newTag) {
                    holder.statusBar.setVisibility(View.VISIBLE);
                } else {
                    holder.statusBar.setVisibility(View.GONE);
                }

                // Only online materials whose status is not 2 get download UI. Statuses -1, 0 and
                // 3 show the download icon, and status 1 shows the progress ring. A type 0
                // material at progress 100 is marked used on a background thread.
                if (materialEntity.isOnline() && materialEntity.getDownloadStatus() != 2) {
                    switch (materialEntity.getDownloadStatus()) {
                        case -1:
                        case 0:
                            holder.downloadUiBinder.showOnly(holder.downloadIcon);
                            break;
                        case 1:
                            holder.progressView.setProgress(materialEntity.getDownloadProgress());
                            holder.downloadUiBinder.showOnly(holder.progressView);
                            if (materialEntity.getMaterialType() == 0 && materialEntity.getDownloadProgress() == 100) {
                                BackgroundExecutor.execute(() -> markMaterialSeen(materialEntity));
                            }
                            break;
                        case 3:
                            holder.downloadUiBinder.showOnly(holder.downloadIcon);
                            break;
                    }
                } else {
                    // Local or already downloaded
                    holder.downloadUiBinder.showOnly(null);
                }

                // load preview.
                loadPreview(holder.frameIcon, materialEntity, defaultThumb);

            } else if (getItemViewType(position) == 4 && holder.newBadge != null) {
                // The badge on the type 4 entry follows the same count as the drawer dot.
                holder.newBadge.setVisibility(newMaterialCount > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public PuzzleMaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final PuzzleMaterialViewHolder materialViewHolder;
            if (viewType == 4) {
                View itemContainer = View.inflate(parent.getContext(), R.layout.meitu_puzzle__goto_meltenor, null);
                materialViewHolder = new PuzzleMaterialViewHolder(itemContainer, clickListener);
                materialViewHolder.newBadge = itemContainer.findViewById(R.id.has_new_materials);
            } else if (viewType == 2) {
                View itemContainer = View.inflate(parent.getContext(), R.layout.meitu_puzzle__material_manage, null);
                materialViewHolder = new PuzzleMaterialViewHolder(itemContainer, clickListener);
            } else {
                View itemContainer = View.inflate(parent.getContext(), R.layout.meitu_puzzle__material_item, null);
                materialViewHolder = new PuzzleMaterialViewHolder(itemContainer, clickListener);
                materialViewHolder.selectedIcon = itemContainer.findViewById(R.id.view_selected);
                materialViewHolder.frameIcon = itemContainer.findViewById(R.id.iv_frame_icon);
                materialViewHolder.progressView = itemContainer.findViewById(R.id.download_progress_view);
                // Sets the progress ring's path colour and path type.
                materialViewHolder.progressView.setSurroundingPathColor(Color.parseColor("#FD4965"));
                materialViewHolder.progressView.setSurroundingPathType(2);
                materialViewHolder.downloadIcon = itemContainer.findViewById(R.id.iv_download_available);
                materialViewHolder.statusBar = itemContainer.findViewById(R.id.iv_status_bar);
                // Keyed by the holder's toString. It wraps the download icon and the progress ring
                // so showOnly can switch between them.
                materialViewHolder.downloadUiBinder = new SiblingViewAnimator(materialViewHolder.toString());
                materialViewHolder.downloadUiBinder
                        .wrapUi(R.id.iv_download_available, materialViewHolder.downloadIcon)
                        .wrapUi(R.id.download_progress_view, materialViewHolder.progressView);
            }
            return materialViewHolder;
        }

        /**
         * Called on BackgroundExecutor from onBindViewHolder.
         */
        private static void markMaterialSeen(PatchedWorldEntity item) {
            MaterialDataControl.markMaterialUsed(item.getMaterialId());
        }

        /**
         * onItemSelected reads the selector's current material and ignores the tap when there is
         * none, or when it is online but not at status 2. A tap on the already-selected item
         * applies it; a first tap only shows the editable area. On a type 4 row it hides the
         * visible badge.
         */
        private View.OnClickListener clickListener = new BaseMaterialFragment.ClickListener() {
            @Override
            public void onItemSelected(View v, int position, GroupedMaterialAdapter adapter, boolean alreadySelected) {
                if (adapter == null) {
                    return;
                }
                if (adapter.getItemViewType(position) == 3) {
                    PatchedWorldEntity selected = (PatchedWorldEntity) getSelector().getSelectedMaterial();
                    if (selected == null || selected.isOnline() && selected.getDownloadStatus() != 2) {
                        return;
                    }
                    if (alreadySelected) {
                        applyMaterial(selected);
                    } else if (previewController != null) {
                        previewController.showPatchedWorldEditableArea();
                    }
                } else if (adapter.getItemViewType(position) == 4) {
                    PuzzleMaterialViewHolder viewHolder = (PuzzleMaterialViewHolder) panelAnimator.materialRecycler.getChildViewHolder(v);
                    if (viewHolder.newBadge.getVisibility() == View.VISIBLE) {
                        viewHolder.newBadge.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public boolean isClickEnabled(View view) {
                // Runs before the click is handled. It records usage (flag true) for material rows
                // and skips position -1 for a detached view. It returns false while the preview is
                // processing or the controller is missing, which blocks the click.
                int itemPosition = panelAnimator.materialRecycler.getChildAdapterPosition(view);
                if (itemPosition >= 0 && panelAnimator.materialAdapter.getItemViewType(itemPosition) == 3) {
                    PatchedWorldEntity item = (PatchedWorldEntity) getItems().get(itemPosition - getMaterialStart());
                    handleMaterialUsage(item, true);
                }

                return previewController != null && !previewController.isProcessing();
            }
        };

        /**
         * With a base count of 5, getItemCount is 6. Position 5 then returns type 2, and positions
         * 0 to 4 return type 3.
         */
        @Override
        public int getItemViewType(int position) {
            // The extra last item is the material management entry
            if (position == getItemCount() - 1) {
                return 2;
            }

            return 3;
        }

        @Override
        public int getItemCount() {
            return super.getItemCount() + 1;
        }
    }

    /**
     * Which fields are non-null depends on the view type chosen in onCreateViewHolder. newBadge is
     * only looked up for type 4.
     */
    private static class PuzzleMaterialViewHolder extends SelectableViewHolder {
        ImageView selectedIcon;
        ImageView frameIcon;
        ImageView newBadge;
        ImageView statusBar;
        CircleProgressBar progressView;
        View downloadIcon;
        SiblingViewAnimator downloadUiBinder;


        PuzzleMaterialViewHolder(View v, View.OnClickListener clickListener) {
            super(v, clickListener);
        }
    }

    /**
     * Needs both a host callback and a non-null material, otherwise it returns false. The material
     * must be a PatchedWorldEntity and the activity a PermissionCompatActivity. The host is
     * notified first, then the location check runs, then usage is recorded with flag false, then
     * analytics is sent with the puzzle images, which may be null.
     */
    public boolean applyMaterial(MaterialEntity materialEntity) {
        if (materialListener != null && materialEntity != null) {
            materialListener.onPatchSelected((PatchedWorldEntity) materialEntity);
            if (materialHelper != null) {
                materialHelper.checkWorldLocation((PermissionCompatActivity) getActivitySafe(), (PatchedWorldEntity) materialEntity);
            }
            handleMaterialUsage(materialEntity, false);
            AnalyticsUtil.reportMixedTryInfo("拼接", String.valueOf(materialEntity.getMaterialId()), getPuzzleImages());
            return true;
        }
        return false;
    }

    /**
     * Local materials go to displayThumbnail. Online ones with a non-empty URL load through Glide
     * with a fit-center transform that also applies to animated WebP, and the URL is stored in a
     * view tag. An online material with an empty URL leaves the view untouched.
     */
    public void loadPreview(@NonNull ImageView imageView, @NonNull MaterialEntity materialEntity, @Nullable Drawable placeholder) {

        if (!materialEntity.isOnline()) {
            displayThumbnail(imageView, materialEntity, placeholder);
        } else if (!TextUtils.isEmpty(materialEntity.getPreviewUrl()) && materialEntity.isOnline()) {
            RequestOptions options = new RequestOptions();
            options.optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(new FitCenter()));
            GlideRequestsFactory.with(getContext())
                    .load(materialEntity.getPreviewUrl())
                    .placeholder(placeholder)
                    .apply(options)
                    .error(placeholder)
                    .into(imageView);
            imageView.setTag(com.renvozo.framework.R.id.tag_material_preview_url, materialEntity.getPreviewUrl());
        }
    }

    @Nullable
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity categoryEntity, int childTitleResId) {
        return new PuzzleMaterialAdapter(categoryEntity, childTitleResId);
    }

    /**
     * Waits for the next global layout so drawerView has a measured width, and removes the
     * listener first so it fires once. After 250 ms it shows the popup, if shouldShow allows,
     * anchored at half the drawer's width. It does nothing before onCreateView.
     */
    public void showPushTip() {
        if (drawerView != null) {
            drawerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    drawerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    drawerView.postDelayed(() -> showTipsPopup(), 250);
                }

                private void showTipsPopup() {
                    if (MaterialTipsPopup.shouldShow()) {
                        MaterialTipsPopup popup = new MaterialTipsPopup(getActivitySafe(), R.string.meitu_app__more_material_tips);
                        popup.showAboveView(drawerView, drawerView.getWidth() / 2);
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public MaterialActionListener createMaterialActions() {
        // Each of the three overrides only reports an analytics event. Other callbacks keep
        // EmptyMaterialCallback's behaviour.
        return new EmptyMaterialCallback() {

            @Override
            public void onMaterialApply(MaterialEntity material) {
                EventReporter.onEvent("materialdownloadentrance", "下载入口-拼图", "单个素材选择栏");
            }

            @Override
            public void onCategoryFooter(Category category) {
                EventReporter.onEvent("pt_illmanage", "按钮点击", "拼接");
            }

            @Override
            public void onCategoryMore(Category category) {
                EventReporter.onEvent("pt_ftmoresource", "更多素材点击", "拼接");
            }

        };
    }

    @NonNull
    @Override
    public CategoryActionListener createCategoryActions() {
        return new NoOpMaterialFilter() {
            @Override
            public boolean onFooterClick(Category selectedCategory, long selectedSubCategoryId) {
                if (getActivitySafe() == null) {
                    return false;
                }
                boolean hasDownload = false;
                SelectableAdapter adapter = (GroupedMaterialAdapter) panelAnimator.materialRecycler.getAdapter();
                if (adapter != null && adapter.getItems() != null) {
                    List<MaterialEntity> list = (List<MaterialEntity>) adapter.getItems();
                    for (MaterialEntity entity : list) {
                        if (entity.isOnline() && entity.getDownloadStatus() == 2) {
                            hasDownload = true;
                            break;
                        }
                    }
                }
                if (!hasDownload) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                                                   BaseApplication.getApplication().getString(R.string.material_manager_no_material_toast));
                    return false;
                }
                final Intent intent = new Intent();
                String categoryIdStr = String.valueOf(Category.NEW_PUZZLE_JOINT.getCategoryId());
                if (!TextUtils.isEmpty(categoryIdStr)) {
                    intent.putExtra("fromMelteNor", false);
                    try {
                        intent.putExtra("typeId", Long.parseLong(categoryIdStr));
                    } catch (Exception e) {
                        Logger2.error(e);
                    }
                    intent.putExtra("key_enter_from_value_for_statistics", 65537);
                    if (!MelteNorLauncher.startMaterialManagerForResultFromFragment(PuzzleJointSelectorFragment.this, intent, 238)) {
                        ToastUtil.showShortToast("素材中心模块不存在");
                    }
                }
                return true;
            }

            @Override
            public boolean onMoreClick(Category category, long subCategory) {
                if (getActivitySafe() == null) {
                    return false;
                }
                final Intent intent = new Intent();
                intent.putExtra("source", false);
                intent.putExtra("typeId", category.getCategoryId());
                intent.putExtra("extra_title", getString(R.string.sub_module_puzzle_frame_joint_name));
                intent.putExtra("intent_extra_request_more_material", true);

                intent.putExtra("intent_extra_sub_module_id", SubModule.NEW_PUZZLE_JOINT.getSubModuleId());
                intent.putExtra("key_enter_from_value_for_statistics", 65537);
                intent.putExtra("key_enter_from_value_for_show_type", 1);
                newMaterialCount = 0;
                setDotVisible(false);
                if (!MelteNorLauncher.startMaterialsViewForResult(PuzzleJointSelectorFragment.this, intent, 237)) {
                    ToastUtil.showShortToast("素材中心模块不存在");
                }
                return true;
            }
        };
    }

    @Override
    public boolean canHandleMaterials(long requestCode, long[] materialIds) {
        boolean canHandle = super.canHandleMaterials(requestCode, materialIds);
        SelectableAdapter adapter = panelAnimator.materialAdapter;
        if (adapter != null && adapter.getItems() != null && materialIds != null) {
            getSelector().setSelectedMaterialId(materialIds[0]);
            Logger2.debug("MaterialRedirectPager", " doMaterialRedirect null");
            int index = GroupedMaterialAdapter.indexOfMaterial(panelAnimator.materialAdapter.getItems(), materialIds[0], true);
            if (panelAnimator.materialAdapter.isValidPosition(index)) {
                Logger2.debug("MaterialRedirectPager", " doMaterialRedirect2 null");
                MaterialEntity materialEntity = (MaterialEntity) panelAnimator.materialAdapter.getItems().get(index);
                if (materialEntity == null) {
                    return false;
                }
                materialEntity.initExtraFieldsIfNeed();
                applyMaterial(materialEntity);
            }
        }
        return canHandle;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_drawer) {
            getCategoryActions().onMoreClick(Category.NEW_PUZZLE_JOINT, getSelector().getDefaultSubCategoryId());
            getMaterialActions().onCategoryMore(null);
        }
    }
}
