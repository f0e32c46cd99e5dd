/*
 * Selectable list adapter over sub-category entities. Static helpers pick sub-categories by id and
 * find the index of one, and instance methods sort or replace entries in place. Every instance
 * method works on the list returned by the base class's getItems, and replaceByCategoryId does so
 * under the base class's lock.
 */
package com.renvozo.meitupic.meltenor.selector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;

public abstract class SubCategoryAdapter<VH extends SelectableViewHolder> extends SelectableAdapter<VH, SubCategoryEntity> {

    public SubCategoryAdapter(final List<SubCategoryEntity> items, final int selectableCount) {
        super(items, selectableCount);
    }

    /**
     * The result follows the order of the id array, not of origin, and a repeated id adds the
     * matching entity again. A null or empty origin or null ids give null rather than an empty
     * list, while an empty id array gives an empty list.
     */
    @Nullable
    public static List<SubCategoryEntity> filterByIds(@Nullable final List<SubCategoryEntity> origin, @Nullable final long[] subCategoryIds) {
        if (origin == null || origin.isEmpty() || subCategoryIds == null) {
            return null;
        }
        final List<SubCategoryEntity> sources = new ArrayList<>();
        for( final long categoryId : subCategoryIds ){
            for (final SubCategoryEntity subCategory : origin) {
                if( subCategory.getSubCategoryId() == categoryId ){
                    sources.add(subCategory);
                }
            }
        }
        return sources;
    }

    /**
     * Sorts higher online sort first: for o1 = 5 and o2 = 2, 2 - 5 = -3, so the entity with 5
     * comes first.
     */
    private static int compareByOnlineSort(@NonNull final SubCategoryEntity o1, @NonNull final SubCategoryEntity o2) {
        return o2.getOnlineSort() - o1.getOnlineSort();
    }

    /**
     * Scans from the end for the last matching id, then returns list.indexOf of that entity, which
     * is the first position equal to it. A missing id or an empty or null list gives -38 when
     * result is true and -37 otherwise.
     */
    public static int indexOfSubCategory(final List<SubCategoryEntity> list, final long subCategoryId, final boolean result) {
        if (list == null || list.isEmpty()) {
            return result ? -38 : -37;
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            final SubCategoryEntity item = list.get(i);
            if (item != null && item.getSubCategoryId() == subCategoryId) {
                return list.indexOf(item);
            }
        }
        return result ? -38 : -37;
    }

    public List<SubCategoryEntity> getSubCategories() {
        return getItems();
    }

    /**
     * Sorts the list returned by getItems in place.
     */
    public void sortByOnlineSort() {
        final List<SubCategoryEntity> list = getSubCategories();
        Collections.sort(list, SubCategoryAdapter::compareByOnlineSort);
    }

    /**
     * Removes every entry whose category id matches, then appends the replacements at the end, so
     * they come after the remaining entries rather than taking the removed entries' places.
     */
    public void replaceByCategoryId(final long categoryId, @NonNull final List<SubCategoryEntity> subCategories) {
        synchronized (getLock()) {
            final Iterator<SubCategoryEntity> iterator = getItems().iterator();
            SubCategoryEntity subCategory;
            while (iterator.hasNext()) {
                subCategory = iterator.next();
                if (subCategory.getCategoryId() == categoryId) {
                    iterator.remove();
                }
            }
            addAll(subCategories);
        }
    }
}
