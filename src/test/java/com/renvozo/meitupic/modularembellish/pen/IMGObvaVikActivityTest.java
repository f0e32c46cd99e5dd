/*
 * Robolectric tests of the magic pen activity, each opened through EmbellishHub.openTool or
 * EmbellishHub.tryTip on the temporary folder of that test. The tests cover cancelling, picking
 * the built-in pen, drawing one stroke and saving it, grouping two downloaded pens, and a tip that
 * downloads a pen from a local AppServer and opens the pen with it selected. The two Paint shadows
 * give a default text size and font metrics, so the pen's text sticker can fit. Work handed to the
 * main thread only runs when a test idles the main looper itself, so taps and strokes are followed
 * by idle calls or by polling loops that sleep and then idle.
 */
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

import appserver.AppServer;
import appserver.ServerRedirect;

import com.renvozo.meitupic.meltenor.core.entities.ObvaVik;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryObvaVik;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.toolcollection.videoeditor.TipsScreensTest;
import com.renvozo.toolcollection.videoeditor.bean.TipsBean;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The instrumented packages and the two measuring shadows apply to every test in this class.
 */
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
        /**
         * False until setTextSize is called, so a paint that no test sizes reports 12 and not
         * Robolectric's 0.
         */
        private boolean sized;

        /**
         * Any explicit call marks the paint as sized, so a later setTextSize(0) really reads back
         * 0.
         */
        @Override
        @Implementation
        protected void setTextSize(float size) {
            sized = true;
            super.setTextSize(size);
        }

        /**
         * Example: a new Paint reads 12; after setTextSize(30) it reads 30.
         */
        @Override
        @Implementation
        protected float getTextSize() {
            return sized ? super.getTextSize() : 12f;
        }

        /**
         * Metrics scale with the current size; at 12 they are top -12, ascent -10.8, descent 3 and
         * bottom 3.6, and the returned line spacing is 15.6.
         */
        @Implementation
        protected float getFontMetrics(Paint.FontMetrics metrics) {
            float size = getTextSize();
            // A null metrics object is allowed, and then only the spacing is returned.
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

    // Each test gets a fresh folder, whose root openTool is given.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void magicPenOpensFromTheHubOnThePickedPictureAndCancels() throws Exception {
        // The hub is given the folder root and the tool's title string, and builds the intent that
        // the activity starts from.
        Intent intent = EmbellishHub.openTool(folder.getRoot(), R.string.magic_pen, IMGObvaVikActivity.class);
        IMGObvaVikActivity pen = Robolectric.buildActivity(IMGObvaVikActivity.class, intent).setup().get();

        // The hub hands the picture on, so the pen stays open on it.
        assertFalse(pen.isFinishing());
        // The tag has to match the one the activity registers its selector fragment under.
        assertNotNull(pen.getSupportFragmentManager().findFragmentByTag("FragmentObvaVikSelector"));
        // Undo stays disabled while nothing has been drawn.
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
        // The tap is asserted to return true, so the pen's row was found and tapped.
        assertTrue(MaterialLists.tap(pens, 10149100L));

        View canvas = pen.findViewById(R.id.img_photo);
        long down = SystemClock.uptimeMillis();
        // The 100 ms sleep puts real time between down and move, since the move and up times are
        // read from the clock after it.
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
        Thread.sleep(100);
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 60, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 60, 60, 0));
        // Idling runs the work the touch posted, so the stroke is complete before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        // strokeCount is read straight off the surface view; one down, move and up gives one
        // stroke.
        assertEquals(1, ((MTXXGLSurfaceView) canvas).strokeCount);

        // OK saves the drawn picture and closes.
        pen.findViewById(R.id.btn_ok).performClick();
        // Saving runs off the main thread, so this polls for up to 200 rounds of 50 ms, about 10
        // s, idling the looper each time.
        for (int i = 0; i < 200 && !pen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(pen.isFinishing());
    }

    /** The pens' order puts the Dazzle pen sixth; a group of two downloaded pens holding it lists both. */
    @Test
    public void aGroupOfTwoPensHoldingTheDazzlePenListsBoth() {
        // Both pens go into one sub-category before reprocessMaterialData builds the list that
        // getMaterials returns.
        SubCategoryObvaVik group = new SubCategoryObvaVik();
        for (long id : new long[]{ObvaVik.DAZZLE_MATERIAL_ID, 10141010001L}) {
            ObvaVik downloaded = new ObvaVik();
            downloaded.setMaterialId(id);
            // Status 2 is the same value the tip test expects of the pen once it has been
            // downloaded.
            downloaded.setDownloadStatus(2);
            group.addSourceMaterial(downloaded);
        }
        group.reprocessMaterialData();
        assertEquals(2, group.getMaterials().size());
    }

    @Test
    public void aTipsTryDownloadsThePostedPenItNamesAndOpensTheMagicPenWithItSelected() throws Exception {
        // The server holds a pen not yet downloaded (its list and its package, the built-in Glow pen's files).
        AppServer server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
        // The package is a zip of the built-in pen's three files, read from its asset folder.
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(pack)) {
            for (String name : new String[]{"1014.config", "0.mtpe", "thumbnail"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(Paths.get("src/main/assets/MelteNor/1014/10149019", name)));
            }
        }
        // Each post is asserted to return 200 before the activity starts, so the package and the
        // list are both in place.
        assertEquals(200, TipsScreensTest.post("https://photocdn.example/pens/glow.zip", pack.toByteArray()));
        // The list's only item carries the material id named in the jump, and its zip_url is the
        // package posted above.
        assertEquals(200, TipsScreensTest.post("https://service.example/api/json/photo_detail_105_magic_brush.json",
                ("{\"categories\":[{\"category_id\":1014,\"sub_categories\":[{\"sub_category_id\":1014101,\"name\":\"Glow\","
                        + "\"items\":[{\"material_id\":10141010001,\"name\":\"Glow pen\",\"zip_url\":\"https://photocdn.example/pens/glow.zip\"}]}]}]}")
                        .getBytes(StandardCharsets.UTF_8)));

        // A tip naming it (the magic pen's sub-module 105, category 1014): Try, a photo.
        TipsBean.DataListBean.DetailListBean.JumpBean jump = new TipsBean.DataListBean.DetailListBean.JumpBean();
        // Module, sub-module and category say where the tip leads; the material id names the
        // posted pen.
        jump.moduleId = 11;
        jump.subModuleId = 105;
        jump.categoryId = 1014;
        jump.materialIds = List.of(10141010001L);
        jump.isExternalRedirect = true;
        // The finally block clears the property and stops the server even when an assertion fails,
        // so no later test reaches this server.
        try {
            IMGObvaVikActivity pen = Robolectric.buildActivity(IMGObvaVikActivity.class,
                    EmbellishHub.tryTip(folder.getRoot(), jump)).setup().visible().get();

            // The pen is downloaded, listed and selected.
            BaseMaterialFragment pens = (BaseMaterialFragment) pen.getSupportFragmentManager().findFragmentByTag("FragmentObvaVikSelector");
            // Polls up to 200 rounds, each sleeping 20 ms and advancing the looper by 30 ms, until
            // the selector reports a selected material.
            for (int i = 0; i < 200 && pens.getMaterialSelector().getSelectedMaterial() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            }
            // Both the id and the download status are checked, so the pen was downloaded as well
            // as selected.
            assertEquals(10141010001L, pens.getMaterialSelector().getSelectedMaterial().getMaterialId());
            assertEquals(2, pens.getMaterialSelector().getSelectedMaterial().getDownloadStatus());
        } finally {
            System.clearProperty(ServerRedirect.PROPERTY);
            server.stop();
        }
    }
}
