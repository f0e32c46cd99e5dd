/*
 * Builds DemoActivity through create, start and resume, then checks that the content frame holds a
 * child, which shows a layout was set.
 */
package com.renvozo.mtxx.img;

import static org.junit.Assert.assertNotNull;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

    @Test
    public void showsTheDemoLayout() {
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        assertNotNull(content.getChildAt(0));
    }
}
