/*
 * Binds a brightness slider to a colour wheel and records, in the picked field, each colour the
 * slider reports. Setting the wheel to red passes red through unchanged. A touch at the bar's
 * middle then sets the value to 0.5. A later change of the wheel to blue keeps that brightness
 * while taking the new hue of 240 degrees.
 */
package com.renvozo.album2.colorpicker;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pure-colour screen's picker: the wheel's colour at the brightness the bar is slid to. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessSliderViewTest {

    private int picked;

    @Test
    public void wheelColourIsHandedOnAtTheSlidBrightness() {
        Context context = RuntimeEnvironment.getApplication();
        ColorWheelView wheel = new ColorWheelView(context);
        BrightnessSliderView slider = new BrightnessSliderView(context);
        // The slider is laid out 200 pixels wide, so the touch at x=100 falls at its midpoint,
        // which the asserts read as value 0.5.
        slider.layout(0, 0, 200, 20);
        slider.bindColorWheel(wheel);
        slider.setColorChangeListener((color, fromView, fromTouch) -> picked = color);

        wheel.setColor(Color.RED, true);
        assertEquals(Color.RED, picked);

        long now = SystemClock.uptimeMillis();
        slider.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 10f, 0));
        float[] hsv = new float[3];
        Color.colorToHSV(picked, hsv);
        assertEquals(0f, hsv[0], 0.5f);
        assertEquals(0.5f, hsv[2], 0.01f);

        wheel.setColor(Color.BLUE, true);
        Color.colorToHSV(picked, hsv);
        assertEquals(240f, hsv[0], 0.5f);
        assertEquals(0.5f, hsv[2], 0.01f);
    }
}
