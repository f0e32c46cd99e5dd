/*
 * Drives the video editor's album activities under Robolectric. In each album test a bare caller
 * Activity starts an album through its launch method, open replays the captured intent, and the
 * test checks which page fragment is showing or what the album hands on. The home album's selected
 * strip passes a picked photo to VideoEditActivity. The video album opens on its music-extraction
 * page or its single-photo page, and a gallery provider registered for the media store feeds the
 * video page and the folder list. A probed video wider than the editor allows is scaled on import.
 */
package com.renvozo.videoedit.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.toolcollection.videoeditor.StartRun;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.media.tools.editor.MTMVVideoEditor;
import com.renvozo.video.util.VideoBean;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.edit.VideoEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import album.AlbumSelectedFragment;
import album.MediaGridFragment;
import video.flashback.FlashbackListener;
import video.flashback.ImportVideoFactory;
import video.flashback.VideoInfoProbe;

/** The video editor's albums open on the page their caller asks for and hand picks on. */
@RunWith(RobolectricTestRunner.class)
public class VideoAlbumsTest {

    /**
     * Replays the intent the caller last started into a fully set-up album, then idles the main
     * looper so that fragment transactions posted during setup have run before the caller inspects
     * the pages.
     */
    private static <T extends androidx.fragment.app.FragmentActivity> T open(Activity caller, Class<T> cls) {
        T album = Robolectric.buildActivity(cls, shadowOf(caller).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return album;
    }

    /**
     * A page counts as shown only when a fragment exists under the tag, is added and is not
     * hidden, so a page that exists but is hidden does not count.
     */
    private static boolean shows(androidx.fragment.app.FragmentActivity album, String tag) {
        Fragment page = album.getSupportFragmentManager().findFragmentByTag(tag);
        return page != null && page.isAdded() && !page.isHidden();
    }

    @Test
    public void homeAlbumHandsPickedPhotosToTheVideoEditor() throws Exception {
        // Storage permissions are granted before the album starts, so its setup finds them already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PageAlbumActivity.launch(home, true, true);
        PageAlbumActivity album = open(home, PageAlbumActivity.class);
        assertTrue(shows(album, "PageThumbnailFragment"));

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.CYAN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageInfo photo = new ImageInfo();
        photo.setImagePath(file.getPath());
        photo.setWidth(64);
        photo.setHeight(48);
        AlbumSelectedFragment selected = null;
        // The selected strip is a child fragment of the thumbnail page. The loop keeps the last
        // AlbumSelectedFragment it finds, and selected stays null if there is none.
        for (Fragment child : album.getSupportFragmentManager().findFragmentByTag("PageThumbnailFragment")
                .getChildFragmentManager().getFragments()) {
            if (child instanceof AlbumSelectedFragment) {
                selected = (AlbumSelectedFragment) child;
            }
        }
        // addImage is expected to accept the photo; its second argument is passed as null.
        assertTrue(selected.addImage(photo, null));
        // The confirm button ignores a tap within 500 ms of the last one (wall clock).
        Thread.sleep(550);
        selected.getView().findViewById(R.id.tv_start_edit).performClick();
        Intent editing = null;
        // The editor intent comes after work off the main thread, so the loop idles the looper
        // every 50 ms for up to 100 rounds, about 5 s, and stops once an intent appears.
        for (int i = 0; i < 100 && editing == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            editing = shadowOf(album).getNextStartedActivity();
        }
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, editing).setup().get();
        // The editor's first media item keeps the picked photo's path, and isFromHomeClick reports
        // the start from home.
        assertEquals(file.getPath(), editor.getMedia().get(0).getImagePath());
        assertTrue(editor.isFromHomeClick());
    }

    @Test
    public void videoAlbumOpensForMusicExtractionOrForOnePhoto() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();

        // Request code 7, with the cache directory as the output folder; the page shown must be
        // the extraction one and the title must be the all-videos string.
        VideoAlbumActivity.launchForExtractMusic(editor, 7, RuntimeEnvironment.getApplication().getCacheDir().getPath());
        VideoAlbumActivity videos = open(editor, VideoAlbumActivity.class);
        assertTrue(shows(videos, "VideoThumbnailAndExtractFragment"));
        assertEquals(videos.getString(R.string.meitu_album_all_video),
                ((TextView) videos.findViewById(R.id.tv_title)).getText().toString());

