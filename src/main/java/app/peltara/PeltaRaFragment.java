/*
 * Shows a three-column grid of video scene materials limited to the one subcategory whose id
 * arrives in the fragment arguments, and hands a chosen scene to a parent SceneSelectFragment.
 * Each subcategory list reaching the anonymous selector is narrowed to that single matching entry,
 * which is kept in subCategories, the shared lock for every reader and writer. refreshAdapter then
 * redraws SceneAdapter on the main thread. Item taps flow through the adapter's touchListener into
 * handleItemClick and onSceneSelected, while external requests from canHandleMaterials and
 * selectSceneEntity coordinate through pendingMaterialId.
 */
package app.peltara;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.async.BackgroundExecutor;
import bm.MaterialClickListener;
import clickutil.RapidActionGuard;
import com.renvozo.account.AccountEvent;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.library.uxkit.widget.mbp.MaterialProgressBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.VideoSceneEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialDownloadController;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.edit.widget.ColorfulBorderLayout;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import com.makeramen.roundedimageview.RoundedDrawable;
import app.material.login.MaterialLoginDialog;
import app.material.MaterialDataControl;
import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import view.anim.SiblingViewAnimator;
import recycler.RecyclerViewUtils;
import display.DensityUtils;

/**
 * Builds its own material adapter and selector on top of BaseMaterialFragment and reaches the
 * inherited panelAnimator and scrollListener for the recycler, adapter and tab state.
 */
public class PeltaRaFragment extends BaseMaterialFragment implements View.OnClickListener {

    /**
     * Converted once when the class loads; half of it is subtracted in the item decoration to
     * centre each cell in its column.
     */
    private static final int ITEM_WIDTH = DensityUtils.dpToPx(78.0F);

    /**
     * Top inset given to every grid cell by the item decoration.
     */
    private static final int ITEM_SPACING = DensityUtils.dpToPx(16.0F);

    /**
     * newInstance writes the subcategory id under this key and readSubModuleArgs reads it back.
     */
    private static String SUB_CATEGORY_ID_ARG_KEY = "LONG_ARG_KEY_SUB_CATEGORY_ID";

    /**
     * Set to the entry whose id matched subCategoryId in the latest filter pass.
     */
    private SubCategoryEntity selectedSubCategory;
    /**
     * Built in onCreate with rounded corners, then passed to displayThumbnail as the background
     * while each cover loads.
     */
    private Drawable placeholderBackground;
    /**
     * Adapter position of the last item touched or requested; isClickEnabled and
     * canHandleMaterials write it, and resetDownloadStatus redraws that row.
     */
    private int selectedPosition;
    /**
     * While true, applyScene refuses to apply, so selections only reach the parent when the scene
     * is not already shown.
     */
    private boolean sceneVisible = false;
    /**
     * Stays -1 until readSubModuleArgs runs; after that it is 0 if the argument key was missing.
     */
    long subCategoryId = -1;
    /**
     * Cleared each time refreshAdapter runs on the main thread.
     */
    private boolean refreshPending = false;

    /**
     * Holds at most one entry, the matched subcategory, and is the monitor for every synchronized
     * block; being final keeps the lock object fixed.
     */
    private final List<SubCategoryEntity> subCategories = new ArrayList<>();
    /**
     * Unfiltered list from the last filter pass that found a match; the reference is kept, not a
     * copy.
     */
    private List<SubCategoryEntity> subCategoryList = new ArrayList<>();
    /**
     * Material id asked for by canHandleMaterials, 0 meaning none; selectSceneEntity checks it and
     * resets it to 0.
     */
    private long pendingMaterialId = 0L;
    /**
     * Cached login state read by isLocked; refreshed in onResume and on account events of type 0
     * or 4.
     */
    private boolean loggedIn = AccountLoginHelper.isAccountEnabled();

