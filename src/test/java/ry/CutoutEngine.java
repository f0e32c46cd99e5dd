package ry;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the cutout engine's natives (the filter engine's cutout bounds and the mask
 * processor's mask smoothing; their native libraries are not packaged), named in
 * robolectric.properties: the engine cuts nothing out. The bounds of what a mask keeps are the whole
 * picture it was given, and a mask comes back as it was given, unfeathered. The engines' other
 * native calls answer 0/null, as their instrumented packages' do.
 */
public final class CutoutEngine {
    private CutoutEngine() {
    }

    @Implements(className = "com.renvozo.core.processor.FilterProcessor", isInAndroidSdk = false)
    public static class ShadowFilterProcessor {
        @Implementation
        protected static int[] nativeRenderBitmapCutout(Bitmap bitmap) {
            return new int[]{0, 0, bitmap.getWidth(), bitmap.getHeight()};
        }
    }

    @Implements(className = "com.renvozo.core.cutoutengine.processor.MTMaskProcessor", isInAndroidSdk = false)
    public static class ShadowMTMaskProcessor {
        @Implementation
        protected static Bitmap nMaskEmergence(Bitmap bitmap, int featherSize, int smoothSize, int expandSize) {
            return bitmap;
        }
    }
}
