/*
 * Checks that the album preview registers a NetworkChangedReceiver, and that the receiver posts a
 * NetworkChangedEvent on the default EventBus only when the active network changes. The test
 * starts on mobile data and opens the preview on a real JPEG. It then sends connectivity
 * broadcasts while swapping the shadow ConnectivityManager's active network, and counts the events
 * through the Events subscriber.
 */
package com.renvozo.community.album.base.preview.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.renvozo.community.album.base.util.NetworkUtil;
import com.renvozo.community.album.ui.preview.MelveBexMediaPreviewActivity;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.NetworkChangedEvent;

/** The album preview's pager listens for network changes: only a change of the Wi-Fi state posts an event. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangedReceiverTest {

    /**
     * Sets up a signed-in community account named album-owner around the test.
     */
    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    public static class Events {
        final List<NetworkChangedEvent> seen = new ArrayList<>();

        @Subscribe
        public void on(NetworkChangedEvent event) {
            seen.add(event);
        }
    }

    @Test
    public void leavingWifiPostsOneEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // NetworkUtil keeps the first ConnectivityManager it sees: an earlier test's application's
        ReflectionHelpers.setStaticField(NetworkUtil.class, "connectivityManager", null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the emulated default network, restored later as the change to Wi-Fi; the final
        // checks show that it reports Wi-Fi.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        // Switches to a connected mobile network before the preview starts, so the receiver's
        // first known state is mobile.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        File photo = new File(app.getCacheDir(), "preview.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a 40×30 JPEG so the preview has a real file to open.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity publish = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the preview the way the app does, with one path and index 0.
        MelveBexMediaPreviewActivity.Companion.startWithPaths(publish, Arrays.asList(photo.getAbsolutePath()), 0, false);
        ActivityController<MelveBexMediaPreviewActivity> preview = Robolectric.buildActivity(MelveBexMediaPreviewActivity.class,
                shadowOf(publish).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The preview's setup must have registered a NetworkChangedReceiver with the application.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.getBroadcastReceiver() instanceof NetworkChangedReceiver));

        Events events = new Events();
        // The subscriber is registered after setup, so only the broadcasts below count. The
        // finally block unregisters it, so the default bus keeps no reference past this test.
        EventBus.getDefault().register(events);
        try {
            // still on mobile data: no change
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(events.seen.isEmpty());
            // Back to the saved Wi-Fi network: this broadcast is a real change and posts one
            // event.
            shadowOf(connectivity).setActiveNetworkInfo(wifi);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // A second broadcast while Wi-Fi is still active is no change, so the count must stay
            // at one.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, events.seen.size());
            assertTrue(events.seen.get(0).isWifi());
            assertTrue(events.seen.get(0).getHasNet());
        } finally {
            EventBus.getDefault().unregister(events);
            // Ends the preview's lifecycle so it does not outlive the test.
            preview.pause().stop().destroy();
        }
    }
}
