package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerImageView;
import com.renvozo.meitupic.modularembellish.text.StickerMaterialFragment;
import com.renvozo.toolcollection.videoeditor.bean.TipsBean;
import com.renvozo.mtxx.img.IMGMainActivity;

import java.time.Duration;
import java.util.List;

import ry.MaterialLists;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"})
public class IMGStickerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void stickerScreenShowsItsPagesKeepsTheEraserShutWithoutAStickerAndCloses() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), com.renvozo.framework.R.string.hub_tool_sticker, IMGStickerActivity.class);
        IMGStickerActivity sticker = Robolectric.buildActivity(IMGStickerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment pages = sticker.getSupportFragmentManager().findFragmentByTag("fragment_tag_simple_text_sticker");
        assertNotNull(pages);
        assertTrue(pages.isAdded());

        // No sticker is on the picture yet: a touch on the eraser tab is refused with a hint.
        View eraserTab = sticker.findViewById(R.id.eraser_tab);
        eraserTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sticker.getString(R.string.meitu_sticker__choose_at_least_one_sticker), ShadowToast.getTextOfLatestToast());
        assertNull(sticker.getSupportFragmentManager().findFragmentByTag("fragment_tag_simple_sticker_eraser"));
        assertFalse(pages.isHidden());

        // OK with nothing added closes the screen.
        sticker.findViewById(R.id.btn_ok).performClick();
        assertTrue(sticker.isFinishing());
    }

    @Test
    public void aBuiltInStickerIsListedAndTakesATap() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), com.renvozo.framework.R.string.hub_tool_sticker, IMGStickerActivity.class);
        IMGStickerActivity sticker = Robolectric.buildActivity(IMGStickerActivity.class, intent).setup().get();

        // The sticker of the built-in materials (assets MelteNor/1012) is listed and can be tapped.
        RecyclerView list = MaterialLists.waitFor(sticker, 10121001L);
        assertNotNull(list);
        assertTrue(MaterialLists.tap(list, 10121001L));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pixels drawn on a Canvas are checked
    @Config(qualifiers = "w360dp-h640dp") // a phone's screen, on which the picture gets its room
    public void aBuiltInStickerPlacedAndConfirmedIsOnThePictureTheHubSaves() throws Exception {
        IMGMainActivity hub = EmbellishHub.openHub(folder.getRoot(), Color.WHITE);
        ActivityController<IMGStickerActivity> tool = EmbellishHub.startTool(hub,
                com.renvozo.framework.R.string.hub_tool_sticker, IMGStickerActivity.class);
        IMGStickerActivity sticker = tool.get();

        // The built-in sticker (assets MelteNor/1012/10121001, a green square) is tapped and placed.
        RecyclerView list = MaterialLists.waitFor(sticker, 10121001L);
        assertTrue(MaterialLists.tap(list, 10121001L));
        StickerImageView view = sticker.findViewById(R.id.img_photo);
        for (int i = 0; i < 100 && view.getDragImageEntities().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        assertEquals(1, view.getDragImageEntities().size());

        // OK draws it into the picture, which the hub takes back and saves.
        sticker.findViewById(R.id.btn_ok).performClick();
        EmbellishHub.returnToHub(hub, tool);
        Bitmap saved = EmbellishHub.save(hub);
        assertEquals(64, saved.getWidth());
        assertTrue(EmbellishHub.pixelsNear(saved, Color.rgb(60, 160, 60)) > 20);
        assertTrue(EmbellishHub.pixelsNear(saved, Color.WHITE) > 300);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pixels drawn on a Canvas are checked
    @Config(qualifiers = "w360dp-h640dp")
    public void aFingerOnTheEraserTabOpensTheEraserAndAStrokeErasesThePlacedSticker() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), com.renvozo.framework.R.string.hub_tool_sticker, IMGStickerActivity.class);
        IMGStickerActivity sticker = Robolectric.buildActivity(IMGStickerActivity.class, intent).setup().visible().get();
        assertTrue(MaterialLists.tap(MaterialLists.waitFor(sticker, 10121001L), 10121001L));
        StickerImageView view = sticker.findViewById(R.id.img_photo);
        for (int i = 0; i < 100 && view.getDragImageEntities().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }

        // A finger on the eraser tab opens the eraser page for the placed sticker.
        sticker.findViewById(R.id.eraser_tab).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(sticker.getSupportFragmentManager().findFragmentByTag("fragment_tag_simple_sticker_eraser").isHidden());

        // A stroke across the sticker's middle marks its mask, so the erased part is left out.
        float[] dst = view.getDragImageEntities().get(0).mDragImageDstPoint;
        long start = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, dst[8] - 40, dst[9], 0));
        for (int step = 1; step <= 8; step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            view.dispatchTouchEvent(MotionEvent.obtain(start, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, dst[8] - 40 + step * 10, dst[9], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, dst[8] + 40, dst[9], 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.getStickerComposes().get(0).hasDrawn);
        Bitmap mask = view.getDragImageMasks().get(0);
        assertTrue(Color.alpha(mask.getPixel(mask.getWidth() / 2, mask.getHeight() / 2)) > 0);
    }

    @Test
    public void aTipsTryOpensTheStickersWithTheBuiltInStickerItNamesSelected() throws Exception {
        // A tip naming the built-in sticker (the stickers' sub-module 111, category 1012, no album): Try, a photo.
        TipsBean.DataListBean.DetailListBean.JumpBean jump = new TipsBean.DataListBean.DetailListBean.JumpBean();
        jump.moduleId = 11;
        jump.subModuleId = 111;
        jump.categoryId = 1012;
        jump.materialIds = List.of(10121001L);
        jump.isExternalRedirect = true;
        Intent intent = EmbellishHub.tryTip(folder.getRoot(), jump);
        IMGStickerActivity sticker = Robolectric.buildActivity(IMGStickerActivity.class, intent).setup().visible().get();

        // The stickers open on the default album's page with the sticker selected in it.
        MaterialEntity selected = null;
        for (int i = 0; i < 500 && selected == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            Fragment pages = sticker.getSupportFragmentManager().findFragmentByTag("fragment_tag_simple_text_sticker");
            for (Fragment page : pages.getChildFragmentManager().getFragments()) {
                if (page instanceof StickerMaterialFragment && ((StickerMaterialFragment) page).getSubCategoryId2() == 1012100L) {
                    selected = ((StickerMaterialFragment) page).getMaterialSelector().getSelectedMaterial();
                }
            }
        }
        assertNotNull(selected);
        assertEquals(10121001L, selected.getMaterialId());
    }
}
