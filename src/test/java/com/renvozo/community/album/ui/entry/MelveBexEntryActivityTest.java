/*
 * Drives the private album entry screen, opened from MTXXFunction.startPirvateAlbumgActivity,
 * against the signed-in test community. The tests check the album list and its counts, and the
 * create dialog's Done button, which a touch cannot trigger until a name is typed. They also check
 * creation with the invite option, which launches a share chooser, and creation of a first album
 * through the album picker with two photos from a fake MediaStore. The helpers tap and tapItem
 * deliver input as a user would: a real touch at the view's window position, and an item click
 * after a wall-clock pause.
 */
package com.renvozo.community.album.ui.entry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.AdapterView;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renvozo.album2.ui.AlbumActivity;

import com.renvozo.community.album.ui.publish.MelveBexPublishActivity;
import com.renvozo.community.album.util.AlbumConfig;
import com.renvozo.mtcommunity.SignedInCommunity;
import com.renvozo.toolcollection.videoeditor.StartRun;
import com.renvozo.mtxx.MTXXFunction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/** The private albums' entry, opened as the home's private album function opens it, for a signed-in user: the albums list, and a new album is named (Done does nothing before a name is typed); one with friends invited is shared. */
@RunWith(RobolectricTestRunner.class)
public class MelveBexEntryActivityTest {

    /**
     * Each test starts with the user album-owner signed in to the test community.
     */
    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    @Test
    public void entryListsTheUsersAlbumsWithTheirCounts() throws Exception {
        community.album("album/create.json", "album_name=Home");
        // Trip is created after Home, so with newest first Trip is row 0 and Home is row 1.
        long albumId = community.album("album/create.json", "album_name=Trip").get("album_id").getAsLong();
        community.album("album/feed/create.json", "album_id=" + albumId + "&text=lake&medias="
                + URLEncoder.encode("[{\"url\":\"https://photocdn.example/lake.jpg\",\"type\":1}]", "UTF-8"));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MTXXFunction.startPirvateAlbumgActivity(home);
        MelveBexEntryActivity entry = Robolectric.buildActivity(MelveBexEntryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView albums = entry.findViewById(com.renvozo.community.album.R.id.melveBexRecyclerView);
        // Rows appear only after the asynchronous load, so each poll measures and lays out the
        // list again until row 0 has a view holder.
        SignedInCommunity.waitFor(() -> {
            albums.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            albums.layout(0, 0, 480, 800);
            return albums.findViewHolderForAdapterPosition(0) != null;
        });
        // both albums show on the screen, the newest first
        assertEquals("Home", ((TextView) albums.findViewHolderForAdapterPosition(1).itemView.findViewById(com.renvozo.community.album.R.id.melveBexEntryItemNameTv)).getText().toString());
        View row = albums.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Trip", ((TextView) row.findViewById(com.renvozo.community.album.R.id.melveBexEntryItemNameTv)).getText().toString());
        // The count line follows the single photo post created above: one photo, no videos.
        assertEquals("1 photos, 0 videos", ((TextView) row.findViewById(com.renvozo.community.album.R.id.melveBexEntryItemCountTv)).getText().toString());
    }

    @Test
    public void createNamesTheAlbumAndOpensThePicker() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MTXXFunction.startPirvateAlbumgActivity(home);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(MelveBexEntryActivity.class.getName(), started.getComponent().getClassName());
        MelveBexEntryActivity entry = Robolectric.buildActivity(MelveBexEntryActivity.class, started).setup().get();
        // Waits until the create button exists and is enabled, which the screen reaches only after
        // loading.
        SignedInCommunity.waitFor(() -> entry.findViewById(com.renvozo.community.album.R.id.melveBexCreateBtn) != null
                && entry.findViewById(com.renvozo.community.album.R.id.melveBexCreateBtn).isEnabled());
        View create = entry.findViewById(com.renvozo.community.album.R.id.melveBexCreateBtn);
        assertTrue(create.isEnabled());

        // A first album: its name, then the app's album picker opens for the album's photos.
        create.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The create dialog is a child of the screen's first fragment, registered under the tag
        // create_dialog.
        DialogFragment dialog = (DialogFragment) entry.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("create_dialog");
        assertNotNull(dialog);
        // Views inside the dialog are looked up in the dialog's own window, not the activity's.
        View sheet = dialog.getDialog().getWindow().getDecorView();
        // no name yet: Done is off, and a finger on it opens nothing
        View done = sheet.findViewById(com.renvozo.community.album.R.id.melveBexDialogDoneBtn);
        // A real touch, not performClick: performClick calls the listener even on a disabled view,
        // while a touch on a disabled view clicks nothing.
        tap(done);
        assertFalse(done.isEnabled());
        assertNull(shadowOf(entry).getNextStartedActivity());
        ((EditText) sheet.findViewById(com.renvozo.community.album.R.id.melveBexDialogEt)).setText("Family");
        // With a name typed, Done is enabled, so the same touch now starts the picker.
        tap(done);
        Intent picker = shadowOf(entry).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("Family", picker.getStringExtra("album_name"));
        // The picker is asked for multiple selection, and the typed name travels as album_name.
        assertTrue(picker.getBooleanExtra("isMultipleSelected", false));
    }

