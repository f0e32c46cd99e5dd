/*
 * Turns a grouped material catalogue into an expandable RecyclerView grid of twelve spans. Each
 * group gets a full-width header row, and each child cell gets one of four view types: a plain
 * material, a sticker, an artist album or a camera filter. Every bind, count and lookup reads the
 * MaterialDataSource given to setDataSource, so that must be called before the list lays out.
 * Cells store their entity and holder in view tags, and shared listener objects read those tags
 * back to route clicks to the ItemActionListener unless the adapter is read-only. Download updates
 * arrive through updateDownloadEntity, which either moves a progress bar kept per material id or
 * posts a rebind of the one affected cell.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.DownloadingProgressBarWithText;
import com.renvozo.meitupic.meltenor.core.baseentities.ArtistAlbumBean;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.DownloadEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.entities.PatchedWorldEntity;
import com.renvozo.meitupic.meltenor.core.entities.PosterEntity;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryAdvancedCameraFilter;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.BaseExpandableRecycleListAdapter;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.layoutmanager.StaggeredSpanSizeAbleGridLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.font.TypefaceLoader;
import frame.GlideRequestsFactory;
import logging.Logger2;
import display.DensityUtils;

public class MaterialAdapter extends ScrollAwareAdapter<MaterialAdapter.EmptyViewHolder, MaterialAdapter.BaseItemViewHolder> {
    /**
     * Border padding for album covers, read from resources once when the class loads and used only
     * to derive thumbnailSize.
     */
    private final static int padding4Thumbnail;
    private final static int thumbnailSize;

    static {
        padding4Thumbnail = BaseApplication.getApplication().getResources().getDimensionPixelOffset(R.dimen.meitu_material_center__material_artist_border_padding);
        // Fits three square album covers per row with four paddings around them; for a 1080 px
        // screen and 12 px padding this gives (1080 - 48) / 3 = 344 px per side.
        thumbnailSize = (int) ((DensityUtils.getScreenWidth() - padding4Thumbnail * 4) / 3f);
    }

    /**
     * Must be set through setDataSource before any bind or count, since most methods below
     * dereference it without a null check.
     */
    private MaterialDataSource<String, MaterialEntity, ArtistAlbumBean> dataSource;
    /**
     * Glide RoundedCorners takes its radius in pixels, so filter covers get 8 px corners
     * regardless of screen density.
     */
    private RoundedCorners cornerTransform = new RoundedCorners(8);
    private final DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions().crossFade(150);

    /**
     * Each counter is raised once per holder created for its view type, so the recycled view pool
     * for that type can hold as many views as have ever been inflated.
     */
    private int materialPoolCount;
    private int stickerPoolCount;
    private int albumPoolCount;
    private int filterPoolCount;

    /**
     * Read only in createGroupViewHolder, so it has to be set before group headers are created to
     * change their layout.
     */
    private boolean topicMode = false;
    private long categoryId;
    /**
     * When true, cell clicks are not wired or are ignored, and download buttons and progress bars
     * are hidden after each bind.
     */
    private boolean readOnly;

    private ApplyClickListener applyClickListener = new ApplyClickListener();
    private MaterialClickListener materialClickListener = new MaterialClickListener();
    private StickerClickListener stickerClickListener = new StickerClickListener();
    private View.OnClickListener useClickListener = view -> handleUseClick(view);
    private View.OnClickListener downloadClickListener = view -> handleDownloadClick(view);

    /**
     * Maps a material id to the progress bar currently showing it, so updateDownloadEntity can
     * move progress without rebinding; trackProgressBar keeps at most one bar per id.
     */
    private HashMap<Long, ProgressBar> progressBars = new HashMap<Long, ProgressBar>();
    /**
     * Output buffer for dataSource.findMaterial; the group and child positions it holds are read
     * right away as ints, so reusing one array between calls does not mix up later updates.
     */
    private int[] positionBuffer = new int[2];
    /**
     * Weak references to every child item view ever created; the refresh methods scan it to find
     * the holders that are still attached.
     */
    private List<WeakReference<View>> itemViews = new ArrayList<WeakReference<View>>();

    public MaterialAdapter(Context context, RecyclerView recyclerView,
                           ItemActionListener listener, boolean readOnly, long categoryId) {
        super(context, recyclerView, listener);
        this.readOnly = readOnly;
        this.categoryId = categoryId;
        // The context assigned here is the one used for every inflation and Glide request below.
        this.context = context;
    }

    /**
     * The corner badge is picked from the material type: 0 gives "recommend", 2 gives "limit", and
     * 1, 3 or 128 give "new" only while the entity still carries its new flag; any other type, or
     * a cleared flag, hides the badge. The string tag marks which badge is showing.
     */
    private void updateMaterialTag(BaseItemViewHolder holder, MaterialEntity entity){
        int tagType = entity.getMaterialType();
        boolean newTag = false;
        switch (tagType) {
            case 0:
                holder.newMarkView.setBackgroundResource(R.drawable.material_recommend);
                holder.newMarkView.setTag("recommend");
                newTag = true;
                break;
            case 1:
            case 3:
            case 128:
                if (entity.isMelteNorNew()) {
                    holder.newMarkView.setBackgroundResource(R.drawable.material_new);
                    holder.newMarkView.setTag("new");
                    newTag = true;
                }
                break;
            case 2:
                holder.newMarkView.setBackgroundResource(R.drawable.material_limit);
                holder.newMarkView.setTag("limit");
                newTag = true;
                break;
            default:
                break;
        }

        // The dynamic marker is handled apart from the badge and is shown only when getIsDynamic
        // returns exactly 1.
        if (entity.getIsDynamic() == 1) {
            holder.dynamicMarkView.setVisibility(View.VISIBLE);
        } else {
            holder.dynamicMarkView.setVisibility(View.GONE);
        }

        // Visibility is settled after the switch, so a recycled holder whose new entity has no
        // badge has the previous badge hidden.
        if (newTag){
            holder.newMarkView.setVisibility(View.VISIBLE);
        }else{
            holder.newMarkView.setVisibility(View.GONE);
        }
    }

    /**
     * A recycled bar still carries the id of its previous material as its tag; that map entry is
     * removed only if it still points at this bar, because a different bar may already have taken
     * over that id.
     */
    private void trackProgressBar(MaterialEntity entity, ProgressBar progressBar) {
        Long oldTag = (Long) progressBar.getTag();
        if (oldTag != null && progressBars.get(oldTag) == progressBar) {
            progressBars.remove(oldTag);
        }
        // The tag is rewritten every time so the next rebind can find and clear this mapping.
        progressBar.setTag(entity.getMaterialId());
        progressBars.put(entity.getMaterialId(), progressBar);
    }

    /**
     * Sticker and magic pen categories use the four-per-row sticker cell (type 1); every other
     * category falls back to the plain material cell (type 0).
     */
    private int getCategoryViewType(long categoryId) {
        if (Category.STICKER.getCategoryId() == categoryId || Category.MAGIC_PEN.getCategoryId() == categoryId) {
            return 1;
        }
        return 0;
    }

    // Items of these sub-categories are handed to onMoreClick instead of the download/apply flow.
    private boolean isSpecialCategory() {
        long categoryId = this.categoryId;
        return categoryId == 306L
                || categoryId == 309L
                || categoryId == 308L
                || categoryId == 305L
                || categoryId == 307L;
    }

    /**
     * Changes only headers created after the call; headers already built keep their layout.
     */
    public void setTopicMode(boolean topicMode) {
        this.topicMode = topicMode;
    }

    /**
     * Wired only to sticker thumbnails. readOnly is checked again here as well as when the
     * listener is attached.
     */
    private class ApplyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (readOnly) {
                return;
            }

            if (listener != null) {
                listener.onApplyClick(v);
            }
        }
    }

    /**
     * Shared by the thumbnail and the button of plain material cells. It reads the entity and
     * holder back from the tags set in bindMaterialViewHolder, so a click before the first bind
     * finds no entity.
     */
    private class MaterialClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (readOnly) {
                return;
            }
            MaterialEntity materialEntity = (MaterialEntity) v.getTag(R.id.tag_material_show_material);
            // The first tap clears the new flag and posts a rebind of the same holder, so
            // updateMaterialTag hides the "new" badge once the current event has finished.
            if (materialEntity.isMelteNorNew()) {
                materialEntity.setMelteNorNew(false);
                final RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag(R.id.tag_material_show_griditem);
                try {
                    if (recyclerView != null) {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                bindViewHolder(holder, holder.getLayoutPosition());
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger2.error(e);
                }
            }

            // The special-category check runs after the new flag is cleared, so those items lose
            // their badge too before going to onMoreClick.
            if (isSpecialCategory()) {
                listener.onMoreClick(v);
                return;
            }

            // Routing by download status: status 2 goes to onBatchDownloadClick, status 1 is
            // ignored while progress is shown, and every other status goes to onCloseClick.
            if (materialEntity.getDownloadStatus() == 2 ||
                    materialEntity.getDownloadStatus() == 1) {
                if (materialEntity.getDownloadStatus() == 2) {
                    if (listener != null) {
                        listener.onBatchDownloadClick(v);
                    }
                }
            } else {
                if (listener != null) {
                    listener.onCloseClick(v);
                }
            }
        }
    }

    /**
     * Same flow as MaterialClickListener for the sticker progress control, with no
     * special-category branch.
     */
    private class StickerClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (readOnly) {
                return;
            }
            MaterialEntity materialEntity = (MaterialEntity) v.getTag(R.id.tag_material_show_material);
            if (materialEntity.isMelteNorNew()) {
                materialEntity.setMelteNorNew(false);
                final RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag(R.id.tag_material_show_griditem);
                try {
                    if (recyclerView != null) {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                bindViewHolder(holder, holder.getLayoutPosition());
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger2.error(e);
                }
            }

            if (materialEntity.getDownloadStatus() == 2 ||
                    materialEntity.getDownloadStatus() == 1) {
                if (materialEntity.getDownloadStatus() == 2) {
                    if (listener != null) {
                        listener.onBatchDownloadClick(v);
                    }
                }
            } else {
                if (listener != null) {
                    listener.onCloseClick(v);
                }
            }
        }
    }

    private void handleUseClick(View view) {
        if (listener != null) {
            listener.onUseClick(view);
        }
    }

    private void handleDownloadClick(View view) {
        if (listener != null) {
            listener.onDownloadClick(view);
        }
    }

    /**
     * Hands the task straight to the data source and returns its result, so it needs setDataSource
     * to have been called first.
     */
    public <ResultType> ResultType executeTask(@NonNull LoadTask<ResultType> task) {
        return dataSource.execute(task);
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        // Twelve spans let the cell span sizes divide evenly: 6 gives two cells per row, 4 gives
        // three, 3 gives four and 12 fills the row.
        StaggeredSpanSizeAbleGridLayoutManager layoutManager = new StaggeredSpanSizeAbleGridLayoutManager(6 * 2, RecyclerView.VERTICAL) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // Any exception thrown during layout is printed and dropped, so a failed pass
                // leaves the children as they were instead of crashing.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        layoutManager.setGapStrategy(0);
        layoutManager.setReverseLayout(false);
        return layoutManager;
    }

    /**
     * Only the two known data source types can report a sub-category; any other type, or no data
     * source at all, yields null.
     */
    public SubCategoryEntity getSelectedSubCategory() {
        if (dataSource instanceof SubCategoryMaterialGroups) {
            return ((SubCategoryMaterialGroups) dataSource).getSelectedSubCategory();
        } else if (dataSource instanceof MaterialExpandableSource) {
            return ((MaterialExpandableSource) dataSource).getSubCategory();
        }
        return null;
    }

    /**
     * Safe to call before setDataSource, since it returns false when none is set.
     */
    public boolean isDataAvailable() {
        return dataSource != null && dataSource.isAvailable();
    }

    /**
     * Posted so the rebind runs after the current layout pass. It rebinds every child view still
     * alive and attached, reusing each holder's own view type.
     */
    public void refreshVisibleItems() {
        if (recyclerView != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    for (final WeakReference<View> reference : itemViews) {
                        View view = reference.get();
                        if (view != null) {
                            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
                            if (viewHolder != null) {
                                BaseItemViewHolder holder = (BaseItemViewHolder) viewHolder;
                                int position = recyclerView.getChildAdapterPosition(view);
                                // Views waiting in the recycled pool report NO_POSITION and are
                                // skipped; they get bound when the list takes them again.
                                if (position != RecyclerView.NO_POSITION) {
                                    bindViewHolder(holder, position);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebinds one child cell by turning its group and child position into a list position and
     * looking for the live view that sits there.
     */
    private void refreshItemAt(final int groupPosition, final int childPosition) {
        if (recyclerView != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Worked out inside the posted runnable, so it uses the list state at run time
                    // rather than at the time of the call.
                    int detectingPos = getPositionInList(groupPosition, childPosition);
                    for (final WeakReference<View> reference : itemViews) {
                        View view = reference.get();
                        if (view != null) {
                            int position = recyclerView.getChildAdapterPosition(view);
                            if (position == detectingPos) {
                                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
                                if (viewHolder != null) {
                                    BaseItemViewHolder holder = (BaseItemViewHolder) viewHolder;
                                    // Passes the holder's own expanded flag so that firstRow and
                                    // lastRow come out the same as on its last full bind.
                                    bindChildViewHolder(holder, groupPosition, childPosition, holder.expanded);
                                }
                                // List positions are unique, so the scan stops at the first match.
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Album cells sit three per row (span 4 of 12), so the first three children are flagged as the
     * first row.
     */
    private void bindAlbumViewHolder(@NonNull AlbumViewHolder holder, int groupPosition, int childPosition, boolean expanded) {
        holder.expanded = expanded;
        ArtistAlbumBean artistBean = dataSource.getSubChild(groupPosition, childPosition);
        long id = artistBean.getId();
        if (childPosition < 3) {
            holder.firstRow = true;
        } else {
            holder.firstRow = false;
        }
        int childCount = dataSource.getChildrenCount(groupPosition);
        // With the list collapsed, lastRow is true only for children past the last full row; for 7
        // children that bound is 7 - 7 % 3 = 6, so only child 6 is flagged. When expanded, every
        // child is flagged.
        if (!expanded && childPosition < childCount - (childCount % 3)) {
            holder.lastRow = false;
        } else {
            holder.lastRow = true;
        }
        holder.cover.setTag(R.id.tag_material_show_material, artistBean);
        holder.cover.setTag(R.id.tag_material_show_materialid, artistBean.getId());
        holder.cover.setTag(R.id.tag_material_show_griditem, holder);
        holder.nameView.setText(artistBean.getName());
        // The cover is reloaded only when the holder switches to a different album, which avoids a
        // flicker on rebinds for the same album.
        if (holder.boundId != id) {
            if (listener != null) {
                String coverUrl = artistBean.getThumbnail();
                listener.loadImage(coverUrl, holder.cover);
            }
        }
        holder.boundId = id;
    }

    /**
     * Filter rows are bound only when the data source is a MaterialGroupDataSource with a
     * sub-module at this group; otherwise the holder is left untouched.
     */
    private void bindFilterViewHolder(@NonNull FilterViewHolder holder, int groupPosition, int childPosition) {
        SubModuleEntity moduleEntity = null;
        if (dataSource instanceof MaterialGroupDataSource) {
            moduleEntity = ((MaterialGroupDataSource) dataSource).getSubModule(groupPosition);
        }
        if (moduleEntity == null) {
            return;
        }

        // The child position indexes the sub-module's sub-category list, and each entry is
        // expected to be a SubCategoryAdvancedCameraFilter.
        SubCategoryAdvancedCameraFilter filter = (SubCategoryAdvancedCameraFilter) moduleEntity.getSubCategories().get(childPosition);
        holder.boundFilter = filter;
        if (filter == null) {
            return;
        }
        // The first row of a group hides its divider but keeps its space by using INVISIBLE, so
        // row heights stay the same.
        if (childPosition == 0) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        final int placeholderId = R.drawable.meitu_material_center__material_preview_item_bg_transparent_one_column;
        // The same transparent drawable serves as both placeholder and error image, so a failed
        // load looks just like one still loading.
        GlideRequestsFactory.with(context)
                .load(filter.getDetailImageUrl())
                .placeholder(placeholderId)
                .error(placeholderId)
                .transform(cornerTransform)
                .transition(transitionOptions)
                .into(holder.cover);
        holder.title.setText(filter.getName());
        Typeface typeface = TypefaceLoader.getTypeface("BoldSystemFontNoSerif", true);
        holder.title.setTypeface(typeface);
        int categoryType = filter.getCategoryType();
        // Category type 0 shows the hot badge, 1 shows the new badge only when the filter is new
        // and otherwise hides it while keeping its space, 2 shows the limit badge, and any other
        // value removes the badge from layout.
        if (categoryType == 0) {
            holder.mark.setVisibility(View.VISIBLE);
            holder.mark.setBackgroundResource(R.drawable.meitu_material_center__filter_hot);
        } else if (categoryType == 1) {
            if (filter.isNew()) {
                holder.mark.setVisibility(View.VISIBLE);
                holder.mark.setBackgroundResource(R.drawable.meitu_material_center__filter_new);
            } else {
                holder.mark.setVisibility(View.INVISIBLE);
            }
        } else if (categoryType == 2) {
            holder.mark.setVisibility(View.VISIBLE);
            holder.mark.setBackgroundResource(R.drawable.meitu_material_center__filter_limit);
        } else {
            holder.mark.setVisibility(View.GONE);
        }
        String description = filter.getDetailDescription();
        if (!TextUtils.isEmpty(description)) {
            holder.description.setText(description);
        } else {
            holder.description.setText("");
        }

        List<MaterialEntity> materialEntityList = filter.getMaterials();
        if (materialEntityList != null) {
            // The count string is filled from a format resource with the number of materials; if
            // the list is null the text is left as it was.
            String countText = String.format(
                    BaseApplication.getApplication().getResources().getString(R.string.meitu_material_center__filter_material_num),
                    materialEntityList.size());
            holder.number.setText(countText);
        }

        // One name is shown as is and two or more as "first-second"; an empty or null array leaves
        // the label unchanged.
        String[] MaxMinNums = filter.getLiteralMaxMinNumberedCodeName();
        if (MaxMinNums != null) {
            if (MaxMinNums.length == 1) {
                holder.label.setText(MaxMinNums[0]);
            } else if (MaxMinNums.length > 1) {
                holder.label.setText(MaxMinNums[0] + "-" + MaxMinNums[1]);
            }
        }

        // The alpha byte is dropped and Color.rgb makes the result opaque; for 0x80FF8800 the
        // channels are 0xFF, 0x88 and 0x00, giving opaque orange.
        int textColor = filter.getTextBackgroundColor();
        int red = (textColor & 0x00FF0000) >> 16;
        int green = (textColor & 0x0000FF00) >> 8;
        int blue = (textColor & 0x000000FF);
        holder.color.setBackgroundColor(Color.rgb(red, green, blue));
        holder.label.setTextColor(Color.rgb(red, green, blue));

        // These tags give the row's download click listener the filter, its sub-category id and
        // the holder.
        holder.itemView.setTag(R.id.tag_material_show_material, filter);
        holder.itemView.setTag(R.id.tag_material_show_materialid, filter.getSubCategoryId());
        holder.itemView.setTag(R.id.tag_material_show_griditem, holder);
    }

    /**
     * Plain material cells sit two per row (span 6 of 12), so the first two children are flagged
     * as the first row.
     */
    private void bindMaterialViewHolder(@NonNull MaterialViewHolder holder, int groupPosition, int childPosition,
                                        boolean expanded) {
        holder.expanded = expanded;
        if (childPosition < 2) {
            holder.firstRow = true;
        } else {
            holder.firstRow = false;
        }
        int childCount = dataSource.getChildrenCount(groupPosition);
        // The same collapsed-list rule as for albums, using two per row: for 5 children the bound
        // is 4, so only child 4 is flagged.
        if (!expanded && childPosition < childCount - (childCount % 2)) {
            holder.lastRow = false;
        } else {
            holder.lastRow = true;
        }

        // If the thumbnail has no layout params, the whole entity bind is skipped; only the
        // read-only hiding below still runs.
        ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
        if (params != null) {
            MaterialEntity materialEntity = dataSource.getChild(groupPosition, childPosition);
            if (materialEntity instanceof PosterEntity && holder.colorMark != null) {
                if (((PosterEntity) materialEntity).isColorLogoItem()) {
                    holder.colorMark.setVisibility(View.VISIBLE);
                } else {
                    holder.colorMark.setVisibility(View.INVISIBLE);
                }
            }
            long materialId = materialEntity.getMaterialId();
            // Height depends on the preview size and on the row flags worked out above. It is
            // recomputed only when the bound material changes, so a rebind for the same material
            // keeps its old height even if its row flags have changed.
            if (holder.boundMaterialId != materialId) {
                params.height = MaterialLayoutHelper.getInstance().calculateItemHeight(
                        materialEntity.getPreviewWidth(),
                        materialEntity.getPreviewHeight(),
                        holder.firstRow, holder.lastRow);
                holder.itemView.getLayoutParams().height = params.height;
                holder.itemView.invalidate();
            }
            // Material names are shown only for materials in the filter category.
            if (materialEntity.getCategoryId() == Category.FILTER.getCategoryId()) {
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(materialEntity.getMaterialName());
            } else {
                holder.nameView.setVisibility(View.GONE);
            }

            // Runs on every bind, so the id-to-bar map always points at the bar that shows this
            // material now.
            trackProgressBar(materialEntity, holder.progressBar);

            // The download UI is updated when the material or its status changes; the initial
            // status of -1001 never matches a real one, so the first bind always runs it.
            if (holder.boundMaterialId != materialId || holder.downloadStatus != materialEntity.getDownloadStatus()) {
                updateDownloadState(holder, materialEntity);
                holder.downloadStatus = materialEntity.getDownloadStatus();
            }

            // Button and thumbnail both carry the entity and holder, because MaterialClickListener
            // reads them from whichever view was tapped.
            holder.button.setTag(R.id.tag_material_show_material, materialEntity);
            holder.button.setTag(R.id.tag_material_show_materialid, materialEntity.getMaterialId());
            holder.button.setTag(R.id.tag_material_show_griditem, holder);

            holder.thumbnail.setTag(R.id.tag_material_show_material, materialEntity);
            holder.thumbnail.setTag(R.id.tag_material_show_materialid, materialEntity.getMaterialId());
            holder.thumbnail.setTag(R.id.tag_material_show_griditem, holder);

            // Unlike the sticker and album cells, the preview is requested on every bind, not only
            // when the id changes.
            if (listener != null) {
                listener.loadImage(materialEntity.getPreviewUrl(), holder.thumbnail);
            }
            holder.boundMaterialId = materialId;
            updateMaterialTag(holder, materialEntity);
        }
        // Applied last so that nothing set earlier in this bind can show the controls again.
        if (readOnly) {
            holder.button.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sticker cells sit four per row (span 3 of 12), so the first four children are flagged as the
     * first row.
     */
    private void bindStickerViewHolder(@NonNull StickerViewHolder holder, int groupPosition, int childPosition,
                                       boolean expanded) {
        holder.expanded = expanded;
        MaterialEntity materialEntity = dataSource.getChild(groupPosition, childPosition);
        long materialId = materialEntity.getMaterialId();
        if (childPosition < 4) {
            holder.firstRow = true;
        } else {
            holder.firstRow = false;
        }
        int childCount = dataSource.getChildrenCount(groupPosition);
        // The same collapsed-list rule with four per row: for 10 children the bound is 8, so only
        // children 8 and 9 are flagged.
        if (!expanded && childPosition < childCount - (childCount % 4)) {
            holder.lastRow = false;
        } else {
            holder.lastRow = true;
        }

        // The progress control takes part in progress tracking, so updateDownloadEntity can set
        // its percentage without a rebind.
        trackProgressBar(materialEntity, holder.progressText);
        updateDownloadText(holder.progressText, materialEntity);
        holder.downloadStatus = materialEntity.getDownloadStatus();

        holder.progressText.setTag(R.id.tag_material_show_material, materialEntity);
        holder.progressText.setTag(R.id.tag_material_show_materialid, materialEntity.getMaterialId());
        holder.progressText.setTag(R.id.tag_material_show_griditem, holder);

        holder.thumbnail.setTag(R.id.tag_material_show_material, materialEntity);
        holder.thumbnail.setTag(R.id.tag_material_show_materialid, materialEntity.getMaterialId());
        holder.thumbnail.setTag(R.id.tag_material_show_griditem, holder);

        // The string tag marks whether the bar area currently stands for using the sticker (status
        // 2) or downloading it.
        if (2 == materialEntity.getDownloadStatus()) {
            holder.downloadBar.setTag("use");
        } else {
            holder.downloadBar.setTag("download");
        }

        // The thumbnail is reloaded only when the holder moves to a different sticker.
        if (holder.boundId != materialId) {
            if (listener != null) {
                listener.loadImage(materialEntity.getPreviewUrl(), holder.thumbnail);
            }
        }
        holder.boundId = materialId;

        updateMaterialTag(holder, materialEntity);
        if (readOnly) {
            holder.downloadBar.setVisibility(View.GONE);
        }
    }

    /**
     * The cast assumes the item view's params were made by the layout manager from
     * createLayoutManager, which holds because each view is inflated with its RecyclerView as
     * parent.
     */
    private void setSpanSize(View itemView, int spanSize) {
        StaggeredSpanSizeAbleGridLayoutManager.LayoutParams params = (StaggeredSpanSizeAbleGridLayoutManager.LayoutParams) itemView.getLayoutParams();
        params.spanSize = spanSize;
        // Only the full width of 12 spans is flagged as full span, which here means only the
        // filter rows.
        params.setFullSpan(spanSize == 12);
    }

    /**
     * Unlike setSpanSize, this checks the params type first and does nothing for other params.
     */
    private void applyFullSpan(RecyclerView.ViewHolder holder, boolean fullSpan) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params instanceof StaggeredSpanSizeAbleGridLayoutManager.LayoutParams) {
            StaggeredSpanSizeAbleGridLayoutManager.LayoutParams layoutParams =
                    (StaggeredSpanSizeAbleGridLayoutManager.LayoutParams) params;
            layoutParams.setFullSpan(fullSpan);
        }
    }

    /**
     * Shows exactly one of button or progress for the known statuses; an unknown status changes
     * nothing except hiding the special mark.
     */
    private void updateDownloadState(MaterialViewHolder holder, MaterialEntity materialEntity) {
        View downloadButton = holder.button;
        ProgressBar progressBar = holder.progressBar;

        int status = materialEntity.getDownloadStatus();
        // Reset at the start, so a recycled holder shows the special mark only if this entity
        // qualifies again below.
        holder.specialMark.setVisibility(View.GONE);
        switch (status) {
            // Statuses 0, 3 and -1 show a clickable button and hide the progress bar.
            case 0:
            case 3:
            case -1:
                if (downloadButton.getVisibility() != View.VISIBLE) {
                    downloadButton.setVisibility(View.VISIBLE);
                }

                progressBar.setVisibility(View.GONE);
                downloadButton.setClickable(true);
                break;
            // Status 1 hides the button, shows the bar and sets it to the current progress.
            case 1:
                if (downloadButton.getVisibility() != View.GONE) {
                    downloadButton.setVisibility(View.GONE);
                }

                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(materialEntity.getDownloadProgress());
                break;
            // Status 2 hides the button with INVISIBLE, so it keeps its place in the layout.
            case 2:
                if (downloadButton.getVisibility() != View.INVISIBLE) {
                    downloadButton.setVisibility(View.INVISIBLE);
                }

                progressBar.setVisibility(View.GONE);
                // The special mark shows only for a PatchedWorldEntity that reports it comes with
                // a filter.
                if (materialEntity instanceof PatchedWorldEntity
                        && ((PatchedWorldEntity) materialEntity).isWithFilter()) {
                    holder.specialMark.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void updateDownloadText(DownloadingProgressBarWithText progressText, MaterialEntity materialEntity) {
        int status = materialEntity.getDownloadStatus();
        switch (status) {
            case 1:
                progressText.setDownloadingProgress(materialEntity.getDownloadProgress());
                break;
            case 2:
                // The apply state is entered only when the control is not already in status 2, so
                // repeated binds don't reset it.
                if (progressText.getStatus() != 2) {
                    progressText.showApplyButton();
                }
                break;
            // Every status other than 1 and 2 shows either the unlock or the download button,
            // based on the entity's unlock flag.
            default:
                if (materialEntity.isUnlockStatus()) {
                    progressText.showUnlockButton();
                } else {
                    progressText.showDownloadButton();
                }
                break;
        }
    }

    /**
     * Sends each holder to its type's bind method. The instanceof checks mean a holder whose class
     * does not match its view type is left unbound.
     */
    @Override
    public void bindChildViewHolder(BaseItemViewHolder holder, int groupPosition, int childPosition, boolean expanded) {
        int viewType = holder.getItemViewType();
        if (viewType == 1) {
            if (holder instanceof StickerViewHolder) {
                bindStickerViewHolder((StickerViewHolder) holder, groupPosition, childPosition, expanded);
            }
        } else if (viewType == 2) {
            if (holder instanceof AlbumViewHolder) {
                bindAlbumViewHolder((AlbumViewHolder) holder, groupPosition, childPosition, expanded);
            }
        } else if (viewType == 3) {
            if (holder instanceof FilterViewHolder) {
                bindFilterViewHolder((FilterViewHolder) holder, groupPosition, childPosition);
            }
        } else if (holder instanceof MaterialViewHolder) {
            bindMaterialViewHolder((MaterialViewHolder) holder, groupPosition, childPosition, expanded);
        }
    }

    /**
     * The child count of a group is returned as its group type.
     */
    @Override
    public int getRealGroupType(int groupPosition) {
        return dataSource.getChildrenCount(groupPosition);
    }

    @Override
    public int getRealItemCount() {
        return dataSource.getGroupCount();
    }

    @Override
    public long getRealChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Group ids are shifted by the header count so they don't collide with header ids, which are
     * simply their positions.
     */
    @Override
    public long getRealGroupId(int groupPosition) {
        return getHeaderCount() + groupPosition;
    }

    @Override
    public long getHeaderItemId(int position) {
        return position;
    }

    /**
     * Each branch inflates its layout, sets its span share, raises the pool cap for its type and
     * records the view weakly so the refresh methods can find it later.
     */
    @Override
    public BaseItemViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        BaseItemViewHolder holder = null;
        switch (viewType) {
            case 1:
                View itemView1 = LayoutInflater.from(context)
                        .inflate(R.layout.meitu_material_center__list_item_material_sticker, parent, false);
                // Span 3 of 12 puts four sticker cells in each row.
                setSpanSize(itemView1, 3);
                recyclerView.getRecycledViewPool().setMaxRecycledViews(viewType, ++stickerPoolCount);
                WeakReference<View> reference = new WeakReference<View>(itemView1);
                itemViews.add(reference);
                holder = new MaterialAdapter.StickerViewHolder(itemView1);
                return holder;
            case 2:
                View itemView2 = LayoutInflater.from(context)
                        .inflate(R.layout.meitu_material_center__list_item_album, parent, false);
                // Span 4 of 12 puts three album cells in each row.
                setSpanSize(itemView2, 4);
                recyclerView.getRecycledViewPool().setMaxRecycledViews(viewType, ++albumPoolCount);
                WeakReference<View> ref2 = new WeakReference<View>(itemView2);
                itemViews.add(ref2);
                holder = new MaterialAdapter.AlbumViewHolder(itemView2);
                return holder;
            case 3:
                View itemView3 = LayoutInflater.from(context).inflate(R.layout.meitu_camera__filter_center_item, parent, false);
                setSpanSize(itemView3, 12);
                recyclerView.getRecycledViewPool().setMaxRecycledViews(viewType, ++filterPoolCount);
                WeakReference<View> refItem3 = new WeakReference<View>(itemView3);
                itemViews.add(refItem3);
                holder = new FilterViewHolder(itemView3);
                break;
            default:
                View itemView = LayoutInflater.from(context)
                        .inflate(R.layout.meitu_material_center__list_item_material_normal, parent, false);
                // Span 6 of 12 puts two plain material cells in each row.
                setSpanSize(itemView, 6);
                // The pool cap here is always set for type 0, whatever viewType reached this
                // default branch.
                recyclerView.getRecycledViewPool().setMaxRecycledViews(0, ++materialPoolCount);
                WeakReference<View> refItem = new WeakReference<View>(itemView);
                itemViews.add(refItem);
                holder = new MaterialViewHolder(itemView);
                break;
        }
        return holder;
    }

    /**
     * A module with artist albums always gives album cells, even if it is also the camera filter
     * module; the camera filter module gives filter rows; everything else takes its type from the
     * child's category.
     */
    @Override
    public int getRealChildType(int groupPosition, int childPosition) {
        if (dataSource instanceof MaterialGroupDataSource) {
            SubModuleEntity groupEntity = ((MaterialGroupDataSource) dataSource).getSubModule(groupPosition);
            List<ArtistAlbumBean> artists = groupEntity.getArtistAlbumBeanList();
            // getArtistAlbumBeanList is expected to return a list, since its size is read with no
            // null check.
            if (artists.size() > 0) {
                return 2;
            }
            if (groupEntity.getModuleId() == SubModule.CAMERA_FILTER.getModuleId()) {
                return 3;
            }
        }
        return getCategoryViewType(dataSource.getChild(groupPosition, childPosition).getCategoryId());
    }

    @Override
    public EmptyViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Both header kinds are made full span so a group header always takes a whole row of the
        // 12-span grid.
        if (!topicMode) {
            itemView = LayoutInflater.from(context).inflate(R.layout.meitu_material_center__list_item_empty, parent, false);
            EmptyViewHolder holder = new MaterialAdapter.EmptyViewHolder(itemView);
            applyFullSpan(holder, true);
            return holder;
        } else {
            itemView = LayoutInflater.from(context).inflate(R.layout.meitu_material_center__item_special_topic_title, parent, false);
            TopicTitleViewHolder holder = new TopicTitleViewHolder(itemView);
            applyFullSpan(holder, true);
            return holder;
        }
    }

    /**
     * Passes the catalog to the current data source, so it needs setDataSource to have been called
     * first.
     */
    public void setCallback(ModuleCatalog catalog) {
        dataSource.setCallback(catalog);
    }

    public void setDataSource(MaterialDataSource<String, MaterialEntity, ArtistAlbumBean> dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Returns false when the entity is null or not found in the data source. Otherwise it syncs
     * the stored copy and updates the UI, either straight on a tracked bar or through a posted
     * rebind of that one cell.
     */
    public boolean updateDownloadEntity(MaterialEntity entity) {
        if (entity == null) {
            return false;
        }
        // On success findMaterial leaves the positions of the match in positionBuffer, which
        // refreshItemAt reads as the group and child position.
        DownloadEntity item = dataSource.findMaterial(entity.getMaterialId(), positionBuffer);
        if (item == null) {
            return false;
        }
        // When the caller passes a different instance, only the downloaded time, status and
        // progress are copied onto the stored one.
        if (item != entity) {
            item.setDownloadedTime(entity.getDownloadedTime());
            item.setDownloadStatus(entity.getDownloadStatus());
            item.setDownloadProgress(entity.getDownloadProgress());
        }
        // While status is 1, a tracked bar is moved directly; with no tracked bar for this id the
        // call does nothing more.
        if (item.getDownloadStatus() == 1) {
            ProgressBar progressBar = progressBars.get(entity.getMaterialId());
            if (progressBar != null) {
                Logger2.debug(BaseExpandableRecycleListAdapter.TAG, "progress:" + entity.getDownloadProgress());
                if (progressBar instanceof DownloadingProgressBarWithText) {
                    ((DownloadingProgressBarWithText) progressBar).setDownloadingProgress(entity.getDownloadProgress());
                } else {
                    progressBar.setProgress(entity.getDownloadProgress());
                    // A plain bar that is not yet visible needs a rebind so updateDownloadState
                    // can show it.
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        refreshItemAt(positionBuffer[0], positionBuffer[1]);
                    }
                }
            }
        } else {
            // Any other status change goes through a rebind, so updateDownloadState or
            // updateDownloadText can swap the button and progress views.
            refreshItemAt(positionBuffer[0], positionBuffer[1]);
        }
        return true;
    }


    /**
     * Holds the row flags and last bound status that the bind methods compare against, plus the
     * badge views that updateMaterialTag sets.
     */
    public static class BaseItemViewHolder extends RecyclerView.ViewHolder {
        public boolean firstRow;
        public boolean lastRow;
        public boolean expanded;
        /**
         * -1001 matches no download status, so the first comparison in bindMaterialViewHolder
         * always counts as a change.
         */
        public int downloadStatus = -1001;
        private TextView newMarkView;
        private TextView dynamicMarkView;

        private BaseItemViewHolder(View view) {
            super(view);
            newMarkView = (TextView) view.findViewById(R.id.text_view_new);
            dynamicMarkView = (TextView) view.findViewById(R.id.text_view_dynamic);
        }
    }

    /**
     * The listeners are wired only when the adapter is not read-only; boundId records which
     * sticker's thumbnail was last requested.
     */
    private class StickerViewHolder extends BaseItemViewHolder {
        public long boundId;
        private ImageView thumbnail;
        private DownloadingProgressBarWithText progressText;
        private RelativeLayout downloadBar;

        private StickerViewHolder(View view) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.gridItem_pic);
            if (!readOnly) {
                thumbnail.setOnClickListener(applyClickListener);
            }
            this.progressText = (DownloadingProgressBarWithText) view.findViewById(R.id.gridItem_bar);
            if (!readOnly) {
                progressText.setOnClickListener(stickerClickListener);
            }
            this.downloadBar = (RelativeLayout) view.findViewById(R.id.download_bar_layout);
        }
    }

    /**
     * The cover is sized square to thumbnailSize here, and its use click is wired whether or not
     * the adapter is read-only.
     */
    private class AlbumViewHolder extends BaseItemViewHolder {
        public long boundId;
        private ImageView cover;
        private TextView nameView;

        private AlbumViewHolder(View view) {
            super(view);
            this.cover = (ImageView) view.findViewById(R.id.img_material_manage_gridItem_pic);
            cover.setOnClickListener(useClickListener);
            this.nameView = (TextView) view.findViewById(R.id.material_name);
            ViewGroup.LayoutParams params = cover.getLayoutParams();
            params.width = thumbnailSize;
            params.height = thumbnailSize;
            cover.setLayoutParams(params);
        }
    }

    private class MaterialViewHolder extends BaseItemViewHolder {
        public long boundMaterialId;
        public View container;
        private ImageView thumbnail;
        private Button button;
        private ProgressBar progressBar;
        public TextView nameView;
        private ImageView specialMark;
        private ImageView colorMark;

        private MaterialViewHolder(View itemView) {
            super(itemView);
            // The container is the item view itself, so the later findViewById calls search the
            // whole cell.
            this.container = itemView;
            this.thumbnail = (ImageView) itemView.findViewById(R.id.img_material_manage_gridItem_pic);
            // Thumbnail and button share materialClickListener, so both follow the same status
            // routing.
            if (!readOnly) {
                thumbnail.setOnClickListener(materialClickListener);
            }
            this.button = (Button) container.findViewById(R.id.gridItem_btn);
            if (!readOnly) {
                button.setOnClickListener(materialClickListener);
            }
            this.progressBar = (ProgressBar) container.findViewById(R.id.gridItem_bar);
            this.nameView = (TextView) container.findViewById(R.id.material_name);
            this.specialMark = (ImageView) container.findViewById(R.id.iv_special_mark);
            this.colorMark = (ImageView) container.findViewById(R.id.iv_color_mark);
        }
    }

    /**
     * Header used in topic mode; its description view is hidden when created and is not set
     * anywhere in this adapter.
     */
    private static class TopicTitleViewHolder extends EmptyViewHolder {
        private TextView name;
        private TextView description;
        private View divider;

        private TopicTitleViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_material_manage_module_name);
            description = (TextView) itemView.findViewById(R.id.tv_material_manage_module_description);
            description.setVisibility(View.GONE);
            divider = itemView.findViewById(R.id.v_material_center_module_item_top_margin);
        }
    }

    /**
     * Used as the plain group header when topic mode is off; it binds nothing.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        private EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Returns a fixed preload count of 12.
     */
    @Override
    public int getPreloadCount() {
        return 12;
    }

    /**
     * Only topic headers are bound: the first group hides its top divider and every header shows
     * its group's name from the data source. Plain headers are left as they are.
     */
    @Override
    public void bindGroupViewHolder(EmptyViewHolder holder, int groupPosition, boolean expanded) {
        if (holder instanceof TopicTitleViewHolder) {
            final TopicTitleViewHolder viewHolder = (TopicTitleViewHolder) holder;
            if (groupPosition == 0) {
                viewHolder.divider.setVisibility(View.GONE);
            } else {
                viewHolder.divider.setVisibility(View.VISIBLE);
            }
            viewHolder.name.setText(dataSource.getGroup(groupPosition));
        }
    }

    /**
     * A full-width filter row; the whole row is clickable and sends its tags to onDownloadClick,
     * whether or not the adapter is read-only.
     */
    private class FilterViewHolder extends BaseItemViewHolder {
        public SubCategoryEntity boundFilter;

        ImageView cover;
        TextView title;
        TextView description;
        ImageView mark;
        ImageView color;
        TextView label;
        TextView number;
        View divider;

        FilterViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.filter_img);
            title = (TextView) itemView.findViewById(R.id.filter_title_tv);
            description = (TextView) itemView.findViewById(R.id.filter_description_tv);
            mark = (ImageView) itemView.findViewById(R.id.filter_mark_img);
            color = (ImageView) itemView.findViewById(R.id.filter_color);
            label = (TextView) itemView.findViewById(R.id.filter_label_tv);
            number = (TextView) itemView.findViewById(R.id.filter_number);
            divider = itemView.findViewById(R.id.divider_view);
            itemView.setOnClickListener(downloadClickListener);
        }
    }
}
