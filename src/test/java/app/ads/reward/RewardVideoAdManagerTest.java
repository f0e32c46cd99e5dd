/*
 * Tests RewardVideoAdManager. After setAdData, the first showRewardAd starts
 * MeituRewardVideoActivity, whose page adds the fragment tagged "OpenScreenAdvertiseFragment". A
 * second call with the same id and no new ad data starts nothing and calls onAdError with -1003,
 * so one loaded ad is shown only once.
 */
package app.ads.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.rewardvideoad.rewardvideo.view.MeituRewardVideoActivity;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import listener.AdShowCallback;

/** Without a loaded ad the reward video reports -1003 and opens nothing; a loaded one opens the player page. */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoAdManagerTest {

    @Test
    public void showsTheLoadedAdOnlyOnce() {
        // The ad config is initialised with the application before the manager is used.
        GlobalAdConfig.init(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the callback write the code. It stays 0 while no error has been
        // reported.
        int[] error = {0};
        AdShowCallback callback = new AdShowCallback() {
            @Override
            public void onAdError(int errorCode, String message) {
                error[0] = errorCode;
            }
        };
        // Empty params and an empty AdDataBean are enough for the manager to count an ad as
        // loaded.
        RewardVideoAdManager.getInstance().setAdData(new SyncLoadParams(), new AdDataBean());
        RewardVideoAdManager.getInstance().showRewardAd(host, "reward-1", callback);
        // The host starts the player, so the host's shadow records the intent.
        Intent player = shadowOf(host).getNextStartedActivity();
        assertEquals(MeituRewardVideoActivity.class.getName(), player.getComponent().getClassName());
        AppCompatActivity page = Robolectric.buildActivity(MeituRewardVideoActivity.class, player).setup().get();
        // Runs queued main-thread work so the page's fragment transaction has happened before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("OpenScreenAdvertiseFragment"));

        // Same id again without new ad data: the manager has no loaded ad left.
        RewardVideoAdManager.getInstance().showRewardAd(host, "reward-1", callback);
        assertNull(shadowOf(host).getNextStartedActivity());
        // -1003 is the code for "no loaded ad".
        assertEquals(-1003, error[0]);
    }
}
