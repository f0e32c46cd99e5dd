/*
 * Keeps the last filter the user applied as a preference-backed option addressed by category,
 * subcategory, material id and inner index, each under its own key. Until a value is stored, the
 * default points at the filter category with fixed subcategory and material ids and inner index 0,
 * and the supposed-values list holds that same single address. ActivityFilter sets it after
 * applying any sticker other than the original.
 */
package com.renvozo.meitupic.modularembellish.filter;

import app.material.AddressableMaterial;
import app.material.observer.PrefOption;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;

import java.util.Collections;
import java.util.List;

public class LastFilterSetting {
    public static final PrefOption<AddressableMaterial> lastFilterSetting;

    static {
        Category CATEGORY_DEFAULT = Category.FILTER;
        long SUBCATEGORY_DEFAULT = 1010201L;
        long MATERIAL_DEFAULT = 1010201117L;

        // One preference key for each of the four parts of an AddressableMaterial.
        AddressableMaterial.AddressableMaterialPrefs prefs = new AddressableMaterial.AddressableMaterialPrefs(
                "velnedor_last_filter_categoryId",
                "velnedor_last_filter_subcategoryId",
                "velnedor_last_filter_materialId",
                "velnedor_last_filter_innerIndex");
        AddressableMaterial defaultValue = new AddressableMaterial(
                CATEGORY_DEFAULT.getCategoryId(),
                SUBCATEGORY_DEFAULT, MATERIAL_DEFAULT, 0);
        List<AddressableMaterial> supposedValues = Collections.singletonList(new AddressableMaterial(
                CATEGORY_DEFAULT.getCategoryId(),
                SUBCATEGORY_DEFAULT,
                MATERIAL_DEFAULT, 0));
        // Stored in "ModularFilterPrefs" under "velnedor_last_filter". The default inner index is
        // 0.
        lastFilterSetting = new PrefOption<>(
                "ModularFilterPrefs",
                "velnedor_last_filter",
                defaultValue,
                supposedValues,
                prefs,
                true);
    }
}
