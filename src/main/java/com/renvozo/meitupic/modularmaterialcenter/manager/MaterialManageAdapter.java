/*
 * Feeds a sectioned, two-column RecyclerView through HeaderFooterAdapter and works in one of two
 * modes. In normal mode, groups are ModuleEntry sections and children are their SubModuleEntity
 * tiles, laid out two per row and padded with placeholder entries so each section's count is even.
 * In package mode, groups are SpecialTopicEntity topics: the first normalTopicCount topics each
 * get one horizontally scrolling strip of packages, and later topics get a grid of package tiles.
 * setStickerCount and then setData must run before binding, because they fix sections,
 * specialTopics and normalTopicCount, which the count, type, bind and span-size methods all read.
 * Clicks, exposure reports and image loading go out through OnItemActionListener.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.async.BackgroundExecutor;
import app.material.MaterialDataControl;
import display.DensityUtils;
import clickutil.RapidActionGuard;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.Module;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SpecialTopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.modularmaterialcenter.MaterialCategoryFragment;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistMain;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.HeaderFooterAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * 素材管理适配器
 *
 */
public class MaterialManageAdapter extends HeaderFooterAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> {

    /**
     * Display title for each group position, filled lazily by bindGroupViewHolder through
     * cacheTitle and cleared by setData so positions are worked out again after new data.
     */
    private final SparseArray<String> titles;
    /**
     * Tail of each group title starting at the first suffix symbol, or null when the title is
     * empty.
     */
    private final SparseArray<String> suffixTitles;
    /**
     * When false, SubModuleHolder hides the badge at creation and bindChildViewHolder leaves the
     * badge visibility untouched.
     */
    private boolean showNewBadge = true;
    /**
     * Separator at which cacheTitle splits a module name into a display title and a suffix.
     */
    private static final String suffixSymbol = "·";
    private OnItemActionListener listener;

    /**
     * Outer horizontal padding of the two-column tiles, in pixels.
     */
    private int horizontalPadding;
    /**
     * Inner padding on the side of a tile facing the other column, so two neighbours together
     * leave a gap equal to horizontalPadding.
     */
    private int smallPadding;
    /**
     * Tile height in pixels, shared by all normal-mode tiles through adjustItemHeight.
     */
    private int moduleItemHeight;

    /**
     * Normal-mode groups. setData appends placeholder and sticker entries to these lists in place,
     * so the caller's lists change too.
     */
    private List<ModuleEntry> sections;
    /**
     * Package-mode groups, one per topic.
     */
    private List<SpecialTopicEntity> specialTopics;
    private Context context;

    // 标识是否高档包模式
    private boolean packageMode = false;
    /**
     * Number of topics whose id is not 100000. getRealGroupType, getRealChildType and the span
     * lookup treat topics at positions below this value as strip topics.
     */
    private int normalTopicCount;

    //贴纸数量
    private int stickerCount = 0;


    /**
     * Computes padding and tile height once, from the screen width at construction time.
     */
    public MaterialManageAdapter(final Context context, boolean packageMode) {
        suffixTitles = new SparseArray<>();
        titles = new SparseArray<>();
        this.context = context;

        horizontalPadding = DensityUtils.dip2px(8f);
        // For example, if 8dp is 24px on a 1080px screen, then smallPadding is 12, and the height
        // line below gives (1080 - 48 - 24) / 2 = 504, and 504 * 104 / 176 = 297 with integer
        // division.
        smallPadding = horizontalPadding / 2;
        // item 高度 / item 宽度 = 104 / 176
        moduleItemHeight = (DensityUtils.getScreenWidth() - horizontalPadding * 2 - smallPadding * 2) / 2 * 104 / 176;
        this.packageMode = packageMode;
    }

    /**
     * Splits at the first suffix symbol, so "A·B" stores the title "A" and the suffix "·B", which
     * keeps the symbol. A null or empty name stores "" with a null suffix. A name without the
     * symbol leaves the suffix entry as it was.
     */
    private void cacheTitle(int groupPosition, final String titleOrigin) {
        if (TextUtils.isEmpty(titleOrigin)) {
            titles.put(groupPosition, "");
            suffixTitles.put(groupPosition, null);
            return;
        }

        int firstIndex = titleOrigin.indexOf(suffixSymbol);
        if (firstIndex != -1) {
            suffixTitles.put(groupPosition, titleOrigin.substring(firstIndex, titleOrigin.length()));
            titles.put(groupPosition, titleOrigin.substring(0, firstIndex));
        } else {
            titles.put(groupPosition, titleOrigin);
        }
    }