        // The same caller starts a second album with request code 8, which must open on the
        // single-photo page.
        VideoAlbumActivity.launchForImageSelect(editor, 8, false, false);
        VideoAlbumActivity photos = open(editor, VideoAlbumActivity.class);
        assertTrue(shows(photos, "ImageThumbnailAndSelectOneFragment"));
    }

    @Test
    public void homeAlbumListsThePhonesVideoOnItsVideoPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both files go into the public DCIM/Camera folder, so the photo and the video share one
        // folder.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File photo = new File(camera, "IMG_1.jpg");
        File video = new File(camera, "VID_1.mp4");
        // The files hold only zero bytes of set sizes; type and shape reach the album through the
        // rows added to the gallery provider below.
        java.nio.file.Files.write(photo.toPath(), new byte[2048]);
        java.nio.file.Files.write(video.toPath(), new byte[4096]);
        StartRun.Gallery media = new StartRun.Gallery();
        media.onCreate();
        // Registering the Gallery under MediaStore.AUTHORITY makes media-store queries through the
        // resolver reach this provider.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, media);
        // One row is added for the photo and one for the video, so the video page should list only
        // the second.
        media.add("images", photo, "image/jpeg", 64, 48, 0);
        media.add("video", video, "video/mp4", 64, 48, 5000);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PageAlbumActivity.launch(home, true, true);
        PageAlbumActivity album = open(home, PageAlbumActivity.class);
        RecyclerView videos = null;
        for (Fragment page : album.getSupportFragmentManager().findFragmentByTag("PageThumbnailFragment")
                .getChildFragmentManager().getFragments()) {
            // The video page is the MediaGridFragment whose PAGE_TYPE argument is 1.
            if (page instanceof MediaGridFragment && page.getArguments().getInt("PAGE_TYPE") == 1) {
                videos = page.getView().findViewById(R.id.recycle_view);
            }
        }
        // Copied into an effectively final local so that the lambdas below can use it.
        RecyclerView list = videos;
        com.renvozo.mtcommunity.CommunityServer.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // Only the video row is listed, not the photo.
        assertEquals(1, list.getAdapter().getItemCount());
        // its folder list: all items, then the camera folder once (its photo and its video bucket are one)
        assertEquals(2, com.renvozo.album2.util.MediaUtil.getImageBuckets(album, true, false).size());

        // back shows the folder list, each folder with its item count
        album.findViewById(R.id.iv_back).performClick();
        com.renvozo.mtcommunity.CommunityServer.idleUntil(() -> album.findViewById(R.id.tv_album_count) != null);
        TextView count = album.findViewById(R.id.tv_album_count);
        // The row's view holds its BucketInfo as its tag, and the count shown must be that
        // folder's count formatted with the string resource.
        BucketInfo folder = (BucketInfo) ((View) count.getParent()).getTag();
        assertEquals(album.getString(R.string.meitu_app__video_edit_album_count, folder.getCount()), count.getText().toString());
    }

    @Test
    public void aVideoTooWideForTheEditorIsImportedAtItsOwnShape() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[4096]);
        // The shadow retriever answers for this path with the given width, height and duration, so
        // the probe sees a 2560 by 1080 clip of 3000 ms.
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "2560");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // what the album's selected strip does with a picked video too large for the editor
        VideoBean bean = VideoInfoProbe.probeAndReport(video.getAbsolutePath());
        // At 2560 wide the clip is over the editor's limit, so fitsMaxResolution is false and the
        // import has to scale it.
        assertFalse(VideoInfoProbe.fitsMaxResolution(bean));
        java.util.List<Integer> results = new java.util.ArrayList<>();
        // Only onResult is recorded; the other callbacks are left empty.
        ImportVideoFactory.importVideo(bean, VideoInfoProbe.getDefaultTargetPath(video.getAbsolutePath()), new FlashbackListener() {
            @Override
            public void onCanceled(MTMVVideoEditor editor) {
            }

            @Override
            public void onBegan(MTMVVideoEditor editor) {
            }

            @Override
            public void onProgress(MTMVVideoEditor editor, int progress) {
            }

            @Override
            public void onResult(int result) {
                results.add(result);
            }
        });
        // onResult must have come exactly once before importVideo returned, since the list is
        // checked right after the call.
        assertEquals(1, results.size());
        // the output is scaled down to 1920 wide and keeps the source's 2560:1080 shape
        assertEquals(1920, bean.getOutputWidth());
        // 1080 × 1920 / 2560 = 810, so the height takes the same 0.75 scale as the width.
        assertEquals(810, bean.getOutputHeight());
    }
}
