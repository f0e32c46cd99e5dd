package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextView;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtxx.img.IMGMainActivity;
import com.renvozo.toolcollection.videoeditor.TipsScreensTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.font.FontListRepository;
import app.font.TypefaceLoader;
import appserver.ServerRedirect;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"})
public class IMGTextActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The server stand-in, on a phone on Wi-Fi (over mobile data the font list asks before downloading). */
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void textToolOpensFromTheHubOnThePickedPictureAndCancels() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), R.string.mainmenu_word, IMGTextActivity.class);
        IMGTextActivity text = Robolectric.buildActivity(IMGTextActivity.class, intent).setup().get();

        assertNotNull(text.findViewById(R.id.tab_font));
        text.findViewById(R.id.btn_cancel).performClick();
        assertTrue(text.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pixels drawn on a Canvas are checked
    @Config(qualifiers = "w360dp-h640dp") // a phone's screen, on which the picture gets its room
    public void aTypedTextInAServedFontIsOnThePictureTheHubSaves() throws Exception {
        ServerRedirect.install();
        // A font is posted to the font list with its package (a zip holding the ttf).
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("DINCondensedBold.ttf"));
            out.write(Files.readAllBytes(Paths.get("src/main/assets/invite_font/DINCondensedBold.ttf")));
        }
        assertEquals(200, TipsScreensTest.post("https://photocdn.example/fonts/din.zip", zip.toByteArray()));
        assertEquals(200, TipsScreensTest.post("https://service.example/api/json/font.json",
                "{\"font_id\":7,\"font_name\":\"DIN\",\"url\":\"https://photocdn.example/fonts/din.zip\"}"
                        .getBytes(StandardCharsets.UTF_8)));

        int grey = Color.rgb(128, 128, 128);
        IMGMainActivity hub = EmbellishHub.openHub(folder.getRoot(), grey);
        ActivityController<IMGTextActivity> tool = EmbellishHub.startTool(hub, R.string.mainmenu_word, IMGTextActivity.class);
        IMGTextActivity text = tool.get();

        // The text tool opens on its watermark tab, whose default text (the built-in text
        // template 10139000, assets MelteNor/1013) is put on the picture.
        StickerTextView view = text.findViewById(R.id.img_photo);
        assertTrue(waitFor(() -> view.getDragImageEntities().size() == 1));
        TextEntity added = view.getCurrentTextEntity();
        assertEquals(10139000L, added.getMaterialId());

        // A tap on the text opens its editor, where the text is typed.
        PointF centre = view.getDragImageEntities().get(0).mDragImageCenterPoint;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centre.x, centre.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, centre.x, centre.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        EditText field = text.findViewById(R.id.text_edit);
        assertNotNull(field);
        field.setText("HELLO");
        text.findViewById(R.id.finish_edit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The font tab lists the served font: a tap downloads it, a second tap uses it.
        text.findViewById(R.id.tab_font).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView fonts = text.findViewById(R.id.font_preview_list_horizontal);
        // the list as the server gave it, merged with the built-in fonts
        FontListRepository repository = ViewModelProviders.of(text).get(FontListRepository.class);
        assertTrue(waitFor(() -> repository.getFontsLiveData().getValue() != null
                && Boolean.TRUE.equals(repository.getFontsLiveData().getValue().extra)));
        List<FontEntity> listed = repository.getFontsLiveData().getValue().data;
        int din = -1;
        for (int i = 0; i < listed.size(); i++) {
            din = "DIN".equals(listed.get(i).getFontName()) ? i : din;
        }
        assertTrue(din >= 0);
        int served = din;
        laidOutItem(fonts, served).performClick();
        assertTrue(waitFor(() -> listed.get(served).getDownloadStatus() == 2));
        laidOutItem(fonts, served).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7L, added.userOptEditableTextPieces.get(0).fontId);
        assertEquals("DIN", added.userOptEditableTextPieces.get(0).fontName);

        // OK (a moment after the last tap: the screen takes taps within 400 ms of the wall clock
        // as one) draws the text into the picture, which the hub takes back and saves.
        Thread.sleep(450);
        RectF picture = new RectF(view.srcImageRect);
        PointF at = new PointF(centre.x, centre.y);
        text.findViewById(R.id.btn_ok).performClick();
        EmbellishHub.returnToHub(hub, tool);
        Bitmap saved = EmbellishHub.save(hub);
        assertEquals(64, saved.getWidth());
        // The white text changed the grey picture around the text's place, and nowhere else.
        int textX = Math.round((at.x - picture.left) / picture.width() * 64);
        int textY = Math.round((at.y - picture.top) / picture.height() * 48);
        int changed = 0;
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                int p = saved.getPixel(x, y);
                if (Math.abs(Color.red(p) - 128) >= 40) {
                    changed++;
                    assertTrue(x + "," + y, Math.abs(x - textX) <= 24 && Math.abs(y - textY) <= 10);
                    assertTrue(Color.red(p) > 128);
                }
            }
        }
        assertTrue("pixels the text changed: " + changed, changed >= 5);
    }

    /** The built-in fonts load by their listed names, as the text's saved settings (PickerHelper) look a font up. */
    @Test
    public void theBuiltInFontsLoadByTheirNames() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("MelteNor/font.json");
        JSONArray builtIn = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
        assertEquals(2, builtIn.length());
        for (int i = 0; i < builtIn.length(); i++) {
            String name = builtIn.getJSONObject(i).getString("font_name");
            assertNotNull(name, TypefaceLoader.getTypeface(name, false));
        }
    }

    private static View laidOutItem(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 200);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder.itemView;
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        return condition.getAsBoolean();
    }
}
