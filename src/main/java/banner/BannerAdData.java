/*
 * Abstract banner ad data that keeps the given DspRender in the inherited field, always reports
 * itself enabled, and leaves the image URL, icon URL, content and title to subclasses.
 */
package banner;

import com.renvozo.business.ads.core.dsp.DspRender;

import base.BaseDspData;

/**
 * BannerAdData 对围绕该示例功能的所有数据进行描述
 *
 * @see BaseDspData
 */
public abstract class BannerAdData extends BaseDspData {

    public BannerAdData(DspRender dspRender) {
        this.dspRender = dspRender;
    }

    @Override
    public abstract String getImageUrl();


    @Override
    public boolean isEnabled() {
        return true;
    }

    public abstract String getIconUrl();

    public abstract String getContent();

    public abstract String getTitle();

}
