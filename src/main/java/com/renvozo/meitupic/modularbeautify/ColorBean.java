/*
 * Color choice that can carry a ColorMaterial. The material supplies the thumbnail; without one,
 * the bean reports no thumbnail support and a null thumb path.
 */
package com.renvozo.meitupic.modularbeautify;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;

@Keep
public class ColorBean extends AbsColorBean {
    private ColorMaterial material;

    public ColorBean(float[] data) {
        super(data);
    }

    public ColorMaterial getMaterial() {
        return material;
    }

    @Override
    @Nullable
    public String getThumbPath() {
        return material == null ? null : material.getThumbPath();
    }

    @Override
    public boolean isSupportThumb() {
        return material != null;
    }

    /**
     * Setting a material also turns on isSupportThumb.
     */
    public void setMaterial(@NonNull ColorMaterial material) {
        this.material = material;
    }
}
