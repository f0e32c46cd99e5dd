/*
 * Robolectric tests of the material center home, each against a local AppServer that is started
 * before the test and stopped after it, with ServerRedirect's property pointing at it. One test
 * waits for the module list fragment, checks that the no-network view stays hidden, and checks
 * that the toolbar's second right button starts the material manager. The other test posts
 * nothing, waits for the row titled Frame, checks that a fetch time was stored and that no toast
 * was shown, then taps the row and checks the intent it starts. Both tests poll the main looper
 * because the list loads in the background.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvozo.meitupic.modularmaterialcenter.manager.ActivityMaterialManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;
import prefs.PrefsHelper;
import appserver.ServerRedirect;

/** The material center home (opened from the home's material center button) lists the modules. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMaterialCategoryTest {

    /**
     * A new server for each test, set in setUp and stopped in tearDown.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start(0);
        // Setting the property before the activity is built sends its first fetch to this server.
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        // The property is cleared before the server stops, so nothing that runs later resolves to
        // a server that has shut down.
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    @Test
    public void homeLoadsItsListAndOpensTheManager() throws InterruptedException {
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityMaterialCategory.class);
        ActivityMaterialCategory activity = Robolectric.buildActivity(ActivityMaterialCategory.class, intent).setup().get();
        Fragment list = null;
        // Polls up to 200 times, 50 ms apart, about 10 s, idling the looper before it looks for
        // the fragment by its tag.
        for (int i = 0; i < 200 && list == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            list = activity.getSupportFragmentManager().findFragmentByTag("fragment_tag_module_list");
        }
        assertTrue(list instanceof MaterialCategoryFragment);
        assertNotNull(list.getView());
        // R.id.unnetwork staying GONE shows that the load did not end in the no-network view.
        assertEquals(View.GONE, activity.findViewById(R.id.unnetwork).getVisibility());

        activity.findViewById(R.id.btn_toolbar_right_navi_2).performClick();
        // getNextStartedActivity returns the intent that the click sent without launching it, so
        // only its target class is checked.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMaterialManager.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void anEmptyServerGivesTheModuleRowsAndARowOpensItsList() throws InterruptedException {
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityMaterialCategory.class);
        ActivityMaterialCategory activity = Robolectric.buildActivity(ActivityMaterialCategory.class, intent).setup().get();
        View frame = null;
        // The loop ends as soon as a row titled Frame appears among the list's children.
        for (int i = 0; i < 200 && frame == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            View list = activity.findViewById(android.R.id.list);
            frame = list == null ? null : rowTitled((ViewGroup) list, "Frame");
        }
        // the catalog nobody posted was taken as an empty one: no error, and the modules' rows show
        assertTrue(PrefsHelper.getLong("MelteNorTable", "0LastFetchDataTime", 0L) > 0);
        // No toast at all, so the empty answer raised no error message.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.unnetwork).getVisibility());
        assertNotNull(frame);

        frame.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMaterialsView.class.getName(), started.getComponent().getClassName());
        // The row hands its sub-module id on as an extra; 101 is the id that the Frame documents
        // in MaterialScreensTest are posted under.
        assertEquals(101L, started.getLongExtra("intent_extra_sub_module_id", 0L));
    }

    /** The list's row (its item view) whose title reads title. */
    private static View rowTitled(ViewGroup list, String title) {
        // Only the list's attached children are scanned, so a row that is not bound is not found,
        // and the method returns null when no title matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_item_title);
            if (name != null && title.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
