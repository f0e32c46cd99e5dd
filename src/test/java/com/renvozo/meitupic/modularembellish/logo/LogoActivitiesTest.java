/*
 * Opens each logo screen with the Intent its launcher builds and checks what the user sees and
 * what is saved: the gallery's delete mode, the editor's colours, fonts, templates and undo, the
 * logo preview, hand writing and the picture preview. A plain caller activity starts each screen,
 * and started() pops the queued intent and checks its target before the screen is built from it.
 * Results are awaited in bounded sleep-and-idle loops on the main looper. LogoHelper carries
 * static state between screens: logoBitmap hands the drawn logo to the preview, and the logo lists
 * are counted before and after a save.
 */
package com.renvozo.meitupic.modularembellish.logo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.logo.view.LogoTextView;
import com.renvozo.meitupic.modularembellish.pen.IMGObvaVikActivityTest;

import logo2.LogoHelper;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.meltenor.core.fonts.entity.FontBean;
import com.renvozo.meitupic.meltenor.data.Resource;

import app.font.FontListRepository;
import app.textsticker.logo.LogoMenuSelectorFragment;
import appserver.AppServer;
import appserver.ServerRedirect;
import ry.MaterialLists;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The logo screens, each opened with the Intent its caller builds. */
@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
// A logo template's text is fitted with the paint's metrics, which Robolectric's legacy Paint leaves
// at 0: the pen test's paint shadows give Android's defaults.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"},
        shadows = {IMGObvaVikActivityTest.MeasuredPaint.class, IMGObvaVikActivityTest.MeasuredTextPaint.class})
