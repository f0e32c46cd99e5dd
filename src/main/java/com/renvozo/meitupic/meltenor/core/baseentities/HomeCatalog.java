/*
 * Extends the module catalog with three extra lists of banner, recommend and special-topic
 * entities. Each list is created empty with the object and has no setter, so callers fill or clear
 * it through the list its getter returns.
 */
package com.renvozo.meitupic.meltenor.core.baseentities;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.BannerEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.RecommendEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SpecialTopicEntity;

import java.util.ArrayList;
import java.util.List;

public class HomeCatalog extends ModuleCatalog {

    private List<BannerEntity> banners = new ArrayList<BannerEntity>();
    private List<RecommendEntity> recommends = new ArrayList<RecommendEntity>();
    private List<SpecialTopicEntity> specialTopics = new ArrayList<SpecialTopicEntity>();

    public List<BannerEntity> getBanners() {
        return banners;
    }

    public List<RecommendEntity> getRecommends() {
        return recommends;
    }

    public List<SpecialTopicEntity> getSpecialTopics() {
        return specialTopics;
    }
}
