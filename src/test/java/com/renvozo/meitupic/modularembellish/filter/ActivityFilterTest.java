package com.renvozo.meitupic.modularembellish.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.modularembellish.EmbellishHub;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.mtxx.img.IMGMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ry.MaterialLists;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"})
public class ActivityFilterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filterEditorOpensFromTheHubAndClosesOnOk() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), com.renvozo.framework.R.string.style_effect, ActivityFilter.class);
        ActivityController<ActivityFilter> controller = Robolectric.buildActivity(ActivityFilter.class, intent).setup();
        ActivityFilter filter = controller.get();
        for (int i = 0; i < 100 && !filter.isPreviewReady(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(filter.isPreviewReady());
        assertTrue(filter.getBeautyFragment().isAdded());
        assertFalse(filter.isFinishing());
        filter.findViewById(R.id.btn_ok).performClick();
        assertTrue(filter.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void aBuiltInFilterIsListedKeptAndOkClosesWithThePicture() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), com.renvozo.framework.R.string.style_effect, ActivityFilter.class);
        ActivityController<ActivityFilter> controller = Robolectric.buildActivity(ActivityFilter.class, intent).setup();
        ActivityFilter filter = controller.get();

        // The filter of the built-in materials (assets MelteNor/2007) is listed; a tap keeps it.
        RecyclerView list = MaterialLists.waitFor(filter, 20076051317L);
        assertNotNull(list);
        assertTrue(MaterialLists.tap(list, 20076051317L));
        for (int i = 0; i < 100 && (filter.getBeautyFragment() == null || !filter.isPreviewReady()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // OK is ignored while the picked filter's preview is being processed.
        for (int i = 0; i < 400 && !filter.isFinishing(); i++) {
            if (i % 10 == 0) {
                filter.findViewById(R.id.btn_ok).performClick();
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(filter.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void aFilterFromTheHubSavesThePictureWhole() throws Exception {
        int colour = Color.rgb(200, 120, 60);
        IMGMainActivity hub = EmbellishHub.openHub(folder.getRoot(), colour);
        ActivityController<ActivityFilter> controller = EmbellishHub.startTool(hub, com.renvozo.framework.R.string.style_effect, ActivityFilter.class);
        ActivityFilter filter = controller.get();
        // Vivid first whitens the picture on the GL host (a pass the GL stand-in passes through),
        // then mixes it with the hub's picture.
        RecyclerView list = MaterialLists.waitFor(filter, 20076051873L);
        assertTrue(MaterialLists.tap(list, 20076051873L));
        for (int i = 0; i < 400 && !filter.isFinishing(); i++) {
            if (i % 10 == 0) {
                filter.findViewById(R.id.btn_ok).performClick();
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        EmbellishHub.returnToHub(hub, controller);

        // The saved picture is the picked one whole, not mixed toward an empty one (darker).
        Bitmap saved = EmbellishHub.save(hub);
        assertEquals(64 * 48, saved.getWidth() * saved.getHeight());
        assertEquals(64 * 48, EmbellishHub.pixelsNear(saved, colour));
    }
}
