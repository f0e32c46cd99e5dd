/*
 * Static helpers for presenter code, each logging through Logger2 when it is enabled: dp to
 * pixels, a view's unconstrained height, and a null-safe toString.
 */
package presenter;

import android.view.View;

import com.renvozo.business.ads.core.GlobalAdConfig;

import com.renvozo.util.ActivityUtils;
import logging.Logger2;

public final class PresenterUtils {
    private static final boolean debug = Logger2.enabled;
    /**
     * Gets the context from GlobalAdConfig.getApplication(). With debug on, the conversion runs twice: once for the log
     * and once for the result.
     */
    public static final int dp2px2(float dp) {
        if (debug) Logger2.log("PresenterUtils", "[PresenterUtils] dp2px(): dp = " + ActivityUtils.dp2px(GlobalAdConfig.getApplication(), dp));
        return ActivityUtils.dp2px(GlobalAdConfig.getApplication(), dp);
    }

    /**
     * Returns 0 for null. Otherwise it measures both dimensions as UNSPECIFIED, so the height is
     * what the content wants with no parent limit, and this replaces the view's stored measured
     * size.
     */
    public static final int getMeasureHeight2(View view) {
        if (debug) Logger2.log("PresenterUtils", "getMeasureHeight() called with view = [" + view + "]");
        if (view == null) return 0;
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // 获得测量后的高度
        if (debug) Logger2.log("PresenterUtils", "[PresenterUtils] getMeasureHeight(): " + view.getMeasuredHeight());
        return view.getMeasuredHeight();
    }

    public static final String getString5(Object obj) {
        if (debug) Logger2.log("PresenterUtils", "[PresenterUtils] getString(): " + obj);
        // Null gives an empty string and anything else gives its toString, so 42 gives "42".
        return obj == null ? "" : obj.toString();
    }
}
