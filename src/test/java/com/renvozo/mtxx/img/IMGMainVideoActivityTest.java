/*
 * Starts the video web page through Robolectric's full lifecycle and checks that its content root
 * holds exactly one child, which is a FrameLayout, and that the page did not finish itself on
 * start.
 */
package com.renvozo.mtxx.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The video web page shows its own page layout over the web base's. */
@RunWith(RobolectricTestRunner.class)
public class IMGMainVideoActivityTest {

    @Test
    public void opensWithItsOwnLayout() {
        IMGMainVideoActivity page = Robolectric.buildActivity(IMGMainVideoActivity.class).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        // Compares exact classes, so a FrameLayout subclass at the root would fail.
        assertEquals(FrameLayout.class, content.getChildAt(0).getClass());
        assertFalse(page.isFinishing());
    }
}
