/*
 * Drives one beauty filter on top of MTFilterGLRender. applyBeautyType parses the filter's plist
 * config, installs it, records its filter type and copies the config's skin, white and fuse
 * strengths into fields. Each setter then updates a field and pushes the new value as a float
 * uniform to that filter type, under a shared lock so a field and its uniform change together. The
 * setters address filterType, so applyBeautyType should run first; until it does, filterType holds
 * its default of 0.
 */
package com.renvozo.render;

import androidx.annotation.FloatRange;
import androidx.annotation.WorkerThread;

import com.renvozo.core.MTFilterGLRender;
import com.renvozo.core.MTFilterType;
import com.renvozo.parse.FilterData;
import com.renvozo.parse.FilterDataHelper;

public class MTBeautyRender extends MTFilterGLRender {

    public enum BeautyType {
        Beauty_Meiyan_Anatta
    }

    private Object lock = new Object();

    private float skinAlpha, whiteAlpha, fuseAlpha;
    private FilterData filterData;
    private int filterType;

    @WorkerThread
    public void applyBeautyType(BeautyType type) {
        switch (type) {
            case Beauty_Meiyan_Anatta:
                //美颜Anatta
                filterData = FilterDataHelper.parserFilterData(String.valueOf("1009"), "glfilter/1009/configuration.plist");
                setFilterData(filterData);
                filterType = MTFilterType.Filter_MeiYan_Anatta;
                break;
        }
        // This runs after the switch, so the starting strengths come from the config that was just
        // parsed; they stay the values that getWhiteAlpha reports until a setter replaces them.
        skinAlpha = filterData.getSkinAlpha();
        whiteAlpha = filterData.getWhiteAlpha();
        fuseAlpha = filterData.getFuseAlpha();
    }

    public void setAlphaEnabled(boolean isEnabled) {
        synchronized (lock) {
            // Maps the flag to full strength (1) or zero strength (0), which is stored in the
            // inherited falpha and sent as the alpha uniform.
            float alpha = isEnabled ? 1 : 0;
            falpha = alpha;
            changeUniformValue(filterType, "alpha", alpha, MTFilterType.uvt_FLOAT);
        }
    }

    public float getWhiteAlpha() {
        return whiteAlpha;
    }

    public void setFuseAlpha(@FloatRange(from = -0.5, to = 0.5) float fuseAlpha) {
        synchronized (lock) {
            this.fuseAlpha = fuseAlpha;
            changeUniformValue(filterType, "fuseAlpha", fuseAlpha, MTFilterType.uvt_FLOAT);
        }
    }

    public void setSkinAlpha(@FloatRange(from = 0, to = 1) float skinAlpha) {
        synchronized (lock) {
            this.skinAlpha = skinAlpha;
            changeUniformValue(filterType, "skinAlpha", skinAlpha, MTFilterType.uvt_FLOAT);
            changeUniformValue(filterType, "skinOpacity", skinAlpha, MTFilterType.uvt_FLOAT);
        }
    }

    public void setWhiteAlpha(@FloatRange(from = 0, to = 1) float whiteAlpha) {
        synchronized (lock) {
            this.whiteAlpha = whiteAlpha;
            changeUniformValue(filterType, "whiteAlpha", whiteAlpha, MTFilterType.uvt_FLOAT);
            changeUniformValue(filterType, "whiteOpacity", whiteAlpha, MTFilterType.uvt_FLOAT);
        }
    }

}
