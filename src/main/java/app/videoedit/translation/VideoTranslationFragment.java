/*
 * Shows video translation materials in a grid and reports choices to a VideoTranslationListener.
 * The base material fragment supplies panelAnimator, scrollListener and selection. This class
 * plugs in its own adapter, selector and click filter, and renders each item's thumbnail, badges
 * and download progress. A tap on a local or downloaded item, a finished download and
 * applyMaterial each tell the listener with clearTab true. scrollToMaterial selects by material id
 * and tells it with false. Where a position is mapped, position 0 is reported as null.
 */
package app.videoedit.translation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.async.BackgroundExecutor;
import app.material.MaterialDataControl;
import bm.MaterialClickListener;
import app.material.defaults.DefaultMaterialFilter;
import app.selector.data.SelectableViewHolder;
import frame.GlideRequestsFactory;
import view.anim.SiblingViewAnimator;

import com.renvozo.library.uxkit.util.recyclerViewUtil.MTGridLayoutManager;
import com.renvozo.library.uxkit.widget.mbp.MaterialProgressBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.VideoEditTranslationEntity;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ListUtils;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.edit.widget.ColorfulBorderLayout;
import com.renvozo.view.SpacingItemDecoration;

import java.util.List;

public class VideoTranslationFragment extends BaseMaterialFragment {
    private VideoTranslationListener listener;
    /**
     * Fallback id for scrollToMaterial when given a negative id; each non-negative call overwrites
     * it, and the selector's findSubCategoryIdFor returns it for any material id.
     */
    public long defaultTime = (long) (6.03e8);

