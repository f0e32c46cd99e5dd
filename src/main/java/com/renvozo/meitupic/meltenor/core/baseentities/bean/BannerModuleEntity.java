/*
 * Models a paged banner module parsed by Gson. The "banners" list and the "next_cursor" paging
 * token come from JSON, on top of the fields inherited from SubModuleEntity. onCopy carries the
 * cursor over after the parent copy. onFillData passes each category's latest id to
 * MaterialDataControl, so the stored new-item counts follow the freshly loaded data.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.bean;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.BannerEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;

import java.util.ArrayList;
import java.util.List;

import app.material.MaterialDataControl;

public class BannerModuleEntity extends SubModuleEntity {

    @SerializedName("banners")
    private List<BannerEntity> banners = new ArrayList<>();
    @SerializedName("next_cursor")
    private String nextCursor;

    public List<BannerEntity> getBanners() {
        return banners;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    /**
     * The parent copy runs first. The cursor is taken only when the source is itself a
     * BannerModuleEntity; any other source gets just the parent copy.
     */
    @Override public void onCopy(Object source) {
        super.onCopy(source);
        if(source instanceof  BannerModuleEntity){
            setNextCursor(((BannerModuleEntity) source).getNextCursor());
        }
    }

    @Override public void onFillData() {
        super.onFillData();
        List<CategoryEntity> categoryEntities = getCategories();
        for(CategoryEntity cEntity: categoryEntities){
            MaterialDataControl.updateCategoryNewCount(cEntity.getCategoryId(), cEntity.getLatestId());
        }
    }
}
