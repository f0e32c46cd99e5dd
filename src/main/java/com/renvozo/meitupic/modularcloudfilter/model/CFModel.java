/*
 * Holds one material record that Gson fills from snake_case JSON keys (category_id, subcat_id,
 * material_id, zip, effect_id, effect_group, strategy) into camelCase fields, exposed through
 * plain getters and setters. copy duplicates every field into a new instance, and getJointId joins
 * the three numeric ids into one string key. Because the class is Serializable, instances can go
 * through Java serialization, for example as Intent extras.
 */
package com.renvozo.meitupic.modularcloudfilter.model;

import com.google.gson.annotations.SerializedName;
import com.renvozo.webview.utils.UnProguard;

import java.io.Serializable;

public class CFModel implements UnProguard, Serializable {

    /**
     * 大分类id
     */
    @SerializedName("category_id")
    private int categoryId;

    /**
     * 小分类id
     */
    @SerializedName("subcat_id")
    private int subCategoryId;

    /**
     * 素材id
     */
    @SerializedName("material_id")
    private int id;

    @SerializedName("zip")
    private String zipUrl;

    @SerializedName("effect_id")
    private String effectId;

    @SerializedName("effect_group")
    private String groupId;

    @SerializedName("strategy")
    private int strategy;

    /**
     * Copies all seven fields through the setters. The String fields end up shared with the
     * original, which does no harm because Strings are immutable, so a later setter call on either
     * object leaves the other unchanged.
     */
    public CFModel copy(){
        CFModel model = new CFModel();
        model.setCategoryId(categoryId);
        model.setId(id);
        model.setSubCategoryId(subCategoryId);
        model.setZipUrl(zipUrl);
        model.setEffectId(effectId);
        model.setGroupId(groupId);
        model.setStrategy(strategy);
        return model;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getEffectId() {
        return effectId;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getId() {
        return id;
    }

    /**
     * Example: categoryId 5, subCategoryId 12 and id 300 give "5_12_300"; an instance with no ids
     * set gives "0_0_0".
     */
    public String getJointId() {
        return categoryId + "_" + subCategoryId + "_" + id;
    }

    public int getStrategy() {
        return strategy;
    }

    public int getSubCategoryId() {
        return subCategoryId;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setEffectId(String effectId) {
        this.effectId = effectId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStrategy(int strategy) {
        this.strategy = strategy;
    }

    public void setSubCategoryId(int subCategoryId) {
        this.subCategoryId = subCategoryId;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    /**
     * A null string field prints as null inside the quotes, for example zipUrl='null'.
     */
    @Override
    public String toString() {
        return "CFModel{" +
                "categoryId=" + categoryId +
                ", subCategoryId=" + subCategoryId +
                ", id=" + id +
                ", zipUrl='" + zipUrl + '\'' +
                ", effectId='" + effectId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", strategy=" + strategy +
                '}';
    }

}
