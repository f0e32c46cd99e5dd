/*
 * Shows video filter materials as a horizontal thumbnail strip and reports the chosen filter to a
 * FilterCallback. newInstance packs the arguments, onCreateView builds the RecyclerView and stores
 * it on panelAnimator, and createMaterialAdapter supplies a FilterAdapter whose holders all share
 * one ItemListener. Each bind combines selection sizing, lock and badge icons, download progress
 * and thumbnail loading. Selections reach the callback from notifyFilterSelected,
 * selectMaterialById, the selector's download hook and applyMaterial. markNewAsUsed clears an
 * entity's new flag and records its use on a background thread.
 */
package videofilter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.async.BackgroundExecutor;
import app.material.MaterialDataControl;
import bm.MaterialClickListener;
import app.material.defaults.DefaultMaterialFilter;
import app.material.login.MaterialLoginDialog;
import app.selector.data.SelectableViewHolder;

import com.renvozo.account.AccountEvent;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.mbp.MaterialProgressBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.VideoEditFilterEntity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import account.eventbus.AccountSdkFacade;
import com.renvozo.pug.core.PugLog;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.edit.widget.SpaceItemDecoration;

import frame.GlideRequestsFactory;

import java.util.List;

import display.DensityUtils;

import app.material.defaults.SubCategoryListAdapter;

import view.anim.SiblingViewAnimator;

/**
 * 滤镜-素材选择界面
 */
public class VideoFilterFragment extends BaseMaterialFragment {

    /**
     * Set through setCallback. Most paths check it for null before calling it.
     */
    FilterCallback callback;
    /**
     * Computed in onCreate as 88dp * 0.1 / 2. At a density of 3 that is 264 * 0.1 / 2 = 13.2 px.
     */
    private float itemSpacing;

    /**
     * Last id passed to selectMaterialById, with negative ids replaced by 602000000L.
     */
    private long selectedMaterialId = -1;
    /**
     * Entity of the most recently tapped item, written by ItemListener.isClickEnabled before a tap
     * is allowed or refused.
     */
    public VideoEditFilterEntity selectedEntity = null;


    /**
     * A single listener shared by every holder from onCreateViewHolder and passed to
     * MaterialLoginDialog on account events.
     */
    private BaseMaterialFragment.ClickListener itemListener = new ItemListener(this);

    /**
     * Login state cached when the fragment is created and read by isLocked. It is refreshed only
     * in onAccountEvent for event types 0 and 4.
     */
    private boolean loggedIn = AccountSdkFacade.isLogin();

    /**
     * Chooses which sibling downloadWrapper shows. The progress bar shows while status is 1, the
     * download icon for other online entities not at status 2, and neither for local or finished
     * entities. Holders without these views are left untouched.
     */
    private void updateDownloadState(
            final FilterViewHolder holder, 
            final VideoEditFilterEntity entity) {
        if (holder.downloadWrapper != null
                && holder.progressBar != null) {

            if (entity.isOnline()
                    && entity.getDownloadStatus()
                        != 2) {

                if (entity.getDownloadStatus() 
                        == 1) {
                    holder.progressBar.setProgress(
                        entity.getDownloadProgress());

                    holder.downloadBg.setVisibility(View.VISIBLE);
                    holder.downloadWrapper
                        .showOnly(holder.progressBar);
                    // 当下载进度为100%时, 补充调用一次 markMaterialUsed()
                    if (entity.getMaterialType()
                            == 0 
                            && entity.getDownloadProgress() == 100) {
                        // The extra markMaterialUsed runs through BackgroundExecutor rather than
                        // on the binding thread. It fires on every bind that finds a type-0 entity
                        // at progress 100.
                        BackgroundExecutor.execute(() -> startDownload(entity));
                    }
                } else {
                    holder.downloadWrapper
                        .showOnly(holder.downloadIconView);
                }
            } else {
                holder.downloadWrapper.showOnly(null);
            }
        }
    }


