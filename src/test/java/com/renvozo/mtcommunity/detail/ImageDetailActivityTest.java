/*
 * Two checks on the feed detail page, each opened through the companion starter as the app opens
 * it. The first registers a subscriber on the app's EventDispatcher, flips the wifi state from
 * whatever it was, and sends a connectivity broadcast twice. The first broadcast must post one
 * ToggleState whose clickable flag matches the new wifi state. The second, with nothing changed,
 * must post nothing more. The other test opens a feed made with an extra "12" argument and checks
 * that a "Real shot" tag shows, with the description padded by leading blanks.
 */
package com.renvozo.mtcommunity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import app.util4.ToggleState;
import events.EventDispatcher;

/** The feed detail page tells the app when the network flips, once per change. */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailActivityTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    /**
     * Collects every ToggleState posted while registered. The class and method are public so
     * EventBus can find and call the subscriber method.
     */
    public static class Events {
        final List<ToggleState> seen = new ArrayList<>();

        @Subscribe
        public void onToggle(ToggleState state) {
            seen.add(state);
        }
    }

    /**
     * The companion starts an intent from a throwaway launcher activity, and that captured intent
     * builds the page.
     */
    private ImageDetailActivity openFeed(String feedId) {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ImageDetailActivity.Companion.startDetailActivityByFeedId(launcher, 0, feedId, 0, null, 0, 0L);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
    }

    @Test
    public void networkFlipIsPostedOnceAsToggleState() throws Exception {
        ImageDetailActivity detail = openFeed("deleted-feed");
        Events events = new Events();
        EventDispatcher.getInstance().register(events);
        try {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing wifi network info counts as disconnected. The next line sets the opposite
            // state: for example, wifiBefore false gives CONNECTED with isConnected true.
            boolean wifiBefore = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    wifiBefore ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, !wifiBefore));
            // The broadcast goes out from the page, and idling runs its receiver so the event is
            // posted before the count is checked.
            detail.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, events.seen.size());
            // The event's clickable flag carries the new connection state, here the opposite of
            // wifiBefore.
            assertEquals(!wifiBefore, events.seen.get(0).getClickable());

            // The network info is unchanged, so this repeat broadcast must add no second event.
            detail.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, events.seen.size());
        } finally {
            // Unregistering in finally keeps the subscriber off the shared dispatcher instance
            // even when an assertion fails.
            EventDispatcher.getInstance().unregister(events);
        }
        assertFalse(detail.isFinishing());
    }

    @Test
    public void realShotFeedOpensWithItsTagBesideTheDescription() throws Exception {
        server.user("pier-token", "Pier");
        ImageDetailActivity detail = openFeed(server.feed("pier-token", "Boats at dawn", "12"));
        CommunityServer.idleUntil(() -> CommunityServer.shows(detail, "Boats at dawn"));
        TextView tag = detail.findViewById(R.id.tv_real_shot);
        assertTrue(tag.isShown());
        assertEquals("Real shot", tag.getText().toString());
        // the description starts with blanks as wide as the tag, which stands over them
        TextView description = detail.findViewById(R.id.tv_description);
        // The pattern means one or more spaces, then the description text, then anything after it.
        assertTrue(description.getText().toString().matches(" +Boats at dawn.*"));
    }
}
