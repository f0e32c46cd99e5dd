package display;

import android.view.View;
import android.view.ViewGroup;

import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

/** Puts a built ad view into its layout in place of what the layout showed before. */
public final class AdViewDisplayer {
    private AdViewDisplayer() {
    }

    public static void display(MtbBaseLayout layout, View adView, DspRender render) {
        if (layout == null || adView == null) {
            return;
        }
        if (adView.getParent() instanceof ViewGroup && adView.getParent() != layout) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        layout.removeAllViews();
        layout.addView(adView);
        layout.setVisibility(View.VISIBLE);
    }
}