    @Test
    public void aFurtherAlbumIsCreatedByAFingerOnDoneOnceNamed() throws Exception {
        // Glide (one for the process) would keep its downloads in an earlier test's cache folder, which the file provider doesn't hand out
        Glide.tearDown();
        // One album already exists, so the one created below is not the user's first.
        community.album("album/create.json", "album_name=Home");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MTXXFunction.startPirvateAlbumgActivity(home);
        MelveBexEntryActivity entry = Robolectric.buildActivity(MelveBexEntryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView albums = entry.findViewById(com.renvozo.community.album.R.id.melveBexRecyclerView);
        // Waits until the list adapter holds more than one item before opening the dialog.
        SignedInCommunity.waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getItemCount() > 1);
        entry.findViewById(com.renvozo.community.album.R.id.melveBexCreateBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ((DialogFragment) entry.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .findFragmentByTag("create_dialog")).getDialog().getWindow().getDecorView();
        ((EditText) sheet.findViewById(com.renvozo.community.album.R.id.melveBexDialogEt)).setText("Trips");
        // Idling lets the text change reach the dialog before Done's label is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Done's word is the checked choice's
        TextView done = sheet.findViewById(com.renvozo.community.album.R.id.melveBexDialogDoneBtn);
        // The expected label is read from the same string resource, so the check does not depend
        // on the wording.
        assertEquals(entry.getString(com.renvozo.community.album.R.string.private_album_create_and_invite_friends), done.getText().toString());
        // a finger on Done where the dialog shows it (the dialog kept its width once the name's error line went)
        tap(done);
        // Creation is asynchronous. Once something has been started, the service's album list must
        // have the new name first.
        SignedInCommunity.waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
        assertEquals("Trips", community.album("album/user/get_user_album_list.json", "").getAsJsonArray("albums")
                .get(0).getAsJsonObject().get("album_name").getAsString());

        // "Create and invite friends" (checked) also shares the album, beside its page: its title, link and the default share picture
        Intent[] chooser = new Intent[1];
        // Each poll drains every started activity and keeps the last chooser, since the album's
        // page is started alongside it.
        SignedInCommunity.waitFor(() -> {
            for (Intent next; (next = shadowOf(entry).getNextStartedActivity()) != null; ) {
                chooser[0] = Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : chooser[0];
            }
            return chooser[0] != null;
        });
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the configured share text, then a space, then the download link.
        assertEquals(AlbumConfig.INSTANCE.getH5ShareText() + " https://sj.qq.com/myapp/detail.htm?apkName=com.mt.mtxx.mtxx", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is handed over as a content URI served by a provider, not as a file path.
        assertEquals("content", picture.getScheme());
        // The shared stream's bytes must equal those of the default share picture downloaded from
        // the test CDN.
        try (InputStream shared = entry.getContentResolver().openInputStream(picture);
             InputStream served = new URL("http://cdn.example/api/res/imageurl/weixin-normal-share.jpg").openStream()) {
            assertArrayEquals(served.readAllBytes(), shared.readAllBytes());
        }
    }

    @Test
    public void aFirstAlbumIsCreatedWithTwoPickedPhotos() throws Exception {
        // Grants storage permissions so the picker can list the device's media.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Photos go under DCIM/Camera so the picker shows them in the camera folder.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        StartRun.Gallery media = new StartRun.Gallery();
        media.onCreate();
        // Registers the fake gallery under the MediaStore authority, so the picker's media queries
        // reach it.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, media);
        for (String name : new String[]{"IMG_1.jpg", "IMG_2.jpg"}) {
            File photo = new File(camera, name);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // Writes a real 64×48 JPEG for each file.
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Adds a row for the file to the fake gallery's images table, with its MIME type and
            // 64×48 size.
            media.add("images", photo, "image/jpeg", 64, 48, 0);
        }
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MTXXFunction.startPirvateAlbumgActivity(home);
        MelveBexEntryActivity entry = Robolectric.buildActivity(MelveBexEntryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        SignedInCommunity.waitFor(() -> entry.findViewById(com.renvozo.community.album.R.id.melveBexCreateBtn).isEnabled());
        entry.findViewById(com.renvozo.community.album.R.id.melveBexCreateBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ((DialogFragment) entry.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .findFragmentByTag("create_dialog")).getDialog().getWindow().getDecorView();
        ((EditText) sheet.findViewById(com.renvozo.community.album.R.id.melveBexDialogEt)).setText("Family");
        // A plain click suffices here, since the name is already set.
        sheet.findViewById(com.renvozo.community.album.R.id.melveBexDialogDoneBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the picker lists the phone's folders; the camera folder's two photos, then Start
        AlbumActivity picker = Robolectric.buildActivity(AlbumActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        // Photos are found by their paths among the grid items and tapped in order, first IMG_1
        // and then IMG_2.
        tapItem(picker, com.renvozo.framework.R.id.grid_thumbs, "IMG_1.jpg");
        tapItem(picker, com.renvozo.framework.R.id.grid_thumbs, "IMG_2.jpg");
        // Start passes the picked paths on to the publish page.
        picker.findViewById(com.renvozo.framework.R.id.btn_goPintu).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the album's publish page opens with both photos, for the new album's name
        Intent started = shadowOf(picker).getNextStartedActivity();
        // The name typed in the dialog is carried through the picker to the publish page.
        assertEquals("Family", started.getStringExtra("album_name"));
        MelveBexPublishActivity publish = Robolectric.buildActivity(MelveBexPublishActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.ViewGroup photos = publish.findViewById(com.renvozo.community.album.R.id.melveBexPublishDragSortLyt);
        assertEquals(3, photos.getChildCount()); // the two photos and the add button
        // The paths keep the order in which the photos were tapped.
        assertTrue(started.getStringArrayListExtra("image_list").get(0).endsWith("IMG_1.jpg"));
        assertTrue(started.getStringArrayListExtra("image_list").get(1).endsWith("IMG_2.jpg"));
    }

    /** A finger down and up on the view's middle, where its window shows it, as a user taps it. */
    private static void tap(View view) {
        int[] at = new int[2];
        // Uses window coordinates, since the touch is dispatched to the root view of the same
        // window.
        view.getLocationInWindow(at);
        // The middle point: a view at (100, 200) in its window, 80 wide and 40 high, gives x = 140
        // and y = 220.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and then up at the same point 50 ms later, both with now as the down time, makes
        // one tap; a disabled view consumes both without clicking.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click and anything it posted before the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the shown list's item whose views show text (a folder's name, a photo's path). */
    private static void tapItem(Activity activity, int listId, String text) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at 720×1280 so the lists create and place their
        // item views.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        AdapterView<?> list = null;
        // Among the focusable views with the given id, the last one that is shown wins, so a
        // hidden list with the same id is passed over.
        for (View found : root.getFocusables(View.FOCUS_DOWN)) {
            list = found.getId() == listId && found.isShown() ? (AdapterView<?>) found : list;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their string form, so a photo matches through its path.
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) {
                Thread.sleep(600); // a user's pause (the album drops taps within 300 ms of the last, by the wall clock)
                // getChildAt takes an index among the visible children: item 5, with item 3 the
                // first visible, is child 2.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item's text contains the wanted text.
        throw new AssertionError(text + " not listed");
    }
}
