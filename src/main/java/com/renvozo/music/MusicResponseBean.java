/*
 * Holds a parsed music response and exposes the subcategories of its first category.
 */
package com.renvozo.music;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class MusicResponseBean {

    private ItemBean items;

    public List<SubCategoryMusic> getSubcategoryMusic() {
        // Requires non-null items and at least one category; otherwise this throws.
        return items.categories.get(0).sub_categories;
    }

    @Keep
    private class ItemBean {
        int id;
        String name;
        List<MusicCategory> categories;
    }

    @Keep
    private class MusicCategory {
        private int category_id;
        List<SubCategoryMusic> sub_categories;
    }
}
