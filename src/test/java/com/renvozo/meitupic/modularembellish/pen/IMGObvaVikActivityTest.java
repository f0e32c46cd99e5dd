package com.renvozo.meitupic.modularembellish.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.modularembellish.EmbellishHub;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.pen.view.MTXXGLSurfaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

import ry.MaterialLists;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"},
        shadows = {IMGObvaVikActivityTest.MeasuredPaint.class, IMGObvaVikActivityTest.MeasuredTextPaint.class})
public class IMGObvaVikActivityTest {
    /**
     * Robolectric's legacy Paint has text size 0 and zero font metrics, so the pen's text sticker
     * (StickerTextUtils.fitTextSize) could never fit; this gives Android's default size and metrics.
     */
    @Implements(Paint.class)
    public static class MeasuredPaint extends ShadowPaint {
        private boolean sized;

        @Override
        @Implementation
        protected void setTextSize(float size) {
            sized = true;
            super.setTextSize(size);
        }

        @Override
        @Implementation
        protected float getTextSize() {
            return sized ? super.getTextSize() : 12f;
        }

        @Implementation
        protected float getFontMetrics(Paint.FontMetrics metrics) {
            float size = getTextSize();
            if (metrics != null) {
                metrics.top = -size;
                metrics.ascent = -0.9f * size;
                metrics.descent = 0.25f * size;
                metrics.bottom = 0.3f * size;
            }
            return 1.3f * size;
        }
    }

    /** TextPaint too, whose shadow an earlier test in the same sandbox may have resolved already. */
    @Implements(TextPaint.class)
    public static class MeasuredTextPaint extends MeasuredPaint {
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void magicPenOpensFromTheHubOnThePickedPictureAndCancels() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), R.string.magic_pen, IMGObvaVikActivity.class);
        IMGObvaVikActivity pen = Robolectric.buildActivity(IMGObvaVikActivity.class, intent).setup().get();

        // The hub hands the picture on, so the pen stays open on it.
        assertFalse(pen.isFinishing());
        assertNotNull(pen.getSupportFragmentManager().findFragmentByTag("FragmentObvaVikSelector"));
        assertFalse(pen.findViewById(R.id.btn_undo).isEnabled());
        pen.findViewById(R.id.btn_cancel).performClick();
        assertTrue(pen.isFinishing());
    }

    @Test
    public void theBuiltInPenIsListedAndDrawsAStroke() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), R.string.magic_pen, IMGObvaVikActivity.class);
        IMGObvaVikActivity pen = Robolectric.buildActivity(IMGObvaVikActivity.class, intent).setup().get();

        // The pen of the built-in materials (assets MelteNor/1014) is listed beside the eraser.
        RecyclerView pens = MaterialLists.waitFor(pen, 10149100L);
        assertNotNull(pens);
        assertTrue(MaterialLists.tap(pens, 10149100L));

        View canvas = pen.findViewById(R.id.img_photo);
        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
        Thread.sleep(100);
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 60, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 60, 60, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((MTXXGLSurfaceView) canvas).strokeCount);

        // OK saves the drawn picture and closes.
        pen.findViewById(R.id.btn_ok).performClick();
        for (int i = 0; i < 200 && !pen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(pen.isFinishing());
    }
}
