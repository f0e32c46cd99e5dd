/*
 * Lays out a CompoundEffectPreview at 200 x 100 by hand and adds a PreviewEffect subclass that
 * records its touch callbacks. It then feeds the effect a bitmap and two raw motion events. The
 * local class reads the effect's viewInfo offsets, which are set once the bitmap changes, so the
 * test can check the fit. Measure and layout run before the bitmap is set, so the view already has
 * its size when the fit is computed.
 */
package com.renvozo.cpeffect.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.renvozo.library.uxkit.util.codingUtil.TouchGestureDetector.TouchState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import effect.PreviewEffect;

/** The effect preview fits an effect's bitmap in its padded area and hands each touch to the effect. */
@RunWith(RobolectricTestRunner.class)
public class CompoundEffectPreviewTest {

    @Test
    public void fitsTheBitmapAndDispatchesTouches() {
        // A null AttributeSet builds the view as code would, with no XML attributes.
        CompoundEffectPreview preview = new CompoundEffectPreview(RuntimeEnvironment.getApplication(), null);
        preview.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, 200, 100);
        List<String> touches = new ArrayList<>();
        // A local class can use preview and touches because both are effectively final.
        class Recorder extends PreviewEffect {
            Recorder() {
                super(preview);
            }

            @Override
            public boolean onTouchDown(MotionEvent event, TouchState touchState) {
                touches.add("down");
                return true;
            }

            @Override
            public boolean onTouchUp(MotionEvent event, TouchState touchState) {
                touches.add("up");
                return true;
            }

            /**
             * viewInfo is inherited from PreviewEffect; these two methods exist only so the
             * assertions can read it.
             */
            float offsetX() {
                return viewInfo.getOffsetX();
            }

            float offsetY() {
                return viewInfo.getOffsetY();
            }
        }
        Recorder effect = new Recorder();
        preview.addEffect(effect);

        // A square bitmap in a 200 x 100 area is limited by the height: scale 1, centred 50 px in.
        effect.onBitmapChanged(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        long now = SystemClock.uptimeMillis();
        preview.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        // The gesture ends with a cancel, not an up, yet the effect still records "up", so a
        // cancel reaches onTouchUp just as an up would.
        preview.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_CANCEL, 10f, 10f, 0));

        assertEquals(2, touches.size());
        assertEquals("down", touches.get(0));
        assertEquals("up", touches.get(1));
        // Offsets trace to (200 - 100·1) / 2 = 50 across and (100 - 100·1) / 2 = 0 down.
        assertEquals(50f, effect.offsetX(), 0f);
        assertEquals(0f, effect.offsetY(), 0f);
    }
}
