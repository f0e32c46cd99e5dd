/*
 * Holds a user's detail from JSON, including a category list and two profile links, and fills it
 * as MaterialLoader.FillableData. Each category is filled, and then every material sub-category
 * under it is stamped with this user's id.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.bean;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.UserEntity;

import java.util.List;

import app.material.MaterialLoader;

public class UserDetailEntity extends UserEntity implements MaterialLoader.FillableData {

    @SerializedName("categories")
    private List<CategoryEntity> categories;
    @SerializedName("sina_url")
    private String sinaUrl;
    @SerializedName("taobao_url")
    private String taobaoUrl;

    public List<CategoryEntity> getCategories() {
        return categories;
    }


    public String getSinaUrl() {
        return sinaUrl;
    }

    public String getTaobaoUrl() {
        return taobaoUrl;
    }

    @Override
    public void onFillData() {
        // A null or empty category list leaves everything untouched.
        if (categories != null && !categories.isEmpty()) {
            for (CategoryEntity categoryEntity : categories) {
                // Filling comes first, so getAllCategoryMaterials returns the filled
                // sub-categories before their user ids are set.
                categoryEntity.onFillData();
                List<SubCategoryEntity> subCategoryEntities = categoryEntity.getAllCategoryMaterials();
                for (SubCategoryEntity subEntity : subCategoryEntities) {
                    subEntity.setUserID(getId());
                }
            }
        }
    }
}