    // 按子模块 ID 选择图标
    private int getModuleIcon(SubModuleEntity entity) {
        // Returns -1 when the id has no local drawable. The caller then leaves the icon view
        // unchanged and passes -1 as the default to loadImage.
        int drawable = -1;
        long subModuleId = entity.getSubModuleId();
        // Two sub-module ids share the filter drawable.
        if (subModuleId == 113L || subModuleId == 506L) {
            drawable = R.drawable.meitu_material_center__meihua_filter;
        } else if (subModuleId == 103L) {
            drawable = R.drawable.meitu_material_center__meihua_mosaic;
        } else if (subModuleId == 101L) {
            drawable = R.drawable.meitu_material_center__meihua_frame;
        } else if (subModuleId == 111L) {
            drawable = R.drawable.meitu_material_center__meihua_sticker;
        } else if (subModuleId == 109L) {
            drawable = R.drawable.meitu_material_center__meihua_word;
        } else if (subModuleId == 105L) {
            drawable = R.drawable.meitu_material_center__meihua_magic_pen;
        } else if (subModuleId == 307L) {
            drawable = R.drawable.meitu_material_center__pintu_frame_freedom;
        } else if (subModuleId == 306L) {
            drawable = R.drawable.meitu_material_center__pintu_frame_poster;
        } else if (subModuleId == 308L) {
            drawable = R.drawable.meitu_material_center__pintu_frame_joint;
        }
        return drawable;
    }

    @ColorRes
    private int getSectionLineColor(ModuleEntry module) {
        int color;
        if (module.getModuleId() == Module.BEAUTIFY_PIC.getId()) {
            color = R.color.meitu_material_center__module_line_beautify_pic;
        } else if (module.getModuleId() == Module.PUZZLE.getId()) {
            color = R.color.meitu_material_center__module_line_puzzle;
        } else {
            color = R.color.meitu_material_center__module_line_filter;
        }
        return color;
    }