    @Override
    public void onClick(View v) {
        // Taps the guard reports as too fast are dropped here.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded from the application context, so it does not depend on the fragment being
        // attached.
        placeholderBackground = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.shape_video_edit_filter_place_bg);
        RoundedDrawable roundedDrawable = (RoundedDrawable) RoundedDrawable.fromDrawable(placeholderBackground);
        if (roundedDrawable != null) {
            // Corner radius is a twentieth of the drawable's intrinsic width with integer
            // division; a 200px-wide drawable gets radius 10.
            int corners = roundedDrawable.getIntrinsicWidth() / 20;
            roundedDrawable.setCornerRadius(corners);
            placeholderBackground = roundedDrawable;
        }

        panelAnimator.pending = true;
        // Points the scroll listener at the video scene category, the same category
        // onCategoryDataChanged feeds to it.
        scrollListener.setCurrentTab(Category.VIDEO_SCENE.getCategoryId());

    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, and the recycler is set up before returning so
        // panelAnimator.materialRecycler is assigned before later lifecycle callbacks use it.
        View v = inflater.inflate(R.layout.meitu_video_edit_fragment_scene_selector, container, false);
        setupRecyclerView(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads login so lock icons reflect any login that happened while the fragment was
        // paused.
        loggedIn = AccountLoginHelper.isAccountEnabled();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Redraws one row, ignoring a missing adapter or a position outside 0 to itemCount - 1, so a
     * stale selectedPosition cannot throw.
     */
    private void refreshItem(int position) {
        RecyclerView.Adapter adapter = panelAnimator.materialAdapter;
        if (adapter == null) {
            return;
        }
        if (position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        panelAnimator.materialAdapter.notifyItemChanged(position);
    }

    @Override
    @NonNull
    public MaterialSelectorBase instantiateMaterialSelector() {
        return new MaterialSelectorBase(this) {

            // Copies the input into a fresh list so a null argument behaves as empty, then scans
            // for the entry whose id equals subCategoryId. With ids [5, 9, 12] and subCategoryId
            // 9, subCategories becomes just the entry with id 9. Without a match it returns early,
            // leaving subCategories, subCategoryList and the adapter untouched.
            private void filterSubCategories(List<SubCategoryEntity> entities) {
                List<SubCategoryEntity> input = new LinkedList<>();
                if (entities != null) {
                    input.addAll(entities);
                }
                SubCategoryEntity item = null;
                // Searching and replacing under the same lock as refreshAdapter and
                // scrollToMaterial keeps them from reading a half-updated list.
                synchronized (PeltaRaFragment.this.subCategories) {
                    for (int i = 0; i < input.size(); i++) {
                        SubCategoryEntity entity = input.get(i);
                        if (entity.getSubCategoryId() == PeltaRaFragment.this.subCategoryId) {
                            item = entity;
                            selectedSubCategory = entity;
                            break;
                        }
                    }
                    if (item == null) {
                        return;
                    }

                    subCategoryList = entities;

                    PeltaRaFragment.this.subCategories.clear();
                    PeltaRaFragment.this.subCategories.add(item);

                }

                // Called outside the lock, because refreshAdapter takes the same lock itself and
                // may post to the main thread.
                refreshAdapter();
            }

            // Every refreshed material is reported at index 0, whatever position the caller
            // passed.
            @Override
            public void onSingleMaterialRefreshed(long subCategoryId, int index, int totalCount, @NonNull MaterialEntity entity) {
                //只取第一个
                super.onSingleMaterialRefreshed(subCategoryId, 0, totalCount, entity);
            }

            @Override
            public boolean onCategoryDataChanged(boolean isHot, long categoryId, List<SubCategoryEntity> categories) {
                // Narrowing first means super only ever sees the one-entry subCategories, not the
                // full incoming list.
                filterSubCategories(categories);
                return super.onCategoryDataChanged(isHot, categoryId, PeltaRaFragment.this.subCategories);
            }

            @Override
            public void onMaterialRemoved(long subCategoryId, int index, int totalCount, @NonNull MaterialEntity entity) {
                //do nothing
            }

            @Override
            public void onDataLoaded(boolean isDownloaded) {
            }

            // Returns -1 for every material id.
            @Override
            public long findSubCategoryIdFor(long id) {
                return -1;
            }

            @Override
            public void onMaterialDownloaded(long subCategoryId, MaterialEntity entity) {
                // Only a download status of 2, the value isDownloaded treats as finished, is
                // forwarded to super.
                if (entity.getDownloadStatus() == 2) {
                    super.onMaterialDownloaded(subCategoryId, entity);
                }
            }

            // Same narrowing as onCategoryDataChanged, so super is prepared with the matched
            // subcategory alone.
            @Override
            public void onSubCategoriesPrepared(List<SubCategoryEntity> subCategories) {
                filterSubCategories(subCategories);
                super.onSubCategoriesPrepared(PeltaRaFragment.this.subCategories);
            }

            @Override
            public boolean shouldScrollOnSelect() {
                return false;
            }

            // Uses the matched subcategory when one exists, otherwise the video scene category's
            // own default id.
            @Override
            public long getDefaultSubCategoryId() {
                return PeltaRaFragment.this.subCategories.size() > 0 ? PeltaRaFragment.this.subCategories.get(0).getSubCategoryId() :
                        Category.VIDEO_SCENE.getDefaultSubCategoryId();
            }

            // Inserted materials are placed at index 0, and the whole grid is redrawn afterwards.
            @Override
            public void onMaterialInserted(long subCategoryId, int index, int totalCount, @NonNull MaterialEntity entity) {
                super.onMaterialInserted(subCategoryId, 0, totalCount, entity);
                refreshAdapter();
            }

            // Acts only when the entity's own id equals the id passed in. Statuses -1, 1, 2 and 3
            // just redraw the grid; every other status is left to super.
            @Override
            public void onSubCategoryNewStateChanged(long categoryId, long subCategoryId, int count, SubCategoryEntity subCategory) {
                if (subCategory.getSubCategoryId() == subCategoryId) {
                    if (subCategory.getDownloadStatus() == -1 || subCategory.getDownloadStatus() == 1 || subCategory.getDownloadStatus() == 2 || subCategory.getDownloadStatus() == 3) {
                        refreshAdapter();
                    } else {
                        super.onSubCategoryNewStateChanged(categoryId, subCategoryId, count, subCategory);
                    }
                }
            }
        };
    }

    /**
     * Redraws the grid only when the fragment is added and a matched subcategory exists. Calls
     * from other threads are posted to the UI thread, where the posted task calls this method
     * again and passes the looper check.
     */
    private void refreshAdapter() {
        //应回到主线程中执行
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    refreshAdapter();
                }
            };
            runOnUiThread(task);
            return;
        }
        // Cleared before the attach and data checks, so it ends up false even when no redraw
        // happens.
        refreshPending = false;
        if (!isAdded()) {
            return;
        }
        SubCategoryEntity selectedCategory = null;
        // Reads under the lock filterSubCategories writes under, then does the view work after
        // releasing it.
        synchronized (subCategories) {
            if (subCategories.size() > 0) {
                selectedCategory = subCategories.get(0);
            }
        }
        if (selectedCategory == null) {
            return;
        }
        if (panelAnimator.materialAdapter != null) {
            panelAnimator.materialAdapter.notifyDataSetChanged();
        }
    }

    /**
     * subCategory must be non-null. Its id is stored twice: under the initial-selected key for the
     * base fragment, and under SUB_CATEGORY_ID_ARG_KEY for readSubModuleArgs to fill
     * subCategoryId.
     */
    public static PeltaRaFragment newInstance(SubCategoryEntity subCategory) {
        PeltaRaFragment fragment = new PeltaRaFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        bundle.putBoolean("boolean_arg_key_auto_apply", false);
        bundle.putLong("long_arg_key_involved_sub_module", SubModule.VIDEO_EDIT_STICKER.getSubModuleId());
        bundle.putLong("arg_key_initial_selected_subcategory_id", subCategory.getSubCategoryId());
        bundle.putInt("arg_key_initial_selected_subcategory_type", subCategory.getCategoryType());
        bundle.putString("string_arg_key_material_store_case_id", SceneSelectFragment.SCENE_MODULE_ID);
        bundle.putBoolean("arg_key_initial_visibility_independent", true);
        bundle.putLong(SUB_CATEGORY_ID_ARG_KEY, subCategory.getSubCategoryId());
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Forwards only when the parent is a SceneSelectFragment; under any other parent the selection
     * goes nowhere.
     */
    private void notifySceneSelected(VideoSceneEntity entity) {
        Fragment parentFragment = getParentFragment();
        if (!(parentFragment instanceof SceneSelectFragment)) {
            return;
        }
        ((SceneSelectFragment) parentFragment).applyScene(entity, this);
    }

    /**
     * Applies only while sceneVisible is false: it marks the entity with action status 1, hands it
     * to the parent and reports the material id and subcategory id. The return value tells the
     * caller whether it applied.
     */
    private boolean applyScene(VideoSceneEntity entity) {
        if (!sceneVisible) {
            entity.setActionStatus(1);
            notifySceneSelected(entity);
            //上报数据
            HashMap<String, String> params = new HashMap<>(2);
            params.put("素材ID", String.valueOf(entity.getMaterialId()));
            params.put("分类", String.valueOf(entity.getSubCategoryId()));
            // The params map was sized for exactly its two entries.
            EventReporter.onEvent("sp_lens_try", params);
            return true;
        }
        return false;
    }

    public boolean onSceneSelected(VideoSceneEntity entity, final boolean isUserClick) {
        // Records the entity as the applied material, passing false, before applyScene decides
        // whether to forward it.
        setAppliedMaterial(entity, false);
        return applyScene(entity);
    }

    @Override
    protected void onAccountEvent(MaterialEntity entity, AccountEvent event) {
        if (event == null) {
            return;
        }

        // Only event types 0 and 4 refresh the login cache and the adapter's selection; other
        // events are ignored.
        if (event.getEventType() == 0 || event.getEventType() == 4) {
            loggedIn = AccountLoginHelper.isAccountEnabled();
            if (panelAnimator.materialAdapter != null) {
                // The cast holds because createMaterialAdapter returns a SceneAdapter.
                SceneAdapter adapter = (SceneAdapter) panelAnimator.materialAdapter;
                MaterialLoginDialog.refreshSelection(adapter, event, adapter.touchListener);
            }
        }
    }

    /**
     * Before deferring to super, hands the materials of the first non-null video scene entry to
     * the scroll listener under its category id; later matching entries are skipped by the break.
     */
    @Override
    public boolean onCategoryDataChanged(boolean isHot, long categoryId, List<SubCategoryEntity> categories) {
        if (categories != null) {
            SubCategoryEntity subCategoryEntity;
            for (SubCategoryEntity entity : categories) {
                if (entity != null && entity.getCategoryId() == Category.VIDEO_SCENE.getCategoryId()) {
                    subCategoryEntity = entity;
                    List<MaterialEntity> materialEntityList = subCategoryEntity.getMaterials();
                    long cid = subCategoryEntity.getCategoryId();
                    scrollListener.putMaterials(cid, materialEntityList);
                    break;
                }
            }
        }
        return super.onCategoryDataChanged(isHot, categoryId, categories);
    }

    /**
     * Holder for the original-image cell; selection is shown only through its colored border.
     */
    private static class OriginalItemHolder extends SelectableViewHolder {
        public ColorfulBorderLayout borderLayout;

        public OriginalItemHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
            borderLayout = (ColorfulBorderLayout) itemView.findViewById(R.id.border_view);
        }

        public void setSelected(boolean isSelected) {
            borderLayout.setSelectedState(isSelected);
        }
    }

    /**
     * Holder for a scene cell, with name, cover, selection border, download widgets and corner
     * badges.
     */
    private static class SceneItemHolder extends SelectableViewHolder {
        private TextView nameView;
        private ColorfulBorderLayout borderLayout;
        private ImageView coverView;

        private View downloadBackground;
        private MaterialProgressBar progressBar;
        private View downloadIcon;
        private ImageView topRightIcon;
        private View newBadge;
        /**
         * Groups the download icon and progress bar so showOnly can switch between them;
         * showOnly(null) hides both.
         */
        SiblingViewAnimator uiWrapper;

        SceneItemHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
            nameView = (TextView) itemView.findViewById(R.id.tv_scene_name);
            borderLayout = (ColorfulBorderLayout) itemView.findViewById(R.id.border_view);
            coverView = (ImageView) itemView.findViewById(R.id.iv_main);
            downloadBackground = itemView.findViewById(R.id.download_item_bg);
            progressBar = (MaterialProgressBar) itemView.findViewById(R.id.download_progress_view);
            downloadIcon = itemView.findViewById(R.id.iv_download_available);
            topRightIcon = (ImageView) itemView.findViewById(R.id.iv_top_right);
            newBadge = itemView.findViewById(R.id.v_new);

            (uiWrapper = new SiblingViewAnimator(toString()))
                    .wrapUi(R.id.iv_download_available, downloadIcon)
                    .wrapUi(R.id.download_progress_view, progressBar);
        }

        private void updateBadges(VideoSceneEntity entity, boolean isLocked) {
            // Hidden first so a recycled holder never keeps the badge of its previous item.
            newBadge.setVisibility(View.GONE);
            // A lock icon takes priority and suppresses both the new badge and the type icons.
            if (isLocked) {
                topRightIcon.setImageResource(R.drawable.meitu_material_ic_lock_white);
                topRightIcon.setVisibility(View.VISIBLE);
            } else {
                topRightIcon.setVisibility(View.GONE);
                // Types 0 and 1 show the new badge only when online and flagged new; type 2 shows
                // the time icon instead.
                switch (entity.getMaterialType()) {
                    case 0:
                    case 1:
                        if (entity.isOnline() && entity.isMelteNorNew()) {
                            newBadge.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        topRightIcon.setVisibility(View.VISIBLE);
                        topRightIcon.setImageResource(R.drawable.meitu_material_ic_time_white);
                        break;
                    default:
                        break;
                }
            }

        }

        /**
         * Offline or already downloaded scenes hide all download widgets. Otherwise statuses -1, 0
         * and 3 show the download icon, and status 1 shows the progress bar at the entity's
         * progress. Other statuses change nothing.
         */
        public void bindItem(final VideoSceneEntity entity, final boolean isSelected, final boolean isLocked) {
            borderLayout.setSelectedState(isSelected);
            nameView.setText(entity.getMaterialName());
            updateBadges(entity, isLocked);
            if (!entity.isOnline() || PeltaRaFragment.isDownloaded(entity)) {
                uiWrapper.showOnly(null);
            } else {
                switch (entity.getDownloadStatus()) {
                    case -1:
                    case 0:
                    case 3:
                        progressBar.setVisibility(View.INVISIBLE);
                        downloadBackground.setVisibility(View.GONE);
                        downloadIcon.setVisibility(View.VISIBLE);
                        break;

                    case 1:
                        downloadBackground.setVisibility(View.VISIBLE);
                        progressBar.setProgress(entity.getDownloadProgress());
                        progressBar.setVisibility(View.VISIBLE);

                        // When a type 0 scene reaches 100 percent, it is marked used on a
                        // background thread so the data store is not written on the UI thread.
                        if (entity.getMaterialType() == 0
                                && entity.getDownloadProgress() == 100) {
                            BackgroundExecutor.execute(() -> {
                                reportDownload(entity);
                            });
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        private static void reportDownload(VideoSceneEntity entity) {
            MaterialDataControl.markMaterialUsed(entity.getMaterialId());
        }
    }

    /**
     * Inner class, so it reads fragment state such as selectedPosition, placeholderBackground and
     * loggedIn directly.
     */
    private final class SceneAdapter extends GroupedMaterialAdapter {
        /**
         * One listener is shared by every holder this adapter creates, and onAccountEvent passes
         * it to MaterialLoginDialog.
         */
        private ClickListener touchListener = new BaseMaterialFragment.ClickListener() {
            // Stores the tapped view's adapter position in selectedPosition before asking
            // handleItemClick whether the click should go on.
            @Override
            public boolean isClickEnabled(View v) {
                selectedPosition = panelAnimator.materialRecycler.getChildAdapterPosition(v);
                return handleItemClick(getOuter().selectedPosition);
            }

            // Reads the selector's current material rather than using index, and applies it only
            // for user clicks on scenes that are offline or fully downloaded.
            @Override
            public void onItemSelected(View v, final int index, GroupedMaterialAdapter adapter, final boolean isUserClick) {
                VideoSceneEntity entity = (VideoSceneEntity) getMaterialSelector().getSelectedMaterial();
                if (entity != null && isUserClick && (!entity.isOnline() || entity.getDownloadStatus() == 2)) {
                    onSceneSelected(entity, true);
                }
            }
        };

        SceneAdapter(SubCategoryEntity subCategoryEntity, int module) {
            super(subCategoryEntity, module);
        }

        @Override
        @NonNull
        public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            SelectableViewHolder viewHolder;
            // View type 15 is the original-image layout; every other type gets the scene item
            // layout.
            if (viewType == 15) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_video_edit_scene_original_item_view, parent, false);
                viewHolder = new OriginalItemHolder(itemView, touchListener);
            } else {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_video_edit__scene_item_view, parent, false);
                viewHolder = new SceneItemHolder(itemView, touchListener);
            }
            return viewHolder;
        }

        // 返回false表示点击的是原图项，不再继续处理
        public boolean handleItemClick(int position) {
            // On the original item, it selects that row only if it is not already selected and
            // returns false. For material rows it maps position to an item index; with material
            // start 1, position 4 is item 3. An in-range item is marked used and the method
            // returns true.
            if (getItemViewType(position) == ORIGINAL_ITEM_VIEW_TYPE) {
                if (getSelectedPosition() != position) {
                    selectPosition(position, true);
                }
                return false;
            }
            int index = position - getMaterialStart();
            int size = getItems().size();
            if (index >= 0 && index < size) {
                VideoSceneEntity entity = (VideoSceneEntity) panelAnimator.materialAdapter.getItems().get(index);
                if (entity != null) {
                    markSceneUsed(entity);
                }
            }
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            return 3;
        }

        @Override
        public void onBindViewHolder(SelectableViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            if (holder.itemView != null) {
                // Tags each item view with its adapter position, and scene rows also get their
                // material id under a separate tag key.
                holder.itemView.setTag(position);
            }

            // A row counts as selected only when its position equals the adapter's selected
            // position.
            boolean isSelected = (position == getSelectedPosition());
            if (getItemViewType(position) == ORIGINAL_ITEM_VIEW_TYPE) {
                ((OriginalItemHolder) holder).setSelected(isSelected);
            } else {
                SceneItemHolder itemHolder = (SceneItemHolder) holder;
                // Subtracts the material start so leading non-material rows do not shift the item
                // lookup.
                VideoSceneEntity entity = (VideoSceneEntity) getItems().get(position - getMaterialStart());
                if (holder.itemView != null) {
                    holder.itemView.setTag(R.id.tag_material_show_materialid, entity.getMaterialId());
                }
                // The lock state combines the entity's login flag with the cached loggedIn value
                // and region; see isLocked.
                itemHolder.bindItem(entity, isSelected, isLocked(entity));
                PeltaRaFragment.this.displayThumbnail(itemHolder.coverView, entity, placeholderBackground);
            }
        }

        final PeltaRaFragment getOuter() {
            return PeltaRaFragment.this;
        }
    }

    /**
     * Status 2 is the only status treated as downloaded throughout this class.
     */
    private static boolean isDownloaded(VideoSceneEntity entity) {
        return entity.getDownloadStatus() == 2;
    }

    /**
     * Clears the new flag and marks the material used in the data store; both callers run it on
     * BackgroundExecutor.
     */
    private static void reportMaterialUsed(VideoSceneEntity entity) {
        MaterialDataControl.markMaterialsNotNew(entity.getMaterialId());
        MaterialDataControl.markMaterialUsed(entity.getMaterialId());
    }

    /**
     * Locked only when all four hold: login is required, the user is logged out, the scene is not
     * downloaded, and the device is outside the GDPR region. A downloaded scene is never locked,
     * even while logged out.
     */
    private boolean isLocked(VideoSceneEntity entity) {
        return (entity.getLogin() && !loggedIn && !isDownloaded(entity) && !GdprUtils.isInGdprRegion());
    }

    /**
     * Handles types 0, 1 and 2, and only the first time a scene is used while flagged new.
     */
    private void markSceneUsed(VideoSceneEntity entity) {
        if (entity.getMaterialType() == 2
                || entity.getMaterialType() == 0
                || entity.getMaterialType() == 1) {
            if (entity.isMelteNorNew()) {
                // The flag is cleared before the adapter checks, so even when no adapter exists it
                // will not be handled again in memory, although nothing is persisted then.
                entity.setMelteNorNew(false);
                if (panelAnimator != null
                        && panelAnimator.materialAdapter != null
                        && panelAnimator.materialAdapter.getItems().size() != 0) {
                    int index = panelAnimator.materialAdapter.getItems().indexOf(entity);
                    entity.setHasUsed(true);
                    // Persisting runs off the UI thread, and the redraw adds the material start to
                    // turn the list index into an adapter position.
                    BackgroundExecutor.execute(() -> {
                        reportMaterialUsed(entity);
                    });
                    panelAnimator.materialAdapter.notifyItemChanged(index + panelAnimator.materialAdapter.getMaterialStart());
                }
            }
        }
    }

    /**
     * Starts or checks a download for the entity through the download controller; a null entity or
     * missing controller does nothing.
     */
    private void resetDownloadStatus(VideoSceneEntity entity) {
        if (entity == null) {
            return;
        }
        MaterialDownloadController controller = getDownloadController();
        if (controller != null) {
            // When checkAndDownload returns false, the status is reset to 0 and the row at
            // selectedPosition is redrawn to show the download icon again.
            if (!controller.checkAndDownload(getHostActivity(), entity, panelAnimator.callback)) {
                entity.setDownloadStatus(0);
                refreshItem(selectedPosition);
            }
        }
    }

    @Override
    @Nullable
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategoryEntity, int module) {
        return new SceneAdapter(subCategoryEntity, module);
    }

    @Override
    @Nullable
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategories, int module) {
        return new SubCategoryListAdapter(subCategories, module);
    }

    /**
     * Same value as the literal compared in onCreateViewHolder.
     */
    private static final int ORIGINAL_ITEM_VIEW_TYPE = 15;

    @Override
    protected void readSubModuleArgs(Bundle args) {
        super.readSubModuleArgs(args);
        if (args != null) {
            // getLong yields 0 when the key is absent, which replaces the initial -1.
            subCategoryId = args.getLong(SUB_CATEGORY_ID_ARG_KEY);
        }
    }

    public void setSceneVisible(boolean visible) {
        sceneVisible = visible;
        // Hiding the scene clears the grid selection and scrolls back to the top.
        if (!sceneVisible) {
            selectSceneEntity(null, true);
        }
    }

    /**
     * A null entity clears the selection and scrolls to the first row. Otherwise a pending id from
     * canHandleMaterials wins: with pending 42 and an entity of id 17, this call only resets
     * pending to 0, and the next call for 17 selects and scrolls.
     */
    public void selectSceneEntity(@Nullable VideoSceneEntity entity, boolean add) {
        RecyclerView.Adapter adapter = panelAnimator.materialAdapter;
        if (adapter == null) {
            return;
        }

        if (entity == null) {
            SelectableAdapter selectableAdapter = (SelectableAdapter) adapter;
            selectableAdapter.clearSelection(true);
            RecyclerViewUtils.scrollToPosition(panelAnimator.materialRecycler.getLayoutManager(), panelAnimator.materialRecycler, 0);
            return;
        }
        if (pendingMaterialId != 0L && pendingMaterialId != entity.getMaterialId()) {
            pendingMaterialId = 0L;
            return;
        }

        pendingMaterialId = 0L;
        getMaterialSelector().selectMaterial(entity);
        getMaterialSelector().scrollToSelectedMaterial(true, false);

    }

    /**
     * Same as clearing the selection and scrolling to the top.
     */
    public void refreshSelection() {
        selectSceneEntity(null, false);
    }

    /**
     * Searches the matched subcategory's materials for the id. A match at index 0 and no match
     * both leave index at 0, so either case returns without scrolling.
     */
    public void scrollToMaterial(long materialId) {
        if (panelAnimator.materialRecycler != null && materialId != 0L) {
            int index = 0;
            synchronized (subCategories) {
                if (subCategories.size() > 0) {
                    SubCategoryEntity entity = subCategories.get(0);
                    List<MaterialEntity> items = entity.getMaterials();
                    for (int i = 0; i < items.size(); i++) {
                        MaterialEntity mi = items.get(i);
                        if (mi.getMaterialId() == materialId) {
                            index = i;
                            break;
                        }
                    }
                }
            }
            if (index == 0) {
                return;
            }
            panelAnimator.materialRecycler.scrollToPosition(index);
        }
    }

    /**
     * When super declines, the first requested id becomes pendingMaterialId, and a null or empty
     * array or an id of 0 counts as handled. A match in SceneAdapter is clicked, downloaded if
     * handleItemClick returns true, and scrolled to. Without a match it returns false, leaving the
     * pending id for selectSceneEntity.
     */
    @Override
    public boolean canHandleMaterials(long subCategoryId, long[] materialIds) {
        if (super.canHandleMaterials(subCategoryId, materialIds)) {
            return true;
        }

        pendingMaterialId = (materialIds != null && materialIds.length > 0) ? materialIds[0] : 0L;
        if (pendingMaterialId == 0L) {
            return true;
        }

        GroupedMaterialAdapter baseAdapter = panelAnimator.materialAdapter;
        if (!(baseAdapter instanceof SceneAdapter))
            return true;

        SceneAdapter adapter = (SceneAdapter) baseAdapter;

        List<?> materialItems = adapter.getItems();

        int index = -1;
        VideoSceneEntity entity = null;
        for (int i = 0; i < materialItems.size(); i++) {
            Object o = materialItems.get(i);
            if (o instanceof VideoSceneEntity) {
                VideoSceneEntity e = (VideoSceneEntity) o;
                if (e.getMaterialId() == pendingMaterialId) {
                    // Adds the material start so the index is an adapter position, the same form
                    // handleItemClick and scrollToPosition expect.
                    index = i + adapter.getMaterialStart();
                    entity = e;
                    break;
                }
            }
        }


        if (index >= 0) {
            selectedPosition = index;
            if (adapter.handleItemClick(index)) {
                resetDownloadStatus(entity);
            }
            panelAnimator.materialRecycler.scrollToPosition(index);
            return true;
        }

        return false;

    }

    /**
     * Applies only video scene entities while the selector has a current subcategory with
     * materials; anything else returns false. A material found past position 0 of that list is
     * marked used first, then the result of onSceneSelected is returned.
     */
    @Override
    @NonNull
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity materialEntity) {
                boolean ret = false;

                if (materialEntity instanceof VideoSceneEntity) {
                    SubCategoryEntity currentSubCategory = getMaterialSelector().getSelectedSubCategory();
                    if (materialEntity != null && currentSubCategory != null && currentSubCategory.getMaterials() != null) {
                        int index = GroupedMaterialAdapter.indexOfMaterial(
                                currentSubCategory.getMaterials(),
                                materialEntity.getMaterialId(),
                                false);
                        if (index > 0) {
                            markSceneUsed((VideoSceneEntity) materialEntity);
                        }
                        ret = onSceneSelected((VideoSceneEntity) materialEntity, false);
                    }

                }

                return ret;
            }
        };
    }

    /**
     * Wires the grid into panelAnimator.materialRecycler so the adapter and selection code can
     * scroll and look up child positions.
     */
    private void setupRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.rv_scene_selector);
        panelAnimator.materialRecycler = recyclerView;

        // Keeps only one off-screen item view cached.
        recyclerView.setItemViewCacheSize(1);

        // 关闭notifyItemChanged执行时的item变化动画
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // Three columns, which the decoration's division by 6 relies on to find each column's
        // centre.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(manager);

        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Left inset is shortSide / 6 minus half the item width, centring a cell in its
                // third when the grid spans the short side. With shortSide 1080 and 78dp as 234px
                // on a 3x screen, that is 180 - 117 = 63px, plus ITEM_SPACING on top.
                outRect.set(ScreenInfo.getInstance().getShortSide() / 6 - ITEM_WIDTH / 2, ITEM_SPACING, 0, 0);
            }
        });

    }

}
