/*
 * Fills a sticker sub-category after loading: it fixes the category and owner, runs the parent
 * fill, then refreshes download status.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.bean;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.SortedMaterialSubCategory;

import java.util.ArrayList;
import java.util.List;

import app.material.MaterialDataControl;

public class StickerEntity2 extends SortedMaterialSubCategory {

    @Override
    public void onFillData() {

        // The sticker category id is set before super.onFillData so the parent fill already sees
        // it. The user id is copied only when a user entity is attached.
        setCategoryId(Category.STICKER.getCategoryId());
        if(getUserEntity() != null) {
            setUserID(getUserEntity().getId());
        }

        super.onFillData();

        //更新当前是否有下载中的素材
        List<SubCategoryEntity> subCategoryEntities = new ArrayList<>();
        subCategoryEntities.add(this);
        MaterialDataControl.loadSubCategoryDownloadStatus(subCategoryEntities);
    }
}