    public static VideoTranslationFragment newInstance() {
        VideoTranslationFragment fragment = new VideoTranslationFragment();
        Bundle args = new Bundle();
        args.putBoolean("arg_key_animate_materials_prepared", false); //是否开入场动画
        args.putLong("long_arg_key_involved_sub_module", SubModule.VIDEO_EDIT_TRANSLATION.getSubModuleId()); //一级TAB
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false); //不显示二级TAB
        args.putLong("arg_key_initial_selected_subcategory_id",
                Category.VIDEO_TRANSLATION.getDefaultSubCategoryId()); //二级TAB id
        args.putBoolean("arg_key_download_on_non_wifi", false); //非WiFi下是否下载
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the scroll listener's current tab in onCreate, before onCreateView attaches that
        // listener to the list.
        scrollListener.setCurrentTab(Category.VIDEO_TRANSLATION.getCategoryId());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meitu_translation__videoedit, container, false);
        initRecyclerView(view);
        return view;
    }

    @Nullable
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategory, int subCategoryCardId) {
        return new VideoTranslationAdapter(subCategory, subCategoryCardId);
    }

    class VideoTranslationAdapter extends GroupedMaterialAdapter<VideoTranslationViewHolder> {
        /**
         * One click listener shared by every holder this adapter creates.
         */
        private View.OnClickListener clickListener = new ClickListener() {

            // Always allows the click; its only side effect is clearing the new mark of a type-3
            // item past position 0, while out-of-range positions such as a detached view pass
            // straight through.
            @Override
            public boolean isClickEnabled(View view) {
                int position = panelAnimator.materialRecycler
                        .getChildAdapterPosition(view);
                List list = panelAnimator.materialAdapter.getItems();
                if (!ListUtils.isValidIndex(list, position)) {
                    return true;
                }

                VideoEditTranslationEntity videoEditTranslationEntity =
                        (VideoEditTranslationEntity) list
                                .get(position);

                if (position <= 0) {
                    return true;
                }

                if (panelAnimator.materialAdapter.getItemViewType(position) == 3) {
                    markNewAsUsed(videoEditTranslationEntity);
                }
                return true;

            }

            // Acts only on type-3 items that are local or at download status 2: selecting reports
            // the item (null at position 0) with clearTab true, deselecting reports onItemLocked,
            // and other online items are ignored here.
            @Override
            public void onItemSelected(View v, int
                    position, GroupedMaterialAdapter adapter, boolean selected) {
                if (adapter == null) {
                    return;
                }
                VideoEditTranslationEntity videoEditTranslationEntity =
                        (VideoEditTranslationEntity) adapter.getItems().get(position);

                if (adapter.getItemViewType(position) == 3) {
                    if ((videoEditTranslationEntity != null) && ((!videoEditTranslationEntity.isOnline()) || (videoEditTranslationEntity.getDownloadStatus() == 2))) {
                        if (selected) {
                            if (listener != null) {
                                listener.onItemSelected(position == 0 ? null : videoEditTranslationEntity, true);
                            }
                        } else {
                            if (listener != null) {
                                listener.onItemLocked();

                            }
                        }

                    }
                }
            }
        };

        public VideoTranslationAdapter(SubCategoryEntity subCategory, int subCategoryCardId) {
            super(subCategory, subCategoryCardId);
        }

        @NonNull
        @Override
        public VideoTranslationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each child view is looked up once here and cached on the holder for later binds.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_translation, parent, false);
            VideoTranslationViewHolder viewHolder = new VideoTranslationViewHolder(view, clickListener);
            viewHolder.thumbnail = view.findViewById(R.id.iv_transition);
            viewHolder.borderLayout = view.findViewById(R.id.cbl_video_translation);
            viewHolder.newBadge = view.findViewById(R.id.v_new);
            viewHolder.timeIcon = view.findViewById(R.id.iv_top_right);
            viewHolder.progressBar = view.findViewById(R.id.download_progress_view);
            viewHolder.downloadBackground = view.findViewById(R.id.download_item_bg);
            // After this lookup, the download icon and the progress bar are grouped in one
            // SiblingViewAnimator, which updateDownloadState switches through showOnly.
            viewHolder.downloadIcon = view.findViewById(R.id.iv_download_available);
            (viewHolder.downloadHelper = new SiblingViewAnimator(viewHolder.toString()))
                    .wrapUi(R.id.iv_download_available, viewHolder.downloadIcon)
                    .wrapUi(R.id.download_progress_view, viewHolder.progressBar);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(VideoTranslationViewHolder holder, int position) {
            // super runs first for the base binding; rows of view type -1 stop there.
            super.onBindViewHolder(holder, position);
            int viewType = getItemViewType(position);
            String path = "";

            if (viewType == -1) {
                return;
            }

            VideoEditTranslationEntity materialEntity = (VideoEditTranslationEntity) getItems().get(position);
            // The selected row loads the select variant: an online item uses getPreviewSelectUrl,
            // a local one getLocalThumbnailSelectPath; unselected rows use the plain preview URL
            // or thumbnail path.
            int y = getSelectedPosition();
            holder.borderLayout.setSelectedState(y == position);
            if (holder.thumbnail != null) {
                if (y == position) {
                    path = materialEntity.isOnline() ? materialEntity.getPreviewSelectUrl() : materialEntity.getLocalThumbnailSelectPath();
                } else {
                    path = materialEntity.isOnline() ? materialEntity.getPreviewUrl() : materialEntity.getThumbnailPath();
                }
            }

            // Badges and download state are reset on every bind, because RecyclerView reuses
            // holders that still show the previous item's state.
            updateBadges(materialEntity, holder);
            updateDownloadState(holder, materialEntity);
            loadPreview(holder.thumbnail, path);
        }
    }

    /**
     * Position 0 maps to null for the listener, and doSelect is passed as its clearTab flag.
     */
    private void notifySelected(VideoEditTranslationEntity materialEntity, int selectedPosition, boolean doSelect) {
        if (listener != null) {
            listener.onItemSelected(selectedPosition == 0 ? null : materialEntity, doSelect);
        }
    }

    /**
     * Loads the path or URL through Glide for this fragment's context; path is empty when the
     * holder has no thumbnail view.
     */
    public void loadPreview(ImageView view, String path) {
        GlideRequestsFactory.with(getContext())
                .load(path)
                .into(view);
    }

    /**
     * Feeds each sub-category's materials to the scroll listener, all under the passed
     * subCategoryId rather than each module's own id, and returns the base result unchanged.
     */
    @Override
    public boolean onCategoryDataChanged(boolean isFirstRun, long subCategoryId, @Nullable List<SubCategoryEntity> moduleList) {
        boolean result = super.onCategoryDataChanged(isFirstRun, subCategoryId, moduleList);
        if (moduleList != null) {
            for (SubCategoryEntity module : moduleList) {
                scrollListener.putMaterials(subCategoryId, module.getMaterials());
            }

        }
        return result;
    }

    @Override
    public void onDataLoaded(boolean isFirstRun) {
        super.onDataLoaded(isFirstRun);
        PugLog.recordLevel1("FragmentVideoTranslationSelector", "isFirstRun:" + isFirstRun);
    }

    /**
     * Returns null because this panel has no sub-category list, matching the argument set in
     * newInstance.
     */
    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> moduleList, int
            curSubScrollPosition) {
        return null;
    }

    /**
     * A negative id keeps defaultTime and selects position 0 without telling the listener. A
     * non-negative id becomes defaultTime even when the adapter is not ready. For example, id 42
     * at index 3 selects 3, scrolls there and reports that entity with clearTab false, while an id
     * not in the list changes nothing on screen.
     */
    public void scrollToMaterial(long id) {
        final long newId = (id < 0) ? defaultTime : id;
        defaultTime = newId;
        if (panelAnimator == null || panelAnimator.materialAdapter == null) {
            return;
        }
        if (id < 0) { //如果小于0，则滚动到选择空
            panelAnimator.materialAdapter.select(0);
            panelAnimator.materialRecycler.scrollToPosition(0);
        } else { //否则选择id相同的数据
            List materials = panelAnimator.materialAdapter.getItems();
            // Linear search; the first item with a matching material id wins.
            for (int i = 0; i < materials.size(); i++) {
                VideoEditTranslationEntity data = (VideoEditTranslationEntity) materials.get(i);
                if (data.getMaterialId() == newId) {
                    panelAnimator.materialAdapter.select(i);
                    panelAnimator.materialRecycler.scrollToPosition(i);
                    listener.onItemSelected((VideoEditTranslationEntity) materials.get(i), false);
                    return;
                }
            }
        }
    }

    /**
     * Starts with background and progress hidden. An online item at status 1 shows the progress
     * bar and background, and other online statuses except 2 leave both hidden. A local item or
     * one at status 2 sets the sibling group to showOnly(null). A type-0 item bound at 100 percent
     * while still status 1 has its used mark written on a background thread.
     */
    private void updateDownloadState(VideoTranslationViewHolder holder, VideoEditTranslationEntity materialEntity) {

        holder.downloadBackground.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        if (holder.downloadHelper == null || holder.progressBar == null) {
            return;
        }

        if (materialEntity.isOnline() && materialEntity.getDownloadStatus() != 2) {
            if (materialEntity.getDownloadStatus() == 1) {
                holder.progressBar.setProgress(materialEntity.getDownloadProgress());
                holder.downloadBackground.setVisibility(View.VISIBLE);
                holder.downloadHelper.showOnly(holder.progressBar);
                if (materialEntity.getMaterialType() == 0 && materialEntity.getDownloadProgress() == 100) {
                    BackgroundExecutor.execute(() -> downloadMaterial(materialEntity));
                }
            }
        } else {
            holder.downloadHelper.showOnly(null);
            holder.downloadBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Types 0 and 1 get the new badge only when online and flagged new; type 2 always gets the
     * time icon, and any other type shows neither.
     */
    private void updateBadges(VideoEditTranslationEntity materialEntity, VideoTranslationViewHolder holder) {
        holder.newBadge.setVisibility(View.GONE);
        holder.timeIcon.setVisibility(View.GONE);

        switch (materialEntity.getMaterialType()) {
            case 0:
            case 1:
                if (materialEntity.isOnline() && materialEntity.isMelteNorNew()) {
                    holder.newBadge.setVisibility(View.VISIBLE);
                }
                return;
            case 2:
                holder.timeIcon.setVisibility(View.VISIBLE);
                holder.timeIcon.setImageResource(R.drawable.meitu_material_ic_time_white);
                return;
            default:
        }
    }

    /**
     * clearTab is true for taps, finished downloads and applyMaterial, and false for
     * scrollToMaterial; a null entity stands for the empty first entry.
     */
    public interface VideoTranslationListener {
        void onItemSelected(@Nullable VideoEditTranslationEntity translationEntity, boolean clearTab);

        void onItemLocked();
    }

    /**
     * Holds the views looked up in onCreateViewHolder; downloadHelper groups the download icon
     * with the progress bar.
     */
    class VideoTranslationViewHolder extends SelectableViewHolder {
        ImageView thumbnail; //缩略图
        ColorfulBorderLayout borderLayout; //圆角
        MaterialProgressBar progressBar;
        ImageView timeIcon;
        View newBadge;
        View downloadBackground;
        SiblingViewAnimator downloadHelper;
        View downloadIcon;

        public VideoTranslationViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }
    }

    /**
     * Selector hooks: a finished download is reported as a selection, and every material id
     * resolves to defaultTime as its sub-category.
     */
    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        return new MaterialSelectorBase(this) {

            @Override
            public void onMaterialDownloadedHook(MaterialEntity materialEntity, int selectedPosition) {
                notifySelected((VideoEditTranslationEntity) materialEntity, selectedPosition, true);
            }

            @Override
            public long findSubCategoryIdFor(long materialId) {
                return defaultTime;
            }

            @Override
            public long getDefaultSubCategoryId() {
                return Category.VIDEO_TRANSLATION.getCategoryId();
            }
        };
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {
            // Reports only when the listener exists, the selected sub-category has a list, and the
            // material sits past index 0 in it; past the null checks it returns true even when
            // nothing was reported.
            @Override
            public boolean applyMaterial(MaterialEntity materialEntity) {
                if (listener == null) {
                    return false;
                }
                SubCategoryEntity subCategoryEntity = getMaterialSelector().getSelectedSubCategory();
                if (materialEntity == null || subCategoryEntity == null || subCategoryEntity.getMaterials() == null) {
                    return false;
                }
                int position = GroupedMaterialAdapter.indexOfMaterial(subCategoryEntity.getMaterials(), materialEntity.getMaterialId(), false);
                if (position > 0) {
                    VideoEditTranslationEntity translationEntity = (VideoEditTranslationEntity) materialEntity;
                    listener.onItemSelected(translationEntity, true);
                    markNewAsUsed(translationEntity);
                }
                return true;
            }
        };
    }

    /**
     * The spacing decoration and the grid layout manager are set before panelAnimator receives the
     * list.
     */
    private void initRecyclerView(View rootView) {
        final RecyclerView recyclerView = rootView.findViewById(R.id.rv_translation);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addItemDecoration(new SpacingItemDecoration(8));
        final MTGridLayoutManager mtGridLayoutManager = new MTGridLayoutManager(this.getContext(), 2, 0, false);
        mtGridLayoutManager.setSmoothScrollSpeed(500.0F);
        recyclerView.setLayoutManager(mtGridLayoutManager);
        // scrollToMaterial and the click handlers read the recycler through panelAnimator, so it
        // is set here.
        panelAnimator.materialRecycler = recyclerView;
    }

    /**
     * Receives every selection and lock report; most report paths skip silently while it is null.
     */
    public void setListener(VideoTranslationListener listener) {
        this.listener = listener;
    }

    /**
     * Only records the material as used; updateDownloadState runs it on a background thread.
     */
    private static void downloadMaterial(VideoEditTranslationEntity materialEntity) {
        MaterialDataControl.markMaterialUsed(materialEntity.getMaterialId());
    }

    /**
     * 标记已经使用了当前new的素材
     */
    private void markNewAsUsed(VideoEditTranslationEntity materialEntity) {
        //new的素材，将其设置成已使用
        if ((materialEntity.getMaterialType() == 2
                || materialEntity.getMaterialType() == 0
                || materialEntity.getMaterialType() == 1)
                && materialEntity.isMelteNorNew()
        ) {
            // Clearing the flag first keeps later binds from showing the new badge for types 0 and
            // 1.
            materialEntity.setMelteNorNew(false);
            // Without a populated adapter only the in-memory flag changes; nothing is redrawn,
            // marked used or persisted.
            if (panelAnimator != null && panelAnimator.materialAdapter != null && panelAnimator.materialAdapter.getItems().size() != 0) {
                // Finds the row by equality and redraws it so its badge updates.
                int clickPosition = panelAnimator.materialAdapter.getItems().indexOf(materialEntity);
                panelAnimator.materialAdapter.notifyItemChanged(clickPosition);
                materialEntity.setHasUsed(true);
                // The data writes run through BackgroundExecutor, off the calling thread.
                BackgroundExecutor.execute(() -> markUsedAndDownload(materialEntity));
            }
        }
    }

    /**
     * Persists both the not-new and the used marks for the material id.
     */
    private static void markUsedAndDownload(VideoEditTranslationEntity materialEntity) {
        MaterialDataControl.markMaterialsNotNew(materialEntity.getMaterialId());
        MaterialDataControl.markMaterialUsed(materialEntity.getMaterialId());

    }
}
