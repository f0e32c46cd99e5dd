/*
 * Builds the album publish screen with one picked JPEG and an AlbumBean passed as extras, then
 * types a description and presses upload. It then scans the services Robolectric recorded for the
 * UploadFeedService intent that carries the feed. It checks that this intent holds the rule's
 * account string as the access token, and that the album detail screen was started next. The
 * upload itself is never run; only the recorded intents are inspected.
 */
package com.renvozo.community.album.ui.publish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.renvozo.community.album.R;
import com.renvozo.community.album.base.upload.UploadFeedService;
import com.renvozo.community.album.bean.AlbumBean;
import com.renvozo.community.album.ui.detail.MelveBexDetailActivity;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Posting picked photos into a private album: the upload service gets the feed and the user's token. */
@RunWith(RobolectricTestRunner.class)
public class MelveBexPublishActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    @Test
    public void uploadQueuesTheFeedWithTheUsersTokenAndOpensTheTimeline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The album exists only as an extra, with id 42 and the name "Family"; no server album is
        // needed, because the test stops at the recorded intents.
        AlbumBean album = new AlbumBean();
        album.setAlbumId(42);
        album.setAlbumName("Family");
        ArrayList<String> images = new ArrayList<>();
        images.add(photo.getAbsolutePath());
        // The extra keys must be the ones the activity reads its picked images and album from.
        Intent intent = new Intent(app, MelveBexPublishActivity.class)
                .putStringArrayListExtra("image_list", images)
                .putExtra("album_bean", album);
        MelveBexPublishActivity activity = Robolectric.buildActivity(MelveBexPublishActivity.class, intent).setup().get();
        // Idling lets setup work the screen posted to the main looper finish before the
        // description is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.melveBexPublishDescEt)).setText("Sunday");

        activity.findViewById(R.id.melveBexPublishUploadBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent upload = null;
        // getNextStartedService pops recorded intents one at a time. The loop drains them all and
        // keeps the last one that matches the upload service with the feed extra. If nothing
        // matches, upload stays null and the next line fails.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (UploadFeedService.class.getName().equals(i.getComponent().getClassName()) && i.hasExtra("EXTRA_UPLOAD_FEED")) {
                upload = i;
            }
        }
        // "album-owner" is the string the rule was built with, so the service is handed the
        // signed-in user's token.
        assertEquals("album-owner", upload.getStringExtra("EXTRA_ACCOUNT_ACCESS_TOKEN"));
        // After queuing the upload, the screen goes on to the album detail (timeline) activity.
        assertEquals(MelveBexDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
