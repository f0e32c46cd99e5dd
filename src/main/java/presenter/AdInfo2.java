/*
 * Data one ad exposes for display: its parent DspRender, title, description, image URL or Bitmap,
 * width, height, displayed flag and type.
 */
package presenter;

import android.graphics.Bitmap;

import com.renvozo.business.ads.core.dsp.DspRender;

public interface AdInfo2 {
    DspRender getParentAd();
    String getTitle();
    String getDescription();
    String getImageUrl();
    Bitmap getBitmap();
    int getWidth();
    int getHeight();
    boolean isDisplayed();
    int getType();
}
