/*
 * Pairs a material name with an alpha; checkValue joins them, e.g. "a" and 50 give "a50".
 */
package com.renvozo.meitupic.modularbeautify;

import androidx.annotation.Keep;

/**
 * 统计 bean
 */
@Keep
public class StatisticsBean {
    public StatisticsBean(String material, int alpha) {
        this.material = material;
        this.alpha = alpha;
    }

    public String material;
    public int alpha;

    public String checkValue() {

        return material + alpha;
    }
}
