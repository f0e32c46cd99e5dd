package com.renvozo.meitupic.modularmaterialcenter.artist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.modularmaterialcenter.R;

import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The artist pages: an artist's home, one artist album, and the artist sticker list. */
@RunWith(RobolectricTestRunner.class)
public class ArtistScreensTest {

    /** The server stand-in, and the device id and network that every request's common parameters carry. */
    @Rule
    public final SignedInCommunity device = new SignedInCommunity(null);

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Puts a plain picture on the server stand-in at url, as an artist's avatar. */
    private static void putAvatar(String url) throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        HttpURLConnection putAvatar = (HttpURLConnection) new URL(url).openConnection();
        putAvatar.setRequestMethod("PUT");
        putAvatar.setDoOutput(true);
        putAvatar.getOutputStream().write(png.toByteArray());
        assertEquals(200, putAvatar.getResponseCode());
    }

    /** The material center's sticker module opens the artist home (openArtistMain). */
    @Test
    public void artistHomeOpensFromTheStickerModule() throws Exception {
        // The artist's page on the server (ActivityArtistMain reads artist 666's document), and its avatar.
        putAvatar("https://photocdn.example/artist-666.png");
        HttpURLConnection put = (HttpURLConnection) new URL("https://service.example/api/json/sticker_artist_uid_666.json").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write("{\"categories\":[],\"sina_url\":\"\",\"nickname\":\"Mia\",\"avatar\":\"https://photocdn.example/artist-666.png\"}".getBytes("UTF-8"));
        assertEquals(200, put.getResponseCode());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityArtistMelteNor.openArtistMain(host, new Intent(), true);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityArtistMain.class.getName(), started.getComponent().getClassName());
        ActivityArtistMain main = Robolectric.buildActivity(ActivityArtistMain.class, started).setup().get();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("fragment_tag_artist_main") != null);
        // the artist's card shows the avatar
        android.widget.ImageView avatar = main.findViewById(R.id.artist_avatar);
        SignedInCommunity.waitFor(() -> avatar.getDrawable() != null);
        assertTrue(avatar.getDrawable() != null);
        main.findViewById(R.id.btn_back).performClick();
        assertTrue(main.isFinishing());
    }

    /** An artist home opened for a named artist shows that artist, not the built-in one. */
    @Test
    public void artistHomeOpensForTheNamedArtist() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityArtistMain.start(host, 42L, Category.STICKER.getCategoryId(), true);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(42L, started.getLongExtra("artist_user_id", -1));
    }

    @Test
    public void artistAlbumDetailOpens() throws Exception {
        putAvatar("https://photocdn.example/artist-5.png");
        // Album 5 on the server (MaterialUrls.getJsonPath names a sub-category's document by its id),
        // with its cover's size, its artist and two stickers.
        HttpURLConnection put = (HttpURLConnection) new URL("https://service.example/api/json/errorId=5.json").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(("{\"sub_category_id\":5,\"threshold\":0,\"pre_width\":320,\"pre_height\":240,"
                + "\"user\":{\"nickname\":\"Mia\",\"avatar\":\"https://photocdn.example/artist-5.png\"},"
                + "\"items\":[{\"material_id\":50001},{\"material_id\":50002}]}").getBytes("UTF-8"));
        assertEquals(200, put.getResponseCode());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityArtistAlbumDetail.start(host, 5, Category.STICKER.getCategoryId(), true);
        Intent started = shadowOf(host).getNextStartedActivity();
        ActivityArtistAlbumDetail detail = Robolectric.buildActivity(ActivityArtistAlbumDetail.class, started).setup().get();
        settle();
        assertFalse(detail.isFinishing());
        assertTrue(detail.findViewById(R.id.album_download_btn) != null);
        // the album's list shows its two stickers between its header and its footer
        androidx.recyclerview.widget.RecyclerView list = detail.findViewById(R.id.album_materials_list);
        int stickers = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            stickers += list.getChildAt(i).findViewById(R.id.material_preview) != null ? 1 : 0;
        }
        assertEquals(2, stickers);
        // the footer's artist shows the artist's avatar
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        android.widget.ImageView avatar = list.findViewById(R.id.artist_avatar);
        SignedInCommunity.waitFor(() -> avatar.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(avatar.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void artistStickerListOpens() throws InterruptedException {
        Intent intent = new Intent().putExtra("is_from_material_center", true);
        intent.setClassName(org.robolectric.RuntimeEnvironment.getApplication(), ActivityArtistMelteNor.class.getName());
        ActivityArtistMelteNor list = Robolectric.buildActivity(ActivityArtistMelteNor.class, intent).setup().get();
        settle();
        assertTrue(list.getMaterialListFragment() != null);
    }
}
