package base;

import android.graphics.Bitmap;

import com.renvozo.business.ads.core.dsp.DspRender;

import presenter.AdInfo2;

/**
 * What a presenter shows of one ad (texts, image urls, the LRU cache its materials are in), read
 * on demand; the ad's DspRender holds the layout it is shown in. Formats override what they have.
 */
public abstract class BaseDspData implements AdInfo2 {
    protected DspRender dspRender;

    public DspRender getDspRender() {
        return dspRender;
    }

    @Override
    public DspRender getParentAd() {
        return dspRender;
    }

    public String getDspName() {
        return dspRender == null ? null : dspRender.getDspName();
    }

    /** The ad network the ad came from. */
    public String getPlatform() {
        return getDspName();
    }

    public String getAdPositionId() {
        return dspRender == null ? null : dspRender.getAdPositionId();
    }

    public String getConfigId() {
        return getAdPositionId();
    }

    /** The LRU cache the ad's images are looked up in. */
    public String getLruType() {
        return dspRender == null ? null : dspRender.getLruType();
    }

    @Override
    public String getTitle() {
        return null;
    }

    public String getSubTitle() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    public String getButtonText() {
        return null;
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    /** An ad with no icon of its own shows its image as the icon. */
    public String getIconUrl() {
        return getImageUrl();
    }

    public String getLogoUrl() {
        return null;
    }

    public int getIconWidth() {
        return 0;
    }

    public int getIconHeight() {
        return 0;
    }

    public Bitmap getAdBitmap() {
        return null;
    }

    @Override
    public Bitmap getBitmap() {
        return getAdBitmap();
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public boolean isDisplayed() {
        return false;
    }

    @Override
    public int getType() {
        return 0;
    }

    /** Percent of the layout's height the ad may take. */
    public int getMaxPercent() {
        return 100;
    }

    public boolean isValid() {
        return dspRender != null;
    }

    public boolean isEnabled() {
        return isValid();
    }

    public boolean isSupported() {
        return true;
    }

    public boolean isVideoAd() {
        return false;
    }
}
