/*
 * Holds one named subcategory of music and its item list, filled from the music list JSON by Gson
 * and also built by hand for the recommended group.
 */
package com.renvozo.music;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class SubCategoryMusic {
    private List<MusicItemEntity> items;
    private String name;
    private long sub_category_id;

    public List<MusicItemEntity> getMusicItemEntities() {
        return items;
    }

    public String getName() {
        return name;
    }

    public long getSub_category_id() {
        return sub_category_id;
    }

    public void setItems(List<MusicItemEntity> items) {
        this.items = items;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSub_category_id(long sub_category_id) {
        this.sub_category_id = sub_category_id;
    }

}