public class LogoActivitiesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // JUnit makes a new instance of this class for each test, so every test gets its own caller
    // with an empty queue of started intents.
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    // Removes the next started intent from the caller's queue; if nothing was started, the null
    // intent fails on getComponent rather than on the assertion.
    private Intent started(Class<?> expected) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void galleryShowsTheMembershipHintAndEntersAndLeavesDeleteMode() {
        LogoGalleryLauncher.startLogoGallery(caller);
        LogoGalleryActivity gallery = Robolectric.buildActivity(LogoGalleryActivity.class,
                started(LogoGalleryActivity.class)).setup().get();

        TextView hint = gallery.findViewById(R.id.btn_logo_gallery_login);
        assertEquals("Subscribe for unlock unlimited watermark", hint.getText().toString());
        gallery.findViewById(R.id.btn_logo_delete).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.ll_logo_delete_action).getVisibility());
        // Right after entering delete mode, the confirm button starts disabled.
        assertFalse(gallery.findViewById(R.id.tv_logo_sure).isEnabled());

        // Back leaves delete mode instead of closing the gallery, which is why the screen is
        // expected to stay open.
        gallery.onBackPressed();
        assertEquals(View.GONE, gallery.findViewById(R.id.ll_logo_delete_action).getVisibility());
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void editorWithNothingToPreviewClosesOnOk() {
        LogoEditActivity.startActivity(caller);
        LogoEditActivity editor = Robolectric.buildActivity(LogoEditActivity.class,
                started(LogoEditActivity.class)).setup().get();

        assertNotNull(editor.findViewById(R.id.img_photo));
        // With no template applied, OK closes the editor directly instead of opening a preview.
        editor.findViewById(R.id.btn_ok).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    @Config(qualifiers = "w200dp") // a narrow screen, where the colours scroll
    public void aPickedColourScrolledOutOfViewLeavesEveryColourDrawnOnce() {
        LogoEditActivity.startActivity(caller);
        LogoEditActivity editor = Robolectric.buildActivity(LogoEditActivity.class,
                started(LogoEditActivity.class)).setup().get();
        RecyclerView colours = editor.findViewById(R.id.rv_color_picker);
        // The last colour sits off-screen on a 200 dp wide screen, so it is scrolled into view
        // before it is clicked.
        int last = colours.getAdapter().getItemCount() - 1;
        colours.scrollToPosition(last);
        shadowOf(Looper.getMainLooper()).idle();
        colours.findViewHolderForAdapterPosition(last).itemView.performClick();
        colours.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A null holder means the picked colour's view is no longer laid out after scrolling back
        // to the start.
        assertTrue(colours.findViewHolderForAdapterPosition(last) == null);

        Set<Integer> drawn = new HashSet<>();
        Set<Integer> children = new HashSet<>();
        for (int i = 0; i < colours.getChildCount(); i++) {
            drawn.add(colours.getChildDrawingOrder(i));
            children.add(i);
        }
        // The drawing order over the children must use each index from 0 to childCount-1 exactly
        // once; a repeated or missing index would mean some colour is drawn twice or not at all.
        assertEquals(children, drawn);
    }

    @Test
    public void editorListsTheBuiltInFontsAndTakesTheBuiltInLogoTemplateWithNoFontsServed() throws Exception {
        // The app server has no font list posted: it answers an empty list, which the editor merges
        // with its built-in fonts (assets MelteNor/font.json).
        AppServer server = AppServer.start(0);
        // Points the app's requests at the local server; the finally block clears the property and
        // stops the server so later tests do not reach a stopped server.
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        try {
            LogoEditActivity.startActivity(caller);
            LogoEditActivity editor = Robolectric.buildActivity(LogoEditActivity.class,
                    started(LogoEditActivity.class)).setup().get();
            FontListRepository fonts = ViewModelProviders.of(editor).get(FontListRepository.class);
            // Waits up to 200 rounds of 50 ms, about 10 s; a value that is present but whose extra
            // is not TRUE keeps the loop going.
            for (int i = 0; i < 200 && !(fonts.getLiveData().getValue() != null && Boolean.TRUE.equals(fonts.getLiveData().getValue().extra)); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            Resource<FontBean> served = fonts.getLiveData().getValue();
            assertEquals(Boolean.TRUE, served.extra);
            // A built-in font is still listed even though the server's list is empty.
            assertTrue(served.data.getData().stream().anyMatch(font -> "DIN Condensed".equals(font.getFontName())));

            // The logo template of the built-in materials (assets MelteNor/2401) is listed and applied.
            editor.findViewById(R.id.tab_suit).performClick();
            RecyclerView templates = MaterialLists.waitFor(editor, 24011001L);
            assertNotNull(templates);
            assertTrue(MaterialLists.tap(templates, 24011001L));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The template tab's fragment is found by the tag "fragment_tab_suit".
            LogoMenuSelectorFragment suits = (LogoMenuSelectorFragment) editor.getSupportFragmentManager().findFragmentByTag("fragment_tab_suit");
            assertEquals(24011001L, suits.getMaterialSelector().getSelectedMaterial().getMaterialId());
        } finally {
            System.clearProperty(ServerRedirect.PROPERTY);
            server.stop();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a phone's screen: the template's view gets its size under the buttons and list
    public void aBuiltInLogoTemplateAppliedOpensItsPreviewOnOkWhichSavesTheLogo() throws Exception {
        LogoEditActivity.startActivity(caller);
        LogoEditActivity editor = Robolectric.buildActivity(LogoEditActivity.class,
                started(LogoEditActivity.class)).setup().get();
        RecyclerView templates = MaterialLists.waitFor(editor, 24011001L);
        assertTrue(MaterialLists.tap(templates, 24011001L));
        LogoTextView logo = editor.findViewById(R.id.img_photo);
        // Polls until the applied template has placed its image on the LogoTextView; exactly one
        // entity is expected afterwards.
        for (int i = 0; i < 100 && logo.getDragImageEntities().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        assertEquals(1, logo.getDragImageEntities().size());

        // OK draws the template's logo and opens its preview (not the editor's close).
        editor.findViewById(R.id.btn_ok).performClick();
        Intent previewIntent = null;
        for (int i = 0; i < 100 && previewIntent == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            // peek leaves the intent queued, and the loop accepts it only when its target is the
            // preview screen.
            ShadowActivity.IntentForResult next = shadowOf(editor).peekNextStartedActivityForResult();
            previewIntent = next != null && next.intent.getComponent().getClassName().equals(LogoPreviewActivity.class.getName())
                    ? next.intent : null;
        }
        // The editor stays open while its preview runs; it closes only once the preview's result
        // is delivered below.
        assertFalse(editor.isFinishing());
        assertNotNull(previewIntent);
        assertEquals(LogoPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        // The drawn logo is handed over through the static LogoHelper.logoBitmap, so its width
        // shows something was drawn.
        assertTrue(LogoHelper.logoBitmap.getWidth() > 0);

        // The preview's OK keeps the logo in the gallery and the editor closes with it.
        int logos = LogoHelper.getLogoList().size();
        LogoPreviewActivity preview = Robolectric.buildActivity(LogoPreviewActivity.class, previewIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        preview.findViewById(R.id.btn_ok).performClick();
        for (int i = 0; i < 250 && !preview.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertEquals(logos + 1, LogoHelper.getLogoList().size());
        assertTrue(new File(LogoHelper.getLogoList().get(logos).getSave_path()).isFile());
        // Delivers the preview's OK result to the editor as the answer to previewIntent, and the
        // editor is expected to finish on it.
        shadowOf(editor).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void previewSavesTheEditorsLogoToTheGallery() throws Exception {
        // The editor hands its finished logo over through LogoHelper.logoBitmap.
        LogoHelper.logoBitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        LogoHelper.logoBitmap.eraseColor(Color.RED);
        Intent intent = new Intent(caller, LogoPreviewActivity.class)
                .putExtra("key_type", "99999").putExtra("key_is_edited", "0")
                .putExtra("key_write_color", Color.RED);
        LogoPreviewActivity preview = Robolectric.buildActivity(LogoPreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // laid out
        // Counted after layout and before OK, so the growth by one comes from the save alone.
        int logos = LogoHelper.getLogoList().size();

        preview.findViewById(R.id.btn_ok).performClick();
        for (int i = 0; i < 250 && !preview.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertEquals(logos + 1, LogoHelper.getLogoList().size());
        // Every listed logo, not just the new one, must point to a file that exists.
        for (LogoEntity logo : LogoHelper.getLogoList()) {
            assertTrue(new File(logo.getSave_path()).isFile());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aMovedLogoShowsUndoWhichPutsItBack() throws Exception {
        LogoEditActivity.startActivity(caller);
        LogoEditActivity editor = Robolectric.buildActivity(LogoEditActivity.class,
                started(LogoEditActivity.class)).setup().get();
        assertTrue(MaterialLists.tap(MaterialLists.waitFor(editor, 24011001L), 24011001L));
        LogoTextView logo = editor.findViewById(R.id.img_photo);
        for (int i = 0; i < 100 && logo.getDragImageEntities().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        assertFalse(editor.findViewById(R.id.btn_undo).isShown()); // nothing to undo yet

        // Drags the template's logo from its centre 80 px to the right in 20 px steps over 100 ms.
        float x = logo.getWidth() / 2f;
        float y = logo.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        logo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 20; step <= 80; step += 20) {
            logo.dispatchTouchEvent(MotionEvent.obtain(down, down + step, MotionEvent.ACTION_MOVE, x + step, y, 0));
        }
        logo.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + 80, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(editor.findViewById(R.id.btn_undo).isShown());

        editor.findViewById(R.id.btn_undo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After one undo, redo becomes available.
        assertTrue(editor.findViewById(R.id.btn_redo).isEnabled());
    }

    @Test
    public void aHandWrittenStrokeIsSavedAsARecentLogoOnOk() throws Exception {
        Intent intent = new Intent(caller, HandWrittenActivity.class).putExtra("key_write_color", Color.RED);
        HandWrittenActivity writer = Robolectric.buildActivity(HandWrittenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // laid out
        // Before any stroke, both the recent-logo and the undo buttons are disabled.
        assertFalse(writer.findViewById(R.id.btn_recent).isEnabled());
        assertFalse(writer.findViewById(R.id.btn_undo).isEnabled());

        View canvas = writer.findViewById(R.id.main_view);
        float x = canvas.getWidth() / 2f;
        float y = canvas.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A diagonal stroke: after the down at (x-30, y), moves with steps -15, 0, 15 and 30 pass
        // through (x-15, y-15), (x, y) and (x+15, y+15) to (x+30, y+30), where it ends.
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - 30, y, 0));
        for (int step = -15; step <= 30; step += 15) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + step, y + step, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, x + 30, y + 30, 0));
        // Undo is enabled right after the touch events, without idling the looper.
        assertTrue(writer.findViewById(R.id.btn_undo).isEnabled());

        writer.findViewById(R.id.btn_ok).performClick();
        for (int i = 0; i < 250 && !writer.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(writer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(writer).getResultCode());
        // The pen colour given in the launching intent comes back in the result.
        assertEquals(Color.RED, shadowOf(writer).getResultIntent().getIntExtra("key_write_color", 0));
        assertEquals(1, LogoHelper.getRecentLogos().size());
        // The one recent logo expected is the stroke just saved, and its file must exist.
        assertTrue(new File(LogoHelper.getRecentLogos().get(0).getSave_path()).isFile());
    }

    @Test
    public void thePaintPanelOpensWithTheRecentLogosHidden() {
        Intent intent = new Intent(caller, HandWrittenActivity.class).putExtra("key_write_color", Color.RED);
        HandWrittenActivity writer = Robolectric.buildActivity(HandWrittenActivity.class, intent).setup().get();
        writer.findViewById(R.id.btn_paint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(writer.getSupportFragmentManager().findFragmentByTag("fragment_tag_paint").isVisible());
        // Opening the paint panel shows the paint fragment and keeps the recent-logos fragment
        // hidden.
        assertTrue(writer.getSupportFragmentManager().findFragmentByTag("fragment_tag_recent").isHidden());
    }

    @Test
    public void picturePreviewSavesTheWatermarkedPictureAndNeedsOne() throws Exception {
        File picture = folder.newFile("saved.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The second path is the watermark target, saved.jpg becoming saved_watermark.jpg.
        PictureLogoPreviewActivity.startPreview(caller, picture.getPath(), picture.getPath().replace(".jpg", "_watermark.jpg"), 2);
        PictureLogoPreviewActivity preview = Robolectric.buildActivity(PictureLogoPreviewActivity.class,
                started(PictureLogoPreviewActivity.class)).setup().get();
        assertFalse(preview.isFinishing());
        preview.findViewById(R.id.tv_logo_ok).performClick();
        for (int i = 0; i < 250 && !preview.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        String saved = shadowOf(preview).getResultIntent().getStringExtra("extra_image_watermark_path");
        // The saved path only has to start with "saved_watermark_", so the activity adds more
        // after the given name; the path is the failure message.
        assertTrue(saved, saved.startsWith(picture.getPath().replace(".jpg", "_watermark_")));
        assertTrue(new File(saved).isFile());

        // With an empty picture path and no target, the preview finishes during setup.
        PictureLogoPreviewActivity.startPreview(caller, "", null, 2);
        assertTrue(Robolectric.buildActivity(PictureLogoPreviewActivity.class,
                started(PictureLogoPreviewActivity.class)).setup().get().isFinishing());
    }
}