    /**
     * Forces the tile height to moduleItemHeight so every tile keeps the 104:176 ratio. It does
     * nothing if the content view has no layout params yet.
     */
    private void adjustItemHeight(SubModuleHolder holder) {
        ViewGroup.LayoutParams layoutParams = holder.contentView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = moduleItemHeight;
        }
    }

    /**
     * Only affects bindings done after the call and holders created later.
     */
    public void setShowNewBadge(boolean showNewBadge) {
        this.showNewBadge = showNewBadge;
    }

    /**
     * Switches which data list, holder classes and view types are used. It doesn't notify the
     * adapter itself.
     */
    public void setPackageMode(boolean packageMode) {
        this.packageMode = packageMode;
    }

    /**
     * Pads each normal section to an even size, injects stickerCount into the beautify-pic sticker
     * entry (creating the section or the entry if absent), titles the special topic and counts the
     * normal topics.
     */
    public void setData(List<ModuleEntry> sections, List<SpecialTopicEntity> specialTopics) {
        // Title caches are keyed by position, and new data can put a different module at the same
        // position.
        suffixTitles.clear();
        titles.clear();

        this.sections = sections;
        if (sections != null) {
            ModuleEntry beautifyPicModuleEntry = null;
            SubModuleEntity stickerSubModuleEntity = null;
            for (ModuleEntry sectionsEntity : sections) {

                //如果列表的数量是非偶数，就加一个占位的空item
                if (sectionsEntity.getSubModules() != null && sectionsEntity.getSubModules().size() % 2 != 0) {
                    // Pads an odd section with an invisible NON_EXIST entry, so 3 sub-modules
                    // become 4 and the right-hand cell of the last row stays empty instead of
                    // shifting.
                    SubModuleEntity mSubModuleEntity = new SubModuleEntity();
                    mSubModuleEntity.setSubModuleId(SubModule.NON_EXIST.getSubModuleId());
                    sectionsEntity.getSubModules().add(mSubModuleEntity);
                }

                // Only when stickers are counted, remember the beautify-pic section (the last one
                // found wins) and its sticker sub-module.
                if (stickerCount > 0 && sectionsEntity.getModuleId() == Module.BEAUTIFY_PIC.getId()) {
                    beautifyPicModuleEntry = sectionsEntity;
                    for (SubModuleEntity subModuleEntity : sectionsEntity.getSubModules()) {
                        if (subModuleEntity.getSubModuleId() == SubModule.STICKER.getSubModuleId()) {
                            stickerSubModuleEntity = subModuleEntity;
                            break;
                        }
                    }
                }
            }

            // Makes sure a beautify-pic section and a sticker entry exist to carry the sticker
            // count.
            if (stickerCount > 0) {
                if (beautifyPicModuleEntry == null) {
                    // A section created here is appended after the padding loop, so the sticker
                    // branch below keeps its size even on its own.
                    beautifyPicModuleEntry = new ModuleEntry();
                    beautifyPicModuleEntry.setModuleId(Module.BEAUTIFY_PIC.getId());
                    beautifyPicModuleEntry.setName(BaseApplication.getApplication().getString(Module.BEAUTIFY_PIC.getModuleNameResId()));
                    sections.add(beautifyPicModuleEntry);
                }
                if (stickerSubModuleEntity == null) {
                    stickerSubModuleEntity = new SubModuleEntity();
                    stickerSubModuleEntity.setModuleId(SubModule.STICKER.getModuleId());
                    stickerSubModuleEntity.setSubModuleId(SubModule.STICKER.getSubModuleId());
                    stickerSubModuleEntity.setName(BaseApplication.getApplication().getString(SubModule.STICKER.getSubModuleNameId()));
                    List<SubModuleEntity> beautifySubModules = beautifyPicModuleEntry.getSubModules();
                    int lastIndex = beautifySubModules.size() - 1;
                    // Reuses a trailing placeholder to keep the count even: [a, b, c, NON_EXIST]
                    // becomes [a, b, c, sticker]. Otherwise the sticker is appended and the list
                    // padded again: [a, b] becomes [a, b, sticker, NON_EXIST].
                    if (lastIndex >= 0 && beautifySubModules.get(lastIndex).getSubModuleId() == SubModule.NON_EXIST.getSubModuleId()) {
                        beautifySubModules.set(lastIndex, stickerSubModuleEntity);
                    } else {
                        beautifySubModules.add(stickerSubModuleEntity);
                        if (beautifySubModules.size() % 2 != 0) {
                            SubModuleEntity placeholderEntity = new SubModuleEntity();
                            placeholderEntity.setSubModuleId(SubModule.NON_EXIST.getSubModuleId());
                            beautifySubModules.add(placeholderEntity);
                        }
                    }
                }
                // Adds stickerCount on top of whatever count the entry already holds.
                stickerSubModuleEntity.setCount(stickerSubModuleEntity.getCount() + stickerCount);
            }
        }
        this.specialTopics = specialTopics;

        // Recounted on every call. Only topics other than 100000 count as normal.
        normalTopicCount = 0;
        if (this.specialTopics != null) {
            for (SpecialTopicEntity entity : this.specialTopics) {
                // Topic 100000 is given the localized senior-package title and is excluded from
                // normalTopicCount.
                if (entity.getId() == 100000L) {
                    entity.setTitle(context.getString(R.string.meitu_material_center__senior_material_package));
                } else {
                    normalTopicCount++;
                }
            }
        }

    }

    @Override
    public int getRealGroupType(int groupPosition) {
        // In package mode, a topic below normalTopicCount yields one child (its whole list in one
        // strip). A later topic yields one child per sub-category, and an empty or null list
        // yields 0. For example, with normalTopicCount 2, topic 2 with 6 sub-categories gives 6
        // children.
        if (packageMode) {
            if (specialTopics != null && specialTopics.size() > groupPosition) {
                SpecialTopicEntity entity = specialTopics.get(groupPosition);
                if (entity != null) {
                    int rows;
                    List<SubCategoryEntity> subCategoryEntities = entity.getSubCategoryEntities();
                    if (subCategoryEntities != null && subCategoryEntities.size() > 0) {
                        if (groupPosition >= normalTopicCount) {
                            rows = subCategoryEntities.size();
                        } else {
                            rows = 1;
                        }
                    } else {
                        rows = 0;
                    }
                    return rows;
                }
            }
            return 0;
        }
        // In normal mode there is one child per sub-module, placeholders included.
        if (sections == null) {
            return 0;
        }
        ModuleEntry moduleEntry = sections.get(groupPosition);
        int rows = 0;
        if (moduleEntry.getSubModules() != null) {
            rows = moduleEntry.getSubModules().size();
        }
        return rows;
    }

    @Override
    public int getRealItemCount() {
        // Group count comes from whichever list the current mode uses.
        if (packageMode) {
            return specialTopics != null ? specialTopics.size() : 0;
        }
        return sections != null ? sections.size() : 0;
    }

    @Override
    public long getRealGroupId(int position) {
        // Group ids start after the header count, while header ids are the raw section index.
        return position + getHeaderCount();
    }

    @Override
    public long getHeaderItemId(int section) {
        return section;
    }

    @Override
    public long getRealChildId(int sectionPosition, int itemPosition) {
        // Child ids are only the index within the group, so the same id repeats across groups.
        return itemPosition;
    }

    @Override
    public int getRealChildType(int sectionPosition, int itemPosition) {
        // Type 1 is a grid package tile, type 2 a horizontal strip. The same numbers choose the
        // holder in createChildViewHolder and the binder in bindChildViewHolder.
        if (packageMode) {
            if (specialTopics == null || sectionPosition >= normalTopicCount) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return super.getRealChildType(sectionPosition, itemPosition);
        }
    }

    @Override
    public int getRealItemViewType(int position) {
        // All package-mode groups use type 3, which the span lookup makes full width.
        if (packageMode) {
            return 3;
        }
        return super.getRealItemViewType(position);
    }

    @Override
    public void bindChildViewHolder(RecyclerView.ViewHolder holder, int sectionPosition, int itemPosition, boolean isLastChild) {
        // Normal-mode tiles are recognised by holder class. Package-mode children are dispatched
        // by view type, and the instanceof checks skip a holder that doesn't match its type.
        if (holder instanceof SubModuleHolder) {
            SubModuleHolder subModuleHolder = (SubModuleHolder) holder;
            // Reads sections directly, so this branch is reached only through normal-mode holders.
            SubModuleEntity entity = sections.get(sectionPosition).getSubModules().get(itemPosition);

            adjustItemHeight(subModuleHolder);
            subModuleHolder.entity = entity;

            // An even index is the left column, with the wide padding outside and the small
            // padding inside; an odd index mirrors it. With 8dp and 4dp, the gap between the
            // columns is 4 + 4 = 8dp, matching the outer edges.
            if (itemPosition % 2 == 0) {
                subModuleHolder.itemView.setPadding(horizontalPadding, 0, smallPadding, 0);
            } else {
                subModuleHolder.itemView.setPadding(smallPadding, 0, horizontalPadding, 0);
            }

            // A placeholder is INVISIBLE rather than GONE so it still fills its cell and keeps the
            // row height.
            if (entity.getSubModuleId() == SubModule.NON_EXIST.getSubModuleId()) {
                subModuleHolder.contentView.setVisibility(View.INVISIBLE);
            } else {
                subModuleHolder.contentView.setVisibility(View.VISIBLE);

                // Shows the local icon at once, then lets the listener load the thumbnail with
                // that icon as the default.
                int moduleIcon = getModuleIcon(entity);
                if (moduleIcon != -1) {
                    subModuleHolder.icon.setImageResource(moduleIcon);
                }

                if (listener != null) {
                    listener.loadImage(entity.getThumbnail(), subModuleHolder.icon, false, moduleIcon);
                }

                subModuleHolder.titleView.setText(entity.getName());

                // The count view is hidden on every bind in this mode.
                subModuleHolder.countView.setVisibility(View.GONE);

                if (showNewBadge) {
                    if (entity.isNew()) {
                        subModuleHolder.newTag.setVisibility(View.VISIBLE);
                    } else {
                        subModuleHolder.newTag.setVisibility(View.INVISIBLE);
                    }
                }
            }

        } else {
            // Dispatches package-mode children by view type.
            switch (holder.getItemViewType()) {
                case 1: {
                    if (holder instanceof PackageItemHolder) {
                        bindSubCategoryItem((PackageItemHolder) holder, sectionPosition, itemPosition, isLastChild);
                    }
                }
                break;
                case 2: {
                    if (holder instanceof PackageRowHolder) {
                        bindPackageRow((PackageRowHolder) holder, sectionPosition, itemPosition, isLastChild);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void bindGroupViewHolder(RecyclerView.ViewHolder holder, int section, boolean expanded) {
        if (holder instanceof ModuleHolder) {
            ModuleHolder moduleHolder = (ModuleHolder) holder;
            // Used only for ModuleHolder, which exists only in normal mode.
            ModuleEntry module = sections.get(section);

            // The title is split once per position and reused until setData clears the cache.
            if (titles.get(section) == null) {
                cacheTitle(section, module.getName());
            }
            moduleHolder.nameView.setText(titles.get(section));
            int lineColor = getSectionLineColor(module);
            moduleHolder.lineStart.setBackgroundResource(lineColor);
            moduleHolder.lineEnd.setBackgroundResource(lineColor);
        } else if (holder instanceof GroupTitleHolder) {
            GroupTitleHolder groupTitleHolder = (GroupTitleHolder) holder;
            // Package-mode group: a null topic leaves the holder's previous title in place.
            SpecialTopicEntity specialTopicEntity = specialTopics.get(section);
            if (specialTopicEntity == null) {
                return;
            }
            groupTitleHolder.titleView.setText(specialTopicEntity.getTitle());
        }
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        // View type 1 inflates a grid tile. Any other type in package mode inflates a strip row.
        if (packageMode) {
            if (viewType == 1) {
                return new PackageItemHolder(LayoutInflater.from(context).inflate(R.layout.meitu_material_center__material_member_normal_child_item, parent, false));
            } else {
                return new PackageRowHolder(LayoutInflater.from(context).inflate(R.layout.meitu_material_center__material_member_special_child_item, parent, false));
            }
        } else {
            return new SubModuleHolder(LayoutInflater.from(context).inflate(R.layout.meitu_material_center__material_manage_item_sub_module, parent, false));
        }
    }

    @Override
    public RecyclerView.ViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        if (packageMode) {
            // Package mode uses a plain title header. Normal mode uses a title flanked by two
            // coloured lines.
            return new GroupTitleHolder(LayoutInflater.from(context).inflate(R.layout.meitu_material_center__material_member_group_item, parent, false));
        } else {
            return new ModuleHolder(LayoutInflater.from(context).inflate(R.layout.meitu_material_center__material_manage_item_module, parent, false));
        }
    }

    /**
     * Only grid tiles yield a pair. They carry the fixed topic id 100000, the same id
     * bindSubCategoryItem gives them. Any other holder, or a tile with no entity, gives null.
     */
    public MaterialCategoryFragment.IdPair getExposureData(RecyclerView.ViewHolder holder) {
        //返回专题ID和专题内容ID
        if (holder instanceof PackageItemHolder) {
            PackageItemHolder rowHolder = (PackageItemHolder) holder;
            SubCategoryEntity subCategoryEntity = rowHolder.entity;
            if (subCategoryEntity != null) {
                long subCategoryId = subCategoryEntity.getSubCategoryId();
                return new MaterialCategoryFragment.IdPair(String.valueOf(100000L), String.valueOf(subCategoryId));
            }
        }
        return null;
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        // Two spans per row, so each normal-mode tile or grid package tile takes half the width.
        GridLayoutManager mLayoutManager = new GridLayoutManager(context, 2);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                final int viewType = getItemViewType(position);
                //header/footer占满
                if (viewType >= 10000) {
                    // View types from 10000 up, which the code treats as header/footer, take the
                    // whole row.
                    return 2;
                }
                // Invalid types and package-mode groups (type 3) take the whole row.
                if (viewType == RecyclerView.INVALID_TYPE || viewType == 3) {
                    return 2;
                }

                // In package mode, each normal topic occupies a group row and one strip row, so
                // every position before headers + 2 × normalTopicCount spans the full width. With
                // 1 header and 2 normal topics, positions 0 to 4 are full width and later tiles
                // take one span.
                boolean isGroup = packageMode && specialTopics != null && position < (getHeaderCount() + normalTopicCount * 2);
                if (isGroup) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });
        mLayoutManager.setSmoothScrollbarEnabled(true);
        mLayoutManager.setAutoMeasureEnabled(true);
        return mLayoutManager;
    }

    /**
     * Linear search across all sections. It returns the first sub-module with the id, or null if
     * none matches or there is no data.
     */
    public SubModuleEntity findSubModule(long subModuleId) {
        if (sections == null) {
            return null;
        }

        for (ModuleEntry module : sections) {
            if (module.getSubModules() == null) {
                continue;
            }

            for (SubModuleEntity subModule : module.getSubModules()) {
                if (subModule.getSubModuleId() == subModuleId) {
                    return subModule;
                }
            }
        }
        return null;
    }

    /**
     * Grid tile in a later topic. The tile uses wider 16dp outer and 4dp inner padding, mirrored
     * by column like the normal-mode tiles.
     */
    public void bindSubCategoryItem(PackageItemHolder holder, int sectionPosition, int itemPosition, boolean isLastChild) {
        SubCategoryEntity itemEntity = specialTopics.get(sectionPosition).getSubCategoryEntities().get(itemPosition);
        if (itemEntity == null) {
            return;
        }
        int blank = DensityUtils.dip2px(16f);
        int small = DensityUtils.dip2px(4f);
        if (itemPosition % 2 == 0) {
            holder.itemView.setPadding(blank, 0, small, 0);
        } else {
            holder.itemView.setPadding(small, 0, blank, 0);
        }
        // Type 2 means the preview image is used and the new badge may show. The topic id is fixed
        // at 100000 for these tiles.
        bindPackageItem(holder, itemEntity, 2, 100000L);
    }

    /**
     * Shared by strip items (type 1) and grid tiles (type 2). Strip items load the list image and
     * never show the new badge; other types load the preview URL. The holder keeps the entity and
     * topic id for clicks and exposure.
     */
    public void bindPackageItem(PackageItemHolder holder, SubCategoryEntity item, final int type, long topicId) {
        holder.entity = item;
        holder.topicId = topicId;
        if (listener != null) {
            if (type == 1) {
                listener.loadImage(item.getListImageUrl(), holder.cover, false, -1);
            } else {
                listener.loadImage(item.getPreviewUrl(), holder.cover, false, -1);
            }
        }
        holder.nameView.setText(item.getName());
        Category category = Category.getCategory(item.getCategoryId());
        // The label is the item count, a space and the category's localized name, for example 12
        // followed by that name.
        holder.countView.setText(item.getCount() + " " + context.getString(category.getCategoryNameResId()));
        holder.newTag.setVisibility(item.getMelteNorNew() && type != 1 ? View.VISIBLE : View.GONE);
        // Only download status 2 shows the downloaded tip. Other values use INVISIBLE, so the
        // tip's space stays reserved.
        if (item.getDownloadStatus() == 2) {
            holder.downloadedTip.setVisibility(View.VISIBLE);
        } else {
            holder.downloadedTip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The topic id is set before bindData, which passes it on to the inner adapter and to exposure
     * reports.
     */
    public void bindPackageRow(PackageRowHolder holder, int sectionPosition, int itemPosition, boolean isLastChild) {
        final List<SubCategoryEntity> targetList = specialTopics.get(sectionPosition).getSubCategoryEntities();
        holder.topicId = specialTopics.get(sectionPosition).getId();
        holder.bindData(targetList);
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    private View.OnClickListener subModuleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores rapid repeat taps.
            if (RapidActionGuard.isRapidTap()) {
                return;
            }

            SubModuleHolder holder = (SubModuleHolder) v.getTag();
            if (holder != null && listener != null) {
                // A real sub-module whose name equals the localized sticker_words string opens the
                // artist screen, but only when the item's context is an Activity. Otherwise it
                // falls through to the normal click callback.
                if (holder.entity != null && holder.entity.getSubModuleId() != SubModule.NON_EXIST.getSubModuleId() && TextUtils.equals(holder.entity.getName(), v.getContext().getString(R.string.sticker_words))) {
                    Activity activity = null;
                    Context context = holder.itemView.getContext();
                    if (context instanceof Activity) {
                        activity = (Activity) context;
                    }
                    if (activity != null) {
                        ActivityArtistMain.start(activity, 0L, 0L, true);
                        return;
                    }
                }

                // Placeholders never reach the listener.
                if (holder.entity != null && holder.entity.getSubModuleId() != SubModule.NON_EXIST.getSubModuleId()) {
                    listener.onSubModuleClick(holder.entity);
                }
            }
        }
    };

    private View.OnClickListener packageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores rapid repeat taps.
            if (RapidActionGuard.isRapidTap()) {
                return;
            }

            PackageItemHolder holder = (PackageItemHolder) v.getTag();
            if (holder != null && listener != null) {
                SubCategoryEntity entity = holder.entity;
                if (entity == null) {
                    return;
                }
                // Clears the new flag on the entity and badge at once, so later binds of the same
                // entity hide the badge, and persists the change off the main thread.
                if (entity.getMelteNorNew()) {
                    entity.setMelteNorNew(false);
                    holder.newTag.setVisibility(View.GONE);
                    BackgroundExecutor.execute(() -> {
                        // 删除new标识
                        MaterialDataControl.markSubCategoryNotNew(entity.getSubCategoryId());
                    });
                }
                // The analytics event carries the topic id and package id, keyed by the labels the
                // event expects.
                HashMap<String, String> param = new HashMap<>();
                param.put("专题ID", String.valueOf(holder.topicId));
                param.put("素材包ID", String.valueOf(entity.getSubCategoryId()));
                EventReporter.onEvent("sczx_vipmaterial_click", param);//点击
                listener.onSubCategoryClick(entity);
            }
        }
    };

    /**
     * Group header for normal mode. Both lines get the section's colour in bindGroupViewHolder.
     */
    public static class ModuleHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        View lineStart, lineEnd;

        public ModuleHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_material_manage_module_name);
            lineStart = itemView.findViewById(R.id.line_start);
            lineEnd = itemView.findViewById(R.id.line_end);
        }
    }

    public static class GroupTitleHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupTitleHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.member_space_group_title);
        }
    }

    /**
     * One full-width strip holding its own horizontal list. It is an inner class because it uses
     * the outer context and listener.
     */
    public class PackageRowHolder extends RecyclerView.ViewHolder {

        private RecyclerView recyclerView;
        private PackageListAdapter adapter;
        private long topicId;

        /**
         * Time of the last exposure report triggered by scrolling, used for throttling.
         */
        private long lastScrollTime = 0L;

        public PackageRowHolder(View itemView) {
            super(itemView);
            initRecyclerView(itemView);
        }

        /**
         * Reports every position from the first to the last visible one. A position without a
         * bound PackageItemHolder or entity is reported as null. Any exception is printed and ends
         * the pass.
         */
        private void reportVisibleItems() {
            if (recyclerView == null) {
                return;
            }

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }

            if (layoutManager instanceof LinearLayoutManager) {
                try {
                    LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                    final int first = llm.findFirstVisibleItemPosition();
                    if (first == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final int last = llm.findLastVisibleItemPosition();
                    for (int i = first; i <= last; i++) {
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                        MaterialCategoryFragment.IdPair idPair = null;
                        if (holder instanceof PackageItemHolder) {
                            SubCategoryEntity subCategoryEntity = ((PackageItemHolder) holder).entity;
                            if (subCategoryEntity != null) {
                                idPair = new MaterialCategoryFragment.IdPair(String.valueOf(topicId), String.valueOf(subCategoryEntity.getSubCategoryId()));
                            }
                        }
                        if (listener != null) {
                            listener.onExposure(idPair);
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        private void initRecyclerView(View itemView) {
            recyclerView = (RecyclerView) itemView.findViewById(R.id.material_package_list);
            adapter = new PackageListAdapter();
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // Turning off nested scrolling stops the horizontal strip from taking part in the
            // outer list's nested scrolling.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    long nowTime = System.currentTimeMillis();
                    // Limits reports to one per 300 ms. Scroll events at 0, 100 and 350 ms report
                    // at 0 and 350. The first scroll always reports, because the stored time
                    // starts at 0.
                    if (nowTime - lastScrollTime < 300) {
                        return;
                    }
                    lastScrollTime = nowTime;
                    reportVisibleItems();
                }
            });
        }

        /**
         * Replaces the strip's data, then reports exposure in a posted runnable so it runs after
         * the new items have been laid out.
         */
        public void bindData(List<SubCategoryEntity> list) {
            if (adapter != null) {
                adapter.setData(list, topicId);
                adapter.notifyDataSetChanged();
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        reportVisibleItems();
                    }
                });
            }
        }

    }

    /**
     * Adapter of a single strip. It keeps a reference to the topic's list rather than a copy.
     */
    public class PackageListAdapter extends RecyclerView.Adapter<PackageItemHolder> {

        private List<SubCategoryEntity> items;
        private long topicId;

        @Override
        public PackageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PackageItemHolder(LayoutInflater.from(context).inflate(R.layout.meitu_material_center__material_package_child_item, parent, false));
        }

        @Override
        public void onBindViewHolder(PackageItemHolder holder, int position) {
            SubCategoryEntity entity = items.get(position);
            if (entity == null) {
                return;
            }
            // Type 1 selects the list image and suppresses the new badge.
            bindPackageItem(holder, entity, 1, topicId);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public void setData(List<SubCategoryEntity> items, long topicId) {
            this.items = items;
            this.topicId = topicId;
        }
    }

    /**
     * Holder of one package, used both in strips and in the grid. It stores itself as the view tag
     * so the shared click listener can get back from the view to its entity and topic.
     */
    public class PackageItemHolder extends RecyclerView.ViewHolder {

        private SubCategoryEntity entity;
        private ImageView cover;
        private TextView nameView;
        private TextView countView;
        private TextView newTag;
        private TextView downloadedTip;
        private long topicId;

        public PackageItemHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.material_package_frame);
            nameView = (TextView) itemView.findViewById(R.id.material_package_name);
            countView = (TextView) itemView.findViewById(R.id.category_count);
            newTag = (TextView) itemView.findViewById(R.id.material_package_new);
            downloadedTip = (TextView) itemView.findViewById(R.id.downloaded_tip);

            itemView.setTag(this);
            itemView.setOnClickListener(packageClickListener);
        }
    }

    /**
     * Holder of a normal-mode tile. The bound entity is kept for clicks, and the holder is stored
     * as the view tag.
     */
    public class SubModuleHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private View contentView;
        private View newTag;
        private TextView titleView;
        private TextView countView;

        private SubModuleEntity entity;

        public SubModuleHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.rg_material_center_item_sub_module_content);
            icon = (ImageView) itemView.findViewById(R.id.item_icon);
            newTag = itemView.findViewById(R.id.btn_material_manage_sub_module_item_new);
            // Starts hidden when badges are off, since binding then never touches the badge.
            if (!MaterialManageAdapter.this.showNewBadge) {
                newTag.setVisibility(View.INVISIBLE);
            }
            titleView = (TextView) itemView.findViewById(R.id.tv_item_title);
            countView = (TextView) itemView.findViewById(R.id.tv_material_manage_sub_module_item_count);

            itemView.setTag(this);
            itemView.setOnClickListener(subModuleClickListener);
        }
    }

    /**
     * Must be set before setData, which reads it to inject the sticker count.
     */
    public void setStickerCount(int stickerCount) {
        this.stickerCount = stickerCount;
    }

    /**
     * Callbacks the host supplies. The adapter does no image loading or navigation of its own
     * beyond the sticker shortcut.
     */
    public interface OnItemActionListener {
        void onSubCategoryClick(SubCategoryEntity subCategoryEntity);

        /**
         * Called with null for visible strip positions that have no bound item.
         */
        void onExposure(MaterialCategoryFragment.IdPair idPair);

        void onSubModuleClick(SubModuleEntity subModuleEntity);

        /**
         * defRes is a drawable to fall back on, or -1 when there is none.
         */
        void loadImage(String imageUrl, ImageView imageView, boolean forceActive, int defRes);
    }
}
