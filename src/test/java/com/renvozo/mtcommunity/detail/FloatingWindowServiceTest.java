/*
 * Checks how long the floating window lives. Opening the detail page with the float-window starter
 * starts FloatingWindowService, which adds two views to the window manager. A home-key
 * close-system-dialogs broadcast hides the floating view. Destroying the page starts the service
 * again with a dismiss extra, and that removes both views. The service is driven by hand from the
 * intents the page starts, in that order.
 */
package com.renvozo.mtcommunity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.renvozo.mtcommunity.CommunityServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** A detail page opened from the editor shows the floating window, the home key hides it and leaving the page removes it. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowServiceTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void floatWindowLivesWithTheDetailPage() throws Exception {
        // Overlay drawing is allowed before the page or the service runs.
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ImageDetailActivity.Companion.startDetailActivityByFeedIdWithFloatWindow(launcher, 0, "deleted-feed", 0, 1);
        ActivityController<ImageDetailActivity> detail = Robolectric.buildActivity(ImageDetailActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();

        // The page has only queued this start. The service is built from this intent below and
        // given the commands by hand.
        Intent show = shadowOf(app).getNextStartedService();
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The window count taken before the service runs lets the size check below measure only
        // what the service adds.
        int screens = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size();
        ServiceController<FloatingWindowService> service = Robolectric.buildService(FloatingWindowService.class, show).create().startCommand(0, 1);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        // the bottom bar and the floating view over the screens' windows
        assertEquals(screens + 2, views.size());
        // Views are taken by position: the last one added is the floating view, and the one before
        // it is the bottom bar.
        View floatView = views.get(views.size() - 1);
        View bottomBar = views.get(views.size() - 2);

        // A close-system-dialogs broadcast with reason "homekey" is how a home-key press reaches
        // the app.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // Idling the main looper lets the broadcast receiver run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, floatView.getVisibility());

        detail.pause().stop().destroy();
        // Tearing the page down starts the service once more, this time with the dismiss extra.
        Intent dismiss = shadowOf(app).getNextStartedService();
        assertTrue(dismiss.hasExtra("KEY_DISMISS_FLOAT_WINDOW"));
        // A second command, with start id 2, delivers the dismiss intent to the same service
        // instance that added the views.
        service.withIntent(dismiss).startCommand(0, 2);
        List<View> left = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        assertFalse(left.contains(floatView));
        assertFalse(left.contains(bottomBar));
    }
}
