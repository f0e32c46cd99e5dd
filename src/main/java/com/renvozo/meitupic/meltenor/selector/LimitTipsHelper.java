package com.renvozo.meitupic.meltenor.selector;

import android.app.Activity;
import android.widget.Toast;

import com.renvozo.framework.R;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;

/**
 * Tells the user that a picked material, or a picked sub category, is free for a limited time:
 * on the panel's tip bar when it has one, else as a toast.
 */
public class LimitTipsHelper {

    private final SelectorPanelAnimator panel;

    public LimitTipsHelper(SelectorPanelAnimator panel) {
        this.panel = panel;
    }

    public void showMaterialTip(Activity activity, MaterialEntity material) {
        if (material != null && material.getMaterialType() == MaterialEntity.TYPE_TIME_LIMIT) {
            show(activity);
        }
    }

    public void showSubCategoryTip(Activity activity, SubCategoryEntity subCategory) {
        if (subCategory != null && subCategory.getCategoryType() == SubCategoryEntity.TYPE_TIME_LIMIT) {
            show(activity);
        }
    }

    private void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String text = activity.getString(R.string.material_core_time_limit_tip);
        if (panel.callback != null) {
            panel.callback.showText(text);
        } else {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }
}
