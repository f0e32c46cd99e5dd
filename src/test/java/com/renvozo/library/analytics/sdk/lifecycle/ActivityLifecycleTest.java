/*
 * Waits for the app's own start to point TeemoContext at the test application. It then takes the
 * home activity through setup, pause and stop, and counts the stored page events for it.
 * pageEvents queries the event store for an event id whose params text holds the page name as a
 * JSON pair.
 */
package com.renvozo.library.analytics.sdk.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.toolcollection.videoeditor.App;
import com.renvozo.toolcollection.videoeditor.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Once the app's start has set up analytics, the home's start and stop are stored as page events. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTest {

    @Test
    public void homeStartAndStopAreRecordedAsPageEvents() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Up to 200 rounds of 50 ms, about 10 s, running main-thread work each round. The context
        // may still be null, or set for another application, until the app's start has finished.
        for (int i = 0; i < 200 && (TeemoContext.instance() == null || TeemoContext.instance().getContext() != app); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // setup brings the activity to resumed, and pause then stop take it off screen, so exactly
        // one start and one end are expected.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();

        // The end event is the later one, so once it is stored both counts are read.
        for (int i = 0; i < 200 && pageEvents(app, "page_end") == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, pageEvents(app, "page_start"));
        assertEquals(1, pageEvents(app, "page_end"));
    }

    private static int pageEvents(App app, String eventId) {
        // The LIKE pattern matches the exact text "page":"MainActivity" anywhere in params, with
        // no space after the colon.
        try (Cursor cursor = EventStoreManager.query(app, null, "event_id=? AND params LIKE ?",
                new String[]{eventId, "%\"page\":\"MainActivity\"%"}, null)) {
            // A null cursor counts as no events.
            return cursor == null ? 0 : cursor.getCount();
        }
    }
}
