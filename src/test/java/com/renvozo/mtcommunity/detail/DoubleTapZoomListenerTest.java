/*
 * Checks that a double tap handled by DoubleTapZoomListener zooms the attached image view to the
 * listener's scale, and that a second double tap returns it to scale 1. The test builds a real
 * activity layout so the image view has a size, attaches PhotoViewAttacher to it, and then calls
 * the listener directly with one reused tap event. Between taps, finishZoom waits out the zoom
 * animation.
 */
package com.renvozo.mtcommunity.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvozo.mtcommunity.detail.widget.photoview.PhotoViewAttacher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DoubleTapZoomListenerTest {

    /** Lets the attacher's 200 ms zoom animation run to its end. */
    private static void finishZoom() throws InterruptedException {
        // 260 ms of wall-clock sleep leaves a margin past the animation. The idleFor steps then
        // advance the main looper's clock by 100 ms in total, in 20 ms slices, so the queued
        // animation frames run.
        Thread.sleep(260);
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void doubleTapZoomsInToItsScaleAndBackToTheWholePicture() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout root = new FrameLayout(activity);
        root.addView(image, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(root);
        // Laying the 200 by 200 frame out first gives the image view its size before the attacher
        // is built on it.
        shadowOf(Looper.getMainLooper()).idle();
        PhotoViewAttacher attacher = new PhotoViewAttacher(image);
        attacher.applyZoomable();
        // 2f is the zoomed-in scale that the first double tap must reach.
        DoubleTapZoomListener listener = new DoubleTapZoomListener(attacher, 2f);
        MotionEvent tap = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 100f, 100f, 0);

        // Before any tap the image sits at scale 1, within 0.01.
        assertEquals(1f, attacher.getScale(), 0.01f);
        listener.onDoubleTap(tap);
        finishZoom();
        assertEquals(2f, attacher.getScale(), 0.01f);
        listener.onDoubleTap(tap);
        finishZoom();
        assertEquals(1f, attacher.getScale(), 0.01f);
    }
}
