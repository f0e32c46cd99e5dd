/*
 * Sets adapters on wheel views and moves their current item. A cyclic wheel wraps out-of-range
 * indexes, a plain wheel ignores them, and an animated move reports its start and end positions to
 * the scroll listeners.
 */
package com.renvozo.library.uxkit.widget.date.wheel;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import wheel.NumberWheelAdapter;
import wheel.OnWheelScrollListener;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    @Test
    public void cyclicWheelWrapsAndPlainWheelStopsAtItsEnds() {
        WheelView month = new WheelView(RuntimeEnvironment.getApplication());
        // Months 1 to 12 become indexes 0 to 11, shown with two digits.
        month.setAdapter(new NumberWheelAdapter(1, 12, "%02d"));
        month.setCyclic(true);
        // On a cyclic wheel, -1 wraps to the last index (11), and 12 wraps to 0.
        month.setCurrentItem(-1);
        assertEquals(11, month.getCurrentItem());
        month.setCurrentItem(12);
        assertEquals(0, month.getCurrentItem());

        WheelView year = new WheelView(RuntimeEnvironment.getApplication());
        // Years 1900 to 2100 are 201 items; the wheel is not cyclic.
        year.setAdapter(new NumberWheelAdapter(1900, 2100));
        year.setCurrentItem(5);
        // Out of range on a plain wheel: the call is dropped and 5 stays.
        year.setCurrentItem(-1);
        assertEquals(5, year.getCurrentItem());
    }

    @Test
    public void animatedMoveTellsTheScrollListeners() {
        WheelView day = new WheelView(RuntimeEnvironment.getApplication());
        day.setAdapter(new NumberWheelAdapter(1, 31, "%02d"));
        List<String> events = new ArrayList<>();
        day.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                events.add("start " + wheel.getCurrentItem());
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                events.add("end " + wheel.getCurrentItem());
            }
        });
        // Animated move: the listener records item 0 when scrolling starts and item 3 when it
        // ends.
        day.setCurrentItem(3, true);
        assertEquals("[start 0, end 3]", events.toString());
    }
}
