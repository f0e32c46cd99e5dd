/*
 * Passes a DfpInfoBean, whose ad view is a TextView, to DfpPresenterHelper.displayBanner2 together
 * with a DspRender named "dfp" and a DfpBannerControlStrategy. The render wraps an MtbBaseLayout
 * set as the activity's content. The assertions then check three things: the layout holds one
 * frame, the TextView sits in that frame's main ad container, and the layout is visible.
 */
package app.dfp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.business.ads.dfp.data.bean.DfpInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dfp.banner.DfpBannerControlStrategy;

/**
 * A loaded DFP banner goes through the registry's DFP banner presenter into the ad layout: the
 * layout shows the banner's frame with the ad's own view in it.
 */
@RunWith(RobolectricTestRunner.class)
public class DfpPresenterHelperTest {

    @Test
    public void loadedBannerIsShownInTheAdLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MtbBaseLayout adLayout = new MtbBaseLayout(activity);
        // The layout is attached as the activity's content, so it lives in a real view hierarchy
        // when the banner is added.
        activity.setContentView(adLayout);
        DspRender render = new DspRender.DspRenderBuilder().setAdView(adLayout).setDspName("dfp").build();
        DfpInfoBean bean = new DfpInfoBean();
        TextView adView = new TextView(activity);
        // Any View can serve as the ad view; a TextView is enough to check where it ends up.
        bean.mDfpViewAd = adView;

        DfpPresenterHelper.displayBanner2(bean, render, new DfpBannerControlStrategy());

        // Exactly one child means the banner frame was added once and nothing else went in beside
        // it.
        assertEquals(1, adLayout.getChildCount());
        ViewGroup container = adLayout.getChildAt(0).findViewById(R.id.mtb_main_ad_container);
        // assertSame checks identity, so the ad view must be placed directly in the container, not
        // copied or wrapped.
        assertSame(container, adView.getParent());
        assertEquals(View.VISIBLE, adLayout.getVisibility());
    }
}
