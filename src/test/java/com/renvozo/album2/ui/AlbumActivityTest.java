/*
 * Runs the album screen under Robolectric. Three of the tests open it the way the home does,
 * through CameraLauncher.openAlbumWithCallback on a plain activity, and build AlbumActivity from
 * the captured intent. Those three first grant storage permissions and mount external storage. The
 * ones that need photos register a StartRun.Gallery under the MediaStore authority and add files
 * to it, so the album's media queries see them. Results travel back by feeding one activity's
 * result intent into another's shadow, as the system would deliver them. The last test hosts the
 * selector fragment in SelectorHost instead of the album.
 */
package com.renvozo.album2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mt.mtxx.mtxx.beauty.BeautyMainActivity;
import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.purecolor.PureColorActivity;
import com.renvozo.album2.widget.GridViewWithHeaderAndFooter;
import com.renvozo.framework.R;
import com.renvozo.toolcollection.videoeditor.StartRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import app.async.CameraLauncher;

/** The home's album hands a picked solid-colour background back, and on to the beauty hub the home asked for. */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Test
    public void aPureColourBackgroundIsPickedAndHandedBackToTheTool() throws Exception {
        // Permissions and the mounted state are set before any screen is built, so the screens see
        // them from creation on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // As the home's beautify button: one photo, for request 12.
        CameraLauncher.openAlbumWithCallback(home, 0, 2, false, 12, null);
        Intent albumIntent = shadowOf(home).getNextStartedActivity();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        // Idling the main looper runs the work the album posted during setup, before the
        // pure-colour tap below.
        shadowOf(Looper.getMainLooper()).idle();

        album.findViewById(R.id.view_pure_color).performClick();
        Intent pick = shadowOf(album).getNextStartedActivity();
        assertEquals(PureColorActivity.class.getName(), pick.getComponent().getClassName());
        PureColorActivity colours = Robolectric.buildActivity(PureColorActivity.class, pick).setup().get();
        RecyclerView list = colours.findViewById(R.id.rv_color);
        // Measuring and laying out the list by hand makes its view holders exist, so that position
        // 2, the third colour, can be found and clicked.
        list.measure(1080, 200);
        list.layout(0, 0, 1080, 200);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        colours.findViewById(R.id.btn_next).performClick();
        // The page finishes only after work that needs real time to complete. The loop waits up to
        // 100 × 50 ms, about five seconds, and idles the main looper each round so that posted
        // results can run.
        for (int i = 0; i < 100 && !colours.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent picked = shadowOf(colours).getResultIntent();
        String path = picked.getStringExtra("key_pick_pure_color_in_album_result_path");
        assertTrue(new File(path).exists());
        // Decoding the file to a positive width shows that it holds a real image, not just an
        // empty file.
        assertTrue(BitmapFactory.decodeFile(path).getWidth() > 0);

        // The colour page's result is delivered back to the album for the same intent that started
        // it, as the system would on return.
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, picked);
        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        // The album hands the path on under a different key than the one the colour page used.
        assertEquals(path, shadowOf(album).getResultIntent().getStringExtra("key_take_photo_in_album_result_path"));
        // The home asked for beautify (12): the picture goes on to the beauty hub.
        Intent hub = shadowOf(album).getNextStartedActivity();
        assertEquals(BeautyMainActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals(path, hub.getStringExtra("extra_edit_image_filepath"));
    }

    /**
     * The embellish entrance's album (1) opens on the Camera photos, with its ad row over the grid and the first-use
     * guide, even when its photos are loaded before the grid is laid out.
     */
    @Test
    public void theEmbellishAlbumOpensOnItsPhotos() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The photo sits in DCIM/Camera, so it belongs to the Camera folder that the album lists
        // after All items.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File photo = new File(camera, "IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 300×400 JPEG is written so it can be decoded, and the same size is given to
            // the provider row below.
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // onCreate is called by hand before the provider is registered, and the album only queries
        // it after it is built further down.
        StartRun.Gallery media = new StartRun.Gallery();
        media.onCreate();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        media.add("images", photo, "image/jpeg", 300, 400, 0);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CameraLauncher.openAlbumWithCallback(home, 0, 1, false, 11, null);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Its albums: Camera (after All items) opens on its photo, which loads at once, as the tap shows the grid.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AdapterView<?> albums = album.findViewById(R.id.album_list);
        // Position 1 is the Camera folder, position 0 being All items. A null view is enough for
        // the click to reach the list's item listener.
        albums.performItemClick(null, 1, albums.getAdapter().getItemId(1));
        shadowOf(Looper.getMainLooper()).idle();
        GridViewWithHeaderAndFooter grid = album.findViewById(R.id.grid_thumbs);
        assertFalse(album.isFinishing());
        // Exactly one header row sits over the grid.
        assertEquals(1, grid.getHeaderViewCount());
        // Index 0 of the original adapter is the first photo, not the header row.
        assertEquals(photo.getPath(), ((ImageInfo) grid.getOriginalAdapter().getItem(0)).getImagePath());
    }

    /** Each folder of photos is its own album, with its own count, after All items. */
    @Test
    public void eachPhotoFolderIsListedAsItsOwnAlbum() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StartRun.Gallery media = new StartRun.Gallery();
        media.onCreate();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Two photos under Camera and one under Trips give two folders, with counts 2 and 1.
        for (String name : new String[]{"Camera/IMG_1.jpg", "Camera/IMG_2.jpg", "Trips/IMG_3.jpg"}) {
            File photo = new File(dcim, name);
            photo.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            media.add("images", photo, "image/jpeg", 30, 40, 0);
        }

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CameraLauncher.openAlbumWithCallback(home, 0, 1, false, 11, null);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter albums = ((GridViewWithHeaderAndFooter) album.findViewById(R.id.album_list)).getOriginalAdapter();
        // Three entries: All items first, then one per folder. So Camera at 1 holds 2 photos and
        // the folder at 2 holds 1.
        assertEquals(3, albums.getCount());
        assertEquals("Camera", ((BucketInfo) albums.getItem(1)).getBucketName());
        assertEquals(2, ((BucketInfo) albums.getItem(1)).getCount());
        assertEquals(1, ((BucketInfo) albums.getItem(2)).getCount());
    }

    /** A host that takes the selector strip's taps but is not the album. */
    public static class SelectorHost extends FragmentActivity implements AlbumSelectorFragment.OnSelectorClickListener {
        @Override
        public void onConfirmSelection() {
        }

        @Override
        public void onUriPicked(Uri image) {
        }
    }

    /** The selector strip opens in a host other than the album, with its own empty selection. */
    @Test
    public void theSelectorStripOpensInAnotherHost() {
        SelectorHost host = Robolectric.buildActivity(SelectorHost.class).setup().get();
        AlbumSelectorFragment selector = AlbumSelectorFragment.newInstance(-1, 0);
        // commitNow adds the fragment synchronously, so it is already resumed when the next line
        // checks it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, selector).commitNow();

        assertTrue(selector.isResumed());
        assertTrue(selector.getSelectedImages().isEmpty());
    }
}
