package app.community.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.community.ui.publish.viewmodel.CommunityPublishViewModel;
import com.renvozo.mtcommunity.common.bean.AdsBean;
import com.renvozo.mtcommunity.common.bean.HotBean;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;
import com.renvozo.toolcollection.videoeditor.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import app.ads.download.AdDownloadHelper;

/**
 * After a post the publish goes home with the hot tab's extra: the home shows the community
 * page with the hot feed from the server, a tap on a feed opens its detail, and Back returns to the home.
 */
@RunWith(RobolectricTestRunner.class)
public class HotFragmentTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void goHomeAfterPublishShowsTheHotFeeds() throws Exception {
        // nobody is signed in: the hot list is a read, open to anyone
        server.feed("token-ann", "Lake");
        server.feed("token-ben", "Hill");
        Activity publish = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityPublishViewModel.goHome(publish);
        Intent goHome = shadowOf(publish).getNextStartedActivity();
        ResolveInfo resolved = publish.getPackageManager().resolveActivity(goHome, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, goHome).setup();
        MainActivity main = home.get();
        Fragment moment = main.getSupportFragmentManager().findFragmentByTag("MomentFragment");
        Fragment hot = moment.getChildFragmentManager().findFragmentByTag("HotFragment");
        assertTrue(hot instanceof HotFragment);
        RecyclerView list = hot.requireView().findViewById(R.id.recycler_view);
        CommunityServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        assertTrue(list.getAdapter().getItemCount() >= 2);

        // a tap on a feed opens its detail (the hot items are feeds, item_type 1)
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        Intent detail = null;
        for (int i = 0; i < list.getChildCount() && detail == null; i++) {
            View item = list.getChildAt(i);
            if (item.hasOnClickListeners() && list.getChildAdapterPosition(item) > 0) {
                Thread.sleep(600);
                item.performClick();
                detail = shadowOf(main).getNextStartedActivity();
            }
        }
        assertTrue(detail != null && detail.getComponent().getClassName().contains("Detail"));

        main.onBackPressed();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("MomentFragment"));
        assertFalse(main.isFinishing());
        // the home's subscribers leave the event bus with it
        home.pause().stop().destroy();
    }

    /** The prefetch skips an ad in the hot list whose cover link carries no SDK address. */
    @Test
    public void prefetchSkipsAnAdWithoutAnSdkLink() {
        AdsBean ads = new AdsBean();
        ads.setCover_link(new AdsBean.AdLinkBean().setUrl("https://ad.example/cover"));
        HotBean ad = new HotBean();
        ad.setItem_type(4);
        ad.setAdsBean(ads);
        HotBean feed = new HotBean();
        feed.setItem_type(1);
        AdDownloadHelper.INSTANCE.prefetchImmersiveAds(Arrays.asList(ad, feed));
    }
}
