/*
 * Covers the full-screen media preview and its download pieces. The first two tests open the
 * preview: once from a list of local paths, then closed with Back, and once by tapping a photo in
 * an album timeline after the photo's bytes were put on the test photo host. The third test checks
 * that downloading a URL the host does not have ends in STATE_FAILED with no file written. The
 * last test checks that Back on the download progress dialog fires its cancel listener. Screens
 * are started through their real start helpers, and Robolectric then builds them from the recorded
 * intents.
 */
package com.renvozo.community.album.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;

import com.renvozo.community.album.R;
import com.renvozo.community.album.base.preview.fragment.ProgressDialogFragment;
import com.renvozo.community.album.base.util.DownloadInfo;
import com.renvozo.community.album.base.util.DownloadManager2;
import com.renvozo.community.album.base.util.DownloadStateEnum;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The publish screen previews the picked photos full screen (startWithPaths); Back closes it. */
@RunWith(RobolectricTestRunner.class)
public class MelveBexMediaPreviewActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    @Test
    public void pickedPhotosOpenInThePreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A real 40×30 JPEG is written into the cache dir, so the preview is handed a decodable
        // file at the path it receives.
        File photo = new File(app.getCacheDir(), "preview.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity publish = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 0 points at the only path in the list.
        MelveBexMediaPreviewActivity.Companion.startWithPaths(publish, Arrays.asList(photo.getAbsolutePath()), 0, false);
        Intent started = shadowOf(publish).getNextStartedActivity();
        assertEquals(MelveBexMediaPreviewActivity.class.getName(), started.getComponent().getClassName());
        MelveBexMediaPreviewActivity preview = Robolectric.buildActivity(MelveBexMediaPreviewActivity.class, started).setup().get();
        // Fragment transactions are posted to the main looper; idling commits them before the
        // container is checked for a fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(preview.getSupportFragmentManager().findFragmentById(R.id.melveBexPreviewFragmentContainer));
        preview.onBackPressed();
        // Back may finish the screen through posted work, so the looper is idled before
        // isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aPhotoOfAnAlbumPostOpensInThePreview() throws Exception {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The photo's bytes are PUT to the photo host first; later the timeline and the preview
        // fetch them from this same URL.
        java.net.HttpURLConnection put = (java.net.HttpURLConnection) new java.net.URL("https://photocdn.example/swim.jpg").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(jpeg.toByteArray());
        // A 200 shows the host accepted the bytes. Without them, the preview's image load below
        // would never produce a bitmap.
        assertEquals(200, put.getResponseCode());
        long albumId = community.album("album/create.json", "album_name=Trip").get("album_id").getAsLong();
        // as the publish sends a photo: the upload host's answer as its encoded_url, with its size
        community.album("album/feed/create.json", "album_id=" + albumId + "&text=swim&medias=" + java.net.URLEncoder.encode(
                "[{\"encoded_url\":\"{\\\"url\\\":\\\"https://photocdn.example/swim.jpg\\\"}\",\"width\":64,\"height\":48}]", "UTF-8"));
        // The detail screen is reached through the app's own entry point, so its intent carries
        // whatever extras that entry point sets.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        com.renvozo.mtxx.MTXXFunction.startMelveBexDetail(home, albumId, 0);
        Activity detail = Robolectric.buildActivity(com.renvozo.community.album.ui.detail.MelveBexDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        androidx.recyclerview.widget.RecyclerView timeline = detail.findViewById(R.id.melveBexRecyclerView);
        // A RecyclerView creates view holders only during layout, so each poll measures and lays
        // out the list at 480×1600 until position 0 is bound with the fetched feed.
        SignedInCommunity.waitFor(() -> {
            timeline.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1600, android.view.View.MeasureSpec.EXACTLY));
            timeline.layout(0, 0, 480, 1600);
            return timeline.findViewHolderForAdapterPosition(0) != null;
        });
        // Clicking the first post's cover view is what starts the preview; the intent it records
        // is checked and built next.
        timeline.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.melveBexDetailSingleVideoCoverIv).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(MelveBexMediaPreviewActivity.class.getName(), started.getComponent().getClassName());
        MelveBexMediaPreviewActivity preview = Robolectric.buildActivity(MelveBexMediaPreviewActivity.class, started).setup().get();
        uk.co.senab.photoview.PhotoView photo = preview.findViewById(R.id.previewMediaView);
        // The image loads asynchronously. A BitmapDrawable in the PhotoView means the uploaded
        // JPEG was fetched and decoded.
        SignedInCommunity.waitFor(() -> photo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void anOriginalTheHostNoLongerHasIsNotSaved() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        // Nothing was ever put at this URL. The returned LiveData carries the download's changing
        // DownloadInfo.
        MutableLiveData<DownloadInfo> download = DownloadManager2.INSTANCE.startDownload("https://photocdn.example/gone.jpg", target.getAbsolutePath(), 1f, null);
        // The wait ends on any state other than downloading, so it does not depend on how quickly
        // the failure arrives; the asserts then demand FAILED and no file at the target.
        SignedInCommunity.waitFor(() -> download.getValue() != null && download.getValue().getState() != DownloadStateEnum.STATE_DOWNLOADING);
        assertEquals(DownloadStateEnum.STATE_FAILED, download.getValue().getState());
        assertFalse(target.exists());
    }

    @Test
    public void backOnTheDownloadProgressCancelsTheDownload() {
        // Any FragmentActivity can host the dialog, because only the dialog's own Back handling is
        // under test.
        FragmentActivity preview = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProgressDialogFragment progress = new ProgressDialogFragment();
        // A one-element array gives the lambda a flag it can set and the test can read afterwards.
        boolean[] cancelled = new boolean[1];
        progress.setCancelListener(() -> {
            cancelled[0] = true;
            // The cancel listener is a Kotlin function type returning Unit, so the Java lambda has
            // to return Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });
        progress.show(preview.getSupportFragmentManager(), "progress_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        // Back is sent to the dialog itself, not to the activity, because the dialog is what
        // should call the cancel listener.
        progress.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }
}
