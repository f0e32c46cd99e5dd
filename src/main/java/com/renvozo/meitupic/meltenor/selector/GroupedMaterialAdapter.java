/*
 * Flattens a set of sub-categories, each holding a list of materials, into one item list for a
 * selectable adapter, and maps each sub-category id to the span of adapter positions it occupies.
 * subCategoryKeys fixes the order of sub-categories, subCategories holds their entities, and
 * facades holds the optional collapsed form in which a whole sub-category shows as one item.
 * rebuild refills the item list from that state, and updateRanges then recomputes positionRanges.
 * refresh runs the two in that order. Position lookups and inserts and removes depend on
 * positionRanges being current, and insertMaterial and removeMaterial recompute it after they
 * change the list.
 */
package com.renvozo.meitupic.meltenor.selector;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;
import android.util.Range;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.util.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class GroupedMaterialAdapter<VH extends SelectableViewHolder> extends SelectableAdapter<VH, MaterialEntity> {
    /**
     * Display order of sub-categories. It is walked by both rebuild and updateRanges, so both
     * produce the same layout.
     */
    protected List<SubCategoryKey> subCategoryKeys = new ArrayList<>();
    /**
     * Inclusive adapter position range per sub-category id. Sub-categories that contribute no
     * items have no entry.
     */
    protected LongSparseArray<Range<Integer>> positionRanges = new LongSparseArray<>();
    /**
     * Adapter start positions of the sub-categories currently shown collapsed, filled by
     * updateRanges.
     */
    protected List<Integer> enabledStarts = new ArrayList<>();
    protected volatile LongSparseArray<MaterialCollectionFacade> facades = new LongSparseArray<>();
    protected LongSparseArray<SubCategoryEntity> subCategories = new LongSparseArray<>();
    protected int materialStart = 0;
    @Nullable
    private FacadeFilter filter;
    private boolean pending = false;

    public GroupedMaterialAdapter(SubCategoryEntity startSubCategory, int previewSize) {
        super(null, previewSize);
        // The single sub-category's materials become the item list directly, without going through
        // rebuild.
        resetWith(startSubCategory);
        materialStart = findFirstItemPosition(startSubCategory);
    }

    public GroupedMaterialAdapter(List<SubCategoryEntity> subCategoryList, int previewSize) {
        super(null, previewSize);
        for (SubCategoryEntity subCate : subCategoryList) {
            putSubCategory(subCate);
        }
        rebuild();
        if (subCategoryList.size() > 0) {
            materialStart = findFirstItemPosition(subCategoryList.get(0));
        }
    }

    /**
     * Searches by material id and returns the index of the first match. With no match, or with a
     * null or empty list, it returns -38 when isSelected is true and -37 when it is false.
     */
    public static int indexOfMaterial(List<MaterialEntity> items, long materialId, boolean isSelected) {
        if (ListUtils.isNotEmpty(items)) {
            for (MaterialEntity item : items) {
                if (item != null && item.getMaterialId() == materialId) {
                    return items.indexOf(item);
                }
            }
        }
        return isSelected ? -38 : -37;
    }

    private static int compareBySortDesc(SubCategoryKey lhs, SubCategoryKey rhs) {
        // Subtracting left from right sorts by descending onlineSort. For sorts 2 and 5,
        // compare(2, 5) gives 3, which puts 5 ahead of 2.
        return rhs.onlineSort - lhs.onlineSort;
    } //降序排序

    @Override
    public int getItemViewType(int position) {
        // Every position reports type 3, which findFirstItemPosition's loop accepts. With this
        // version that loop stops at position 0.
        return 3;
    }

    /**
     * Keys compare by id only, so an entity that is already present has its old key removed
     * whatever its sort value was. It is then re-appended at the end, which means replacing an
     * entity moves it last until sortKeys runs.
     */
    private synchronized void putSubCategory(@NonNull SubCategoryEntity subCate) {
        long subCateId = subCate.getSubCategoryId();
        SubCategoryKey key = new SubCategoryKey(subCateId, subCate.getOnlineSort());
        if (subCategories.get(subCateId) == null) {
            // 旧数据不存在
            subCategories.put(subCateId, subCate);
            subCategoryKeys.add(key);
        } else {
            // 覆盖旧数据，Keys需要调整顺序
            subCategories.delete(subCateId);
            subCategories.put(subCateId, subCate);
            subCategoryKeys.remove(key);
            subCategoryKeys.add(key);
        }
    }

    /**
     * When needUpdate is false, the new entity only appears after a later rebuild.
     */
    public synchronized void addSubCategory(@NonNull SubCategoryEntity subCategoryEntity, boolean needUpdate) {
        putSubCategory(subCategoryEntity);
        if (needUpdate) {
            rebuild();
        }
    }

    /**
     * Scans forward from 0 and returns the first position whose view type is 3, 9, 8 or 7.
     */
    protected int findFirstItemPosition(SubCategoryEntity cate) {
        int startPosition = 0;
        while (getItemViewType(startPosition) != 3 &&
                getItemViewType(startPosition) != 9 &&
                getItemViewType(startPosition) != 8 &&
                getItemViewType(startPosition) != 7) {
            startPosition++;
        }
        return startPosition;
    }

    /**
     * Clears entities, keys and items. Facades and positionRanges are left as they were.
     */
    public void clearAll() {
        subCategories.clear();
        subCategoryKeys.clear();
        synchronized (getLock()) {
            super.getItems().clear();
        }
    }

    public synchronized void removeByCategoryId(long cateId) {
        // Matches are first collected and then deleted, so deleting does not shift indexes while
        // the loop walks subCategories by index. The new keys remove the stored ones because keys
        // compare by id.
        List<SubCategoryKey> removes = new ArrayList<>();
        for (int i = 0; i < subCategories.size(); i++) {
            SubCategoryEntity sub = subCategories.valueAt(i);
            if (sub != null && sub.getCategoryId() == cateId) {
                removes.add(new SubCategoryKey(sub.getSubCategoryId(), sub.getOnlineSort()));
            }
        }
        for (SubCategoryKey key : removes) {
            subCategories.delete(key.subCategoryId);
            facades.delete(key.subCategoryId);
            subCategoryKeys.remove(key);
        }
        rebuild();
    }

    /**
     * return position in RecyclerView, or -38 if it cannot be located
     */
    public int getMaterialPosition(long categoryId, long subCateId, int position) {
        SubCategoryEntity cate = getSubCategory(subCateId);
        MaterialCollectionFacade facade = facades.get(subCateId);
        if (facade != null && facade.isEnabled()) {
            // 未展开，无法定位到素材
            return -38;
        }
        if (cate == null || cate.getMaterials() == null || position < 0 || position >= cate.getMaterials().size()) {
            return -38;
        } else {
            Range<Integer> range = getRange(cate);
            if (range != null) {
                return range.getLower() + position;
            } else {
                return -38;
            }
        }
    }

    public SubCategoryEntity getFirstSubCategory() {
        // Returns the entity of the first key in display order. An empty key list makes
        // ArrayList.get throw.
        return subCategories.get(subCategoryKeys.get(0).subCategoryId);
    }

    /**
     * Returns -37 for a collapsed sub-category. When no range is known, position is returned
     * unchanged.
     */
    public int toAdapterPosition(@NonNull SubCategoryEntity cateEntity, int position) {
        MaterialCollectionFacade facade = facades.get(cateEntity.getSubCategoryId());
        // 未展开，无法定位到素材
        if (facade != null && facade.isEnabled()) {
            return -37;
        } else {
            Range<Integer> range = getRange(cateEntity);
            return range != null ? range.getLower() + position : position;
        }
    }

    @Nullable
    public Range<Integer> getRange(@NonNull SubCategoryEntity subCate) {
        if (subCate == null) {
            return null;
        }
        return positionRanges.get(subCate.getSubCategoryId());
    }

    public final int getMaterialStart() {
        return materialStart;
    }

    public List<MaterialEntity> getAllMaterials() {
        return super.getItems();
    }

    @Nullable
    public SubCategoryEntity getSubCategory(long subCateId) {
        if (subCateId < 0) {
            return null;
        }
        return subCategories.get(subCateId);
    }

    @Nullable
    public SubCategoryEntity getSubCategoryOf(@Nullable MaterialEntity material) {
        if (material == null) {
            return null;
        }
        return subCategories.get(material.getSubCategoryId());
    }

    // return adapter position
    public int insertMaterial(int position, @NonNull MaterialEntity material) {
        SubCategoryEntity cate = getSubCategoryOf(material);
        if (cate != null) {
            Range<Integer> range = getRange(cate);
            if (range != null) {
                position += range.getLower();
            }
        }
        if (getItems() != null) {
            synchronized (getLock()) {
                getItems().add(position, material);
            }
            updateRanges();
        }
        return position;
    }

    public boolean isShowingMaterials(@NonNull SubCategoryEntity subCateEntity) {
        MaterialCollectionFacade facade = facades.get(subCateEntity.getSubCategoryId());
        return facade == null || !facade.isEnabled();
    }

    // returns true when the first enabled facade that took the change has status 2
    @MainThread
    public boolean onMaterialChanged(@NonNull MaterialEntity material) {
        // onMaterialItemChanged is evaluated before isEnabled, so every facade receives the
        // change, including disabled ones, until an enabled one accepts it.
        for (int i = 0; i < facades.size(); i++) {
            MaterialCollectionFacade facade = facades.valueAt(i);
            if (facade != null && facade.onMaterialItemChanged(material) && facade.isEnabled()) {
                // A collapsed sub-category fills a single row at the lower end of its range, so
                // that row is the one refreshed.
                Range<Integer> range = getRange(facade.getSubCategoryEntity());
                int position = range != null ? range.getLower() : -37;
                if (isValidPosition(position)) {
                    notifyItemChanged(position);
                }
                return facade.getDownloadStatus() == 2;
            }
        }
        return false;
    }

    // return adapter position
    public int removeMaterial(int position, @NonNull MaterialEntity material) {
        SubCategoryEntity cate = getSubCategoryOf(material);
        if (cate != null) {
            Range<Integer> range = getRange(cate);
            if (range != null) {
                position += range.getLower();
            }
        }
        if (getItems() != null && isValidPosition(position)) {
            synchronized (getLock()) {
                getItems().remove(position);
            }
            updateRanges();
        }
        return position;
    }

    /**
     * Only refills items. Call updateRanges afterwards, as refresh does, so the position lookups
     * match the new layout.
     */
    public void rebuild() {
        if (super.getItems() != null) {
            synchronized (getLock()) {
                super.getItems().clear();
            }
        }
        for (SubCategoryKey key : subCategoryKeys) {
            long subCateId = key.subCategoryId;
            SubCategoryEntity cate = subCategories.get(subCateId);
            if (cate != null) {
                if (filter != null) {
                    MaterialCollectionFacade existFacade = facades.get(subCateId);
                    // A facade that was explicitly disabled keeps its sub-category expanded, and
                    // the filter is not asked again. Otherwise the filter decides. An existing
                    // enabled facade is reused, and when none exists a new one is created.
                    boolean collapse = !(existFacade != null && !existFacade.isEnabled()) && filter.accept(cate, existFacade);
                    if (collapse) {
                        // the sub category is shown as a single facade item
                        MaterialCollectionFacade facade = existFacade != null ? existFacade : new MaterialCollectionFacade(cate);
                        facades.put(subCateId, facade);
                        super.add2(facade);
                    } else {
                        if (existFacade != null) {
                            // Marks the facade disabled so that updateRanges counts this
                            // sub-category's materials instead of one item.
                            existFacade.setEnabled(false);
                        }
                        super.addAll(cate.getMaterials());
                    }
                } else {
                    super.addAll(cate.getMaterials());
                }
            }
        }
    }

    public void refresh() {
        rebuild();
        updateRanges();
    }

    /**
     * 根据position获取当前SubCategory
     */
    public long getSubCategoryIdAt(int position, long defaultId) {
        Range<Integer> r = positionRanges.get(defaultId);
        if (r != null && r.contains(position)) {
            return defaultId;
        }
        for (int i = 0; i < positionRanges.size(); i++) {
            r = positionRanges.valueAt(i);
            if (r != null && r.contains(position)) {
                return positionRanges.keyAt(i);
            }
        }
        return -1L;
    }

    public void setFilter(@Nullable FacadeFilter filter) {
        this.filter = filter;
    }

    public void resetMaterialStart() {
        this.materialStart = 0;
    }

    /**
     * Replaces the entity and key state with the one sub-category. Facades and positionRanges are
     * kept.
     */
    public void resetWith(@NonNull SubCategoryEntity subCategory) {
        subCategories.clear();
        subCategoryKeys.clear();
        long subCateId = subCategory.getSubCategoryId();
        subCategories.put(subCateId, subCategory);
        subCategoryKeys.add(new SubCategoryKey(subCateId, subCategory.getOnlineSort()));
        super.setItems(subCategory.getMaterials());
    }

    /**
     * Changes only key order. Call refresh afterwards to apply it to the items and ranges.
     */
    public void sortKeys() {
        Collections.sort(subCategoryKeys, (lhs, rhs) -> compareBySortDesc(lhs, rhs));
    }

    public void updateRanges() {
        positionRanges.clear();
        enabledStarts.clear();
        int startPosition = 0;
        // Walks the sub-categories in display order and lays them out back to back. For example: A
        // with 3 materials, B collapsed, C with 0, and D with 2. A gets [0,2]. B gets [3,3], and 3
        // is added to enabledStarts. C gets no entry. D gets [4,5].
        for (SubCategoryKey k : subCategoryKeys) {
            if (k == null) {
                continue;
            }
            long subCateId = k.subCategoryId;
            SubCategoryEntity cate = subCategories.get(subCateId);
            if (cate != null) {
                MaterialCollectionFacade facade = facades.get(subCateId);
                boolean collapsed = facade != null && facade.isEnabled();
                if (collapsed) {
                    enabledStarts.add(startPosition);
                }
                // Counts come from the entity's material list, not from the current item list.
                int count = collapsed ? 1 : cate.getMaterials().size();
                if (count < 1) {
                    continue;
                }
                int endPosition = startPosition + count;
                Range<Integer> range = new Range<>(startPosition, endPosition - 1);
                positionRanges.put(subCateId, range);
                startPosition = endPosition;
            }
        }
    }

    @Override
    public int getSize() {
        return super.getSize();
    }

    /**
     * Identity is the sub-category id alone. onlineSort only drives sorting, so list remove and
     * contains match any key with the same id.
     */
    public static class SubCategoryKey {
        @NonNull
        public final Long subCategoryId;
        @NonNull
        public final Integer onlineSort;

        public SubCategoryKey(@NonNull Long subCategoryId, @NonNull Integer onlineSort) {
            this.subCategoryId = subCategoryId;
            this.onlineSort = onlineSort;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SubCategoryKey)) {
                return false;
            }
            SubCategoryKey t = (SubCategoryKey) obj;
            return subCategoryId.equals(t.subCategoryId);
        }

        @Override
        public int hashCode() {
            return subCategoryId.hashCode();
        }
    }

    /**
     * 决定二级类目是否以合集项显示
     */
    public interface FacadeFilter {

        boolean accept(@NonNull SubCategoryEntity cate, @Nullable MaterialCollectionFacade facade);
    }
}
