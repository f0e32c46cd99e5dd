/*
 * Collects the entity classes that back the database tables into a list in one fixed order, 25 in
 * all when every class resolves. Some classes are referenced directly, while the rest are looked
 * up by fully qualified name through Class.forName, so those are resolved only when this method
 * runs.
 */
package com.renvozo.meitupic.meltenor.core.db;

import androidx.annotation.Keep;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.BannerEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.RecommendEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SpecialTopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.UserEntity;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryAdvancedCameraFilter;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryCameraGaltaRen;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Final and with only a static method, and nothing here keeps state between calls.
 */
@Keep
public final class TableControlUtil {

    /**
     * 按固定顺序返回所有数据表对应的实体类。
     */
    public static List<Class> getTableClass() {
        // A new list is built on every call, so callers can change it without affecting later
        // calls.
        List<Class> tableClass = new ArrayList<>();

        try {
            // The order of the adds below is the order of the returned list, and the trailing
            // numbers count that position.
            tableClass.add(RecommendEntity.class);//1推荐主Module
            tableClass.add(SubModuleEntity.class);//2自定义分类分组
            tableClass.add(BannerEntity.class);//3推荐Module轮播数据
            // A name that cannot be loaded throws ClassNotFoundException here at run time instead
            // of failing at compile time.
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.baseentities.tables.DownloadEntity"));//4下载缓存记录
            tableClass.add(UserEntity.class);//5用户中心
            tableClass.add(SubCategoryEntity.class);//6四级分类
            tableClass.add(SpecialTopicEntity.class);//7推荐专题页物料
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity"));//8素材数据表
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialStatusEntity"));//9素材状态表
            tableClass.add(CategoryEntity.class);//10三级分类
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity"));//11字体素材
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.entities.FaceEntity"));// 12 美容素材
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.entities.MagicPhotoEntity"));// 13 玩图素材
            tableClass.add(SubCategoryCameraGaltaRen.class);// 14 一级分类
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.entities.CameraMusic"));//15相机音乐表
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.entities.CameraJalroTroMaterialEntity"));//16F4贴纸
            String s = SubCategoryAdvancedCameraFilter.COLUMN_SUB_CATEGORY_ID;
            tableClass.add(SubCategoryAdvancedCameraFilter.class);//17高级滤镜
            int fr = SubCategoryFilter.DEFAULT_BEAUTY_INTENSITY;
            tableClass.add(SubCategoryFilter.class);//18相机滤镜夹
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.entities.MakeupEntity"));//19彩妆
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.entities.CameraFilter"));//20相机滤镜
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.entities.CameraJalroTroMusicEntity"));//21
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.entities.CameraSticker"));//22
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.entities.VideoEditTranslationEntity"));//23
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.entities.VideoSceneEntity"));//24视频场景
            tableClass.add(Class.forName("com.renvozo.meitupic.meltenor.core.entities.PatchedWorldEntity"));//25拼拼世界
        } catch (ClassNotFoundException e) {
            // One catch wraps every add, so the first failing name ends the list early. For
            // example, if FaceEntity cannot be loaded, only the 11 classes added before it are
            // returned.
            e.printStackTrace();
        }
        // Never null, but it may hold fewer than 25 classes after a failed lookup.
        return tableClass;
    }
}