    /**
     * The new badge is hidden first so a recycled holder does not keep a stale badge. A locked
     * entity shows only the lock icon. Otherwise online type-0 and type-1 entities flagged new
     * show the badge, type 2 shows the time icon, and other types show no badge or icon.
     */
    private void updateBadges(
            VideoEditFilterEntity entity,
            FilterViewHolder holder, 
            boolean locked) {
        holder.newBadge
            .setVisibility(View.GONE);
        if (locked) {
            holder.topRightIcon.setImageResource(
                R.drawable.meitu_material_ic_lock_white);
            holder.topRightIcon.setVisibility(View.VISIBLE);
            return;
        }
        holder.topRightIcon.setVisibility(View.GONE);
        switch (entity.getMaterialType()) {
            case 1:
                if (entity.isOnline()) {
                    if (entity.isMelteNorNew()) {
                        holder.newBadge.setVisibility(View.VISIBLE);
                    } 
                }
                return;
            case 0:
                if (entity.isOnline()) {
                    if (entity.isMelteNorNew()) {
                        holder.newBadge.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                return;
            case 2:
                holder.topRightIcon.setVisibility(View.VISIBLE);
                holder.topRightIcon.setImageResource(
                    R.drawable.meitu_material_ic_time_white);
                return;
        }
    }

    /**
     * 初始化素材列表
     * @param view 父布局
     */
    private void initRecyclerView(View view) {
        RecyclerView recyclerView =
            view.findViewById(R.id.rv_effect);

        // The shared scrollListener also receives every subcategory's materials in
        // onCategoryDataChanged.
        recyclerView
            .addOnScrollListener(
                scrollListener);

        /* SpaceItemDecoration 间隔 */
        recyclerView.addItemDecoration(
            new SpaceItemDecoration(10));

        // Kept on panelAnimator because ItemListener, selectMaterialById and the binding code
        // reach the recycler there.
        panelAnimator.materialRecycler
            = recyclerView;

        MTLinearLayoutManager layoutManager =
            new MTLinearLayoutManager(getHostActivity());

        layoutManager.setOrientation(
            LinearLayoutManager.HORIZONTAL);

        layoutManager.setSmoothScrollSpeed(500f);

        panelAnimator.materialRecycler
            .setLayoutManager(
                layoutManager);
    }


    /**
     * Download status 2 is the only value treated as downloaded, both here and by the checks in
     * updateDownloadState and ItemListener.
     */
    private static boolean isDownloaded(
            VideoEditFilterEntity entity) {
        return entity.getDownloadStatus()
            == 2;
    }

    /**
     * Its only action is MaterialDataControl.markMaterialUsed for the entity's id.
     */
    private static void startDownload(
            VideoEditFilterEntity entity) {
        MaterialDataControl.markMaterialUsed(
            entity.getMaterialId());
    }

    /**
     * Clears the stored new flag, then records use. It is run off the calling thread from
     * markNewAsUsed.
     */
    private static void markMaterialUsed(
            VideoEditFilterEntity entity) {
        MaterialDataControl.markMaterialsNotNew(
            entity.getMaterialId());

        MaterialDataControl.markMaterialUsed(
            entity.getMaterialId());
    }

    /**
     * Locked only when all four conditions hold: login required, not logged in, not downloaded,
     * and outside the GDPR region. Any one false condition unlocks the entity.
     */
    private boolean isLocked(
            VideoEditFilterEntity entity) {
        return (entity.getLogin()
                && !loggedIn
                && !isDownloaded(entity)
                && !GdprUtils.isInGdprRegion());
    }

    /**
     * Fixes the video filter sub-module and default subcategory, hides the subcategory tab list
     * and marks materials as not yet animated.
     */
    public static VideoFilterFragment newInstance(
            @Nullable Long initMaterialId) {
        VideoFilterFragment videoFilterFragment 
            = new VideoFilterFragment();

        Bundle bundle = new Bundle();

        bundle.putBoolean(
            "arg_key_animate_materials_prepared",
            false);

        bundle.putLong(
            "long_arg_key_involved_sub_module",
            SubModule.VIDEO_EDIT_FILTER.getSubModuleId());

        bundle.putLong(
            "arg_key_initial_selected_subcategory_id",
                Category.VIDEO_FILTER.getDefaultSubCategoryId());

        bundle.putBoolean(
            "boolean_arg_key_has_subcategory_list_ui",
            false); /* do not show tabs */

        // initMaterialId is unboxed only when it is non-null, so passing null selects 602000000L
        // instead of throwing.
        bundle.putLong(
            "arg_key_initial_selected_material_id",
                initMaterialId != null
                    ? initMaterialId
                    : 602000000L);


        videoFilterFragment.setArguments(bundle);

        return videoFilterFragment;
    }

    @Override
    protected void onAccountEvent(MaterialEntity entity, AccountEvent event) {
        // The base handling runs before the null check, so it sees every event, including null.
        super.onAccountEvent(entity, event);
        if (event == null) {
            return;
        }
        // Only these two event types refresh the login flag and let MaterialLoginDialog update the
        // adapter.
        if (event.getType() == 0 || event.getType() == 4) {
            loggedIn = AccountSdkFacade.isLogin();
            GroupedMaterialAdapter adapter = panelAnimator.materialAdapter;
            if (adapter != null) {
                MaterialLoginDialog.refreshSelection(adapter, event, itemListener);
            }
        }
    }

    @Override
    public boolean onCategoryDataChanged(
            boolean isFirst,
            long categoryId,
            List<SubCategoryEntity> subCategories) {
        // The base result is returned unchanged. A null or empty list skips the registration,
        // logging and onMaterialsChanged entirely.
        boolean result = super.onCategoryDataChanged(isFirst, categoryId, subCategories);
        if (subCategories != null && subCategories.size() > 0) {
            for (SubCategoryEntity subCategory : subCategories) {
                // Every subcategory's materials are registered under the same categoryId.
                scrollListener.putMaterials(categoryId, subCategory.getMaterials());
            }
            PugLog.recordLevel1("FragmentVideoFilterSelector", "========================:");
            // Only the first subcategory's materials are logged.
            List materials = subCategories.get(0).getMaterials();
            PugLog.recordLevel1("FragmentVideoFilterSelector",
                    "onMaterialManagerDataSetChanged:" + materials.size());
            // Unchecked cast that assumes the raw list holds MaterialEntity items.
            for (MaterialEntity entity : (List<MaterialEntity>) materials) {
                PugLog.recordLevel1("FragmentVideoFilterSelector",
                        "id:" + entity.getMaterialId() + "  onLine:" + entity.isOnline() + " sort:"
                        + entity.getMaterialSort() + " new:" + entity.isNew());
            }
            if (callback != null) {
                callback.onMaterialsChanged();
            }
        }
        return result;
    }



    /**
     * Its view fields are filled in by onCreateViewHolder after construction, not by this
     * constructor.
     */
    class FilterViewHolder extends SelectableViewHolder {
        ImageView icon;
        TextView nameView;
        View newBadge;
        View selectView;
        ImageView topRightIcon;
        MaterialProgressBar progressBar;
        SiblingViewAnimator downloadWrapper;
        View downloadBg;
        View downloadIconView;

        public FilterViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
        }
    }

    class FilterAdapter 
        extends GroupedMaterialAdapter<FilterViewHolder> {

        public FilterAdapter(
                SubCategoryEntity entity, 
                int selectedPosition) {
            super(
                entity,
                selectedPosition);
        }

        @Override
        public void onBindViewHolder(
                FilterViewHolder holder, 
                int position) {

            // The base bind runs first, even for type -1 rows.
            super.onBindViewHolder(holder, position);

            // 跳过类型为 -1 的特殊条目
            if (getItemViewType(position)
                    != -1) {
                // Items are indexed by position minus getMaterialStart(). With a start of 1,
                // position 3 reads item 2.
                VideoEditFilterEntity entity
                    = (VideoEditFilterEntity)
                        getItems().get(
                            position - getMaterialStart());

                if (entity == null) {
                    return;
                }

                // Position 0 gets the original label, white text at alpha 0x66 and a visible
                // select-none frame. Other positions get their name, opaque white text and a
                // select frame hidden unless selected.
                if (position == 0) {
                    holder.nameView.setText(R.string.meitu_puzzle_video_duration_original);
                } else {
                    holder.nameView.setText(""+ entity.getMaterialName());
                }

                if (position == 0) {
                    holder.nameView.setTextColor(Color.parseColor("#66ffffff"));
                } else {
                    holder.nameView.setTextColor(Color.parseColor("#ffffff"));
                }

                int selectPos = getSelectedPosition();

                if (position == 0) {
                    holder.selectView.setBackgroundResource(R.drawable.meitu_video_edit_filter_select_none);
                    holder.selectView.setVisibility(View.VISIBLE);
                } else {
                    holder.selectView.setBackgroundResource(R.drawable.meitu_video_edit_filter_select);
                    holder.selectView.setVisibility(View.INVISIBLE);
                }
                // The selected row is enlarged through selectAtPosition, which also flags the
                // entity as selected. Other rows are reset to normal size so recycled holders lose
                // any enlargement.
                if (selectPos == position) {
                    selectAtPosition(selectPos, holder.icon);
                    selectAtPosition(selectPos, holder.downloadBg);
                    holder.downloadBg.setVisibility(View.VISIBLE);
                    holder.selectView.setVisibility(View.VISIBLE);
                } else {
                    updateItemSize(holder.icon, false, true);
                    updateItemSize(holder.downloadBg, false, true);
                    holder.downloadBg.setVisibility(View.INVISIBLE);
                }

                // Lock state is worked out on every bind, so a login change shows once rows are
                // rebound.
                final boolean locked = isLocked(entity);
                updateBadges(entity, holder, locked);
                updateDownloadState(holder, entity);

                if (holder.icon != null) {
                    loadThumbnail(holder.icon, entity);
                }
            }
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, 
                int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            View v = LayoutInflater.from(VideoFilterFragment.this.getContext())
                .inflate(
                    R.layout.item_video_filter,
                    parent,
                    false);

            FilterViewHolder holder 
                = new FilterViewHolder(
                    v,
                    itemListener);

            holder.icon = v.findViewById(
                R.id.iv);

            holder.nameView = v.findViewById(
                R.id.tv_name);

            holder.selectView = v.findViewById(
                R.id.v_select);

            holder.newBadge = v.findViewById(
                R.id.v_new);

            holder.topRightIcon = v.findViewById(
                R.id.iv_top_right);

            holder.progressBar = v.findViewById(
                R.id.download_progress_view);

            holder.downloadBg = v.findViewById(
                R.id.download_item_bg);

            holder.downloadIconView = v.findViewById(
                R.id.iv_download_available);

            // Wraps the download icon and progress bar as siblings so that showOnly can switch
            // between them. It is keyed by the holder's toString().
            holder.downloadWrapper
                = new SiblingViewAnimator(
                    holder.toString());

            holder.downloadWrapper.wrapUi(
                    R.id.iv_download_available,
                    holder.downloadIconView)
                .wrapUi(R.id.download_progress_view,
                    holder.progressBar);

            return holder;
        }
    }

    @SuppressLint("CheckResult")
    public void loadThumbnail(
            ImageView imageView,
            VideoEditFilterEntity materialEntity) {

        // Online entities load their preview URL and local ones their thumbnail path. Both use the
        // same drawable as placeholder and error image.
        if (materialEntity.isOnline()) {

            GlideRequestsFactory
                .with(getContext())
                .load(materialEntity.getPreviewUrl())
                .placeholder(
                    R.drawable
                    .shape_video_edit_filter_place_bg)
                .error(
                    R.drawable
                    .shape_video_edit_filter_place_bg)
                .into(imageView);

        } else {

            GlideRequestsFactory
                .with(getContext())
                .load(materialEntity.getThumbnailPath())
                .placeholder(
                    R.drawable
                    .shape_video_edit_filter_place_bg)
                .error(
                    R.drawable
                    .shape_video_edit_filter_place_bg)
                .into(imageView);
        }
    }


    @Override
    public void onDataLoaded(boolean isFirstRun) {
        super.onDataLoaded(isFirstRun);

        panelAnimator.materialAdapter.getItems().size();

        // Logs whether this was the first load, after the base handling.
        PugLog.recordLevel1(
            "FragmentVideoFilterSelector",
            "isFirstRun:"+isFirstRun);
    }

    /**
     * The size depends only on isSelected. Normal is 66x88 dp and selected is 1.1 times that. At
     * density 2 that is 132x176 px, or (int) 145.2 x (int) 193.6 = 145x193 px. The view must
     * already have layout params.
     */
    void updateItemSize(
            View view, 
            Boolean isSelected, 
            Boolean selected) {

        ViewGroup.LayoutParams params
            = view.getLayoutParams();

        if (isSelected) {

            params.width =
                (int) (
                    (1f + 0.1f)
                    * (float) DensityUtils.dpToPx(66f));

            params.height =
                (int) (
                    (1f + 0.1f)
                    * (float) DensityUtils.dpToPx(88f));

            view.setLayoutParams(params);

        } else {

            params.width =
                (int) DensityUtils.dpToPx(66f);

            params.height =
                (int) DensityUtils.dpToPx(88f);

            view.setLayoutParams(params);
        }
    }

    @Nullable
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(
            SubCategoryEntity entity,
            int selectedMaterialPosition) {
        // The same FilterAdapter type serves every subcategory, with the initial selection passed
        // through.
        return new FilterAdapter(
            entity,
            selectedMaterialPosition);
    }

    /**
     * Enlarges child to the selected size and marks the entity at position in the default
     * subcategory's adapter as selected. Positions at or above the item count are ignored.
     */
    void selectAtPosition(
            int position, 
            View child) {

        // Both the bound check and the select flag use the default video filter subcategory's
        // adapter, not panelAnimator.materialAdapter.
        LongSparseArray<GroupedMaterialAdapter> adapters = panelAnimator.materialAdaptersByCategory;
        Category category = Category.VIDEO_FILTER;

        if (position
            >= adapters
                .get(category.getDefaultSubCategoryId()).getItems().size()) {

            return;
        }

        // The view is resized before the entity is flagged, so both happen only for in-range
        // positions.
        updateItemSize(child, true, true);

        ((VideoEditFilterEntity) panelAnimator.materialAdaptersByCategory.get(category.getDefaultSubCategoryId())
            .getItems()
            .get(position))
            .setSelect(true);

        PugLog.recordLevel1(
            "FragmentVideoFilterSelector",
            "position"+position +"       setSelect:true");
    }

    public void selectMaterialById(
            long materialId) {

        // Logs the id being selected.
        PugLog.recordLevel1("FragmentVideoFilterSelector", 
                            "选中滤镜素材id:" + materialId);
        // The id is stored even when panelAnimator or its adapter is not ready yet.
        selectedMaterialId = 
            (materialId < 0L)
                ? 602000000L 
                : materialId;

        if (panelAnimator != null 
                && panelAnimator.materialAdapter != null) {

            // A negative id selects and scrolls to position 0 without notifying the callback.
            if (materialId < 0L) {
                panelAnimator.materialAdapter
                    .select(0);
                panelAnimator
                    .materialRecycler
                    .smoothScrollToPosition(0);
            } else {

                List materials =
                    panelAnimator.materialAdapter
                        .getItems();

                // A linear scan stops at the first matching id and reports it with false. If
                // nothing matches, the selection and callback are left unchanged.
                for (int i = 0; i < materials.size(); i++) {
                    if (((VideoEditFilterEntity) materials.get(i)).getMaterialId()
                            == materialId) {
                        panelAnimator
                            .materialAdapter
                            .select(i);
                        panelAnimator
                            .materialRecycler
                            .smoothScrollToPosition(i);

                        callback.onFilterSelected(
                            (VideoEditFilterEntity) materials.get(i), 
                            false);
                        break;
                    }
                }
            }
        }
    }


    /**
     * Receives taps, selections and material-list changes from this fragment.
     */
    public interface FilterCallback {

        void onItemClick(
            @Nullable VideoEditFilterEntity entity, 
            int position);

        void onFilterSelected(
            @Nullable VideoEditFilterEntity entity, 
            boolean isFailedToDownload);

        void onMaterialsChanged();
    }

    public void setCallback(FilterCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean canHandleMaterials(
            long id, 
            long[] materialIds) {

        // Delegates entirely to the base implementation.
        boolean result 
            = super.canHandleMaterials(
                id, 
                materialIds);

        return result;
    }


    /**
     * Position 0 is reported as a null entity. For example, ItemListener passes 0 for material
     * 602000000L. arg is forwarded as the callback's second argument.
     */
    void notifyFilterSelected(
            VideoEditFilterEntity e, 
            int position,
            boolean arg) {

        if (callback != null) {
            callback.onFilterSelected(
                position == 0 ? null : e, 
                arg);
        }
    }


    void markNewAsUsed(
            VideoEditFilterEntity entity) {

        // Acts only on types 0, 1 and 2 while the new flag is set, so repeated calls after the
        // first do nothing.
        if ((entity.getMaterialType() == 2
                || entity.getMaterialType() == 0 
                || entity.getMaterialType() == 1)
                && entity.isMelteNorNew()) {

            // The in-memory flag is cleared even when the adapter has no items to refresh.
            entity.setMelteNorNew(
                false);

            if (panelAnimator.materialAdapter != null
                    && panelAnimator.materialAdapter.getItems() != null
                    && panelAnimator.materialAdapter.getItems().size() != 0) {

                List materials
                    = panelAnimator.materialAdapter.getItems();
                int index = materials.indexOf(entity);

                entity.setHasUsed(true);
                // Recording use goes to the background executor while the row is refreshed at
                // once. The row is the list index plus getMaterialStart().
                BackgroundExecutor.execute(
                    () -> markMaterialUsed(entity));

                panelAnimator.materialAdapter.notifyItemChanged(
                    index + panelAnimator.materialAdapter.getMaterialStart());
            }
        }
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For example, at a density of 3 this is 264 * 0.1 / 2 = 13.2 px.
        itemSpacing = DensityUtils.dpToPx(88f) * .1f / 2f;

        // The scroll listener's current tab is the video filter category id.
        scrollListener.setCurrentTab(
            Category.VIDEO_FILTER.getCategoryId());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, 
            @Nullable ViewGroup container, 
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meitu_filters__videoedit, container, false);
        // initRecyclerView must run here because it stores the recycler on panelAnimator for later
        // lookups.
        initRecyclerView(view);
        return view;
    }


    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        return new MaterialSelectorBase(this) {

            @Override
            public long getDefaultSubCategoryId() {
                // The default subcategory id returned is the video filter category id.
                return Category.VIDEO_FILTER.getCategoryId();
            }

            @Override
            public long findSubCategoryIdFor(long rawMaterialId) {
                // Every raw material id maps to 602000000L.
                return 602000000L;
            }

            @Override
            public void onMaterialDownloadedHook(
                MaterialEntity entity,
                int reqCode) {

                // reqCode is passed as the position, so a reqCode of 0 reports a null entity.
                notifyFilterSelected(
                    (VideoEditFilterEntity) entity,
                    reqCode,
                    true);
            }
        };
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity entity) {
                // With no callback the material is not applied.
                if (callback == null) return false;

                SubCategoryEntity subCategory
                    = getMaterialSelector()
                        .getSelectedSubCategory();

                if (entity == null
                        || subCategory == null
                        || subCategory.getMaterials() == null) {
                    return false;
                }

                // The callback and markNewAsUsed run only when indexOfMaterial returns above 0. An
                // entity at index 0 is accepted but neither notified nor marked.
                if (GroupedMaterialAdapter.indexOfMaterial(subCategory.getMaterials(), 
                                                           entity.getMaterialId(), 
                                                           false) > 0) {
                    callback.onFilterSelected(
                        (VideoEditFilterEntity) entity, 
                        true);

                    markNewAsUsed(
                        (VideoEditFilterEntity) entity);
                }

                return true;
            }
        };
    }

    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(
            List<SubCategoryEntity> subCategoryList, 
            int initialSelectedIndex) {

        // The subcategory list and the initially selected index are passed straight through.
        return new SubCategoryListAdapter(
            subCategoryList,
            initialSelectedIndex
        );
    }

}
