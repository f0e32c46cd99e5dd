/*
 * Drives the text editor as its static launcher starts it, then checks a tap on Post through what
 * the EventBus delivers. A small JPEG written to the cache dir is passed as the picture, and the
 * recorded for-result intent is replayed into a built SaveAndSharePublishActivity. The Texts
 * subscriber collects each PublishText posted while it is registered. The test asserts that
 * exactly one arrives, with the typed content and its flag set, and that the editor is finishing.
 */
package com.renvozo.mtcommunity.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;

import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import storage.StorageUtil;

/** The save-and-share page's text editor (no screen of the tree opens it: its own launcher): Post hands the text on as posted. */
@RunWith(RobolectricTestRunner.class)
public class SaveAndSharePublishActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("share-token");

    /**
     * Subscriber for EventBus. It is registered on the default bus before the click and
     * unregistered afterwards, because the default bus is a process-wide singleton that would
     * otherwise keep the instance across tests.
     */
    public static class Texts {
        final List<PublishText> seen = new ArrayList<>();

        @Subscribe
        public void on(PublishText text) {
            // Appends in delivery order. A plain @Subscribe runs on the posting thread, so the
            // list is already filled when performClick returns.
            seen.add(text);
        }
    }

    @Test
    public void postHandsOnTheText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the post needs mounted storage with room (Robolectric's reports neither until told)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the storage root 100_000 blocks, 50_000 free and 50_000 available, so a free-space
        // check on that path finds room.
        ShadowStatFs.registerStats(StorageUtil.getStorageRoot(), 100_000, 50_000, 50_000);
        File saved = new File(app.getCacheDir(), "saved.jpg");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            // A 60x80 ARGB bitmap compressed at quality 90, which gives the editor a real JPEG
            // file at the saved path.
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity share = Robolectric.buildActivity(Activity.class).setup().get();
        // The launcher starts the editor for a result from the share activity; nothing of the
        // editor runs until that intent is read back below.
        SaveAndSharePublishActivity.startPublishActivity(share, "", "Say something", saved.getAbsolutePath(), "Post", 0, false, 0, false);
        // Pops the recorded intent, which carries the extras the launcher put.
        Intent started = shadowOf(share).getNextStartedActivityForResult().intent;
        ActivityController<SaveAndSharePublishActivity> editor = Robolectric.buildActivity(SaveAndSharePublishActivity.class, started).setup();
        Texts texts = new Texts();
        // Registered after setup, so only texts posted by the click are counted.
        EventBus.getDefault().register(texts);
        try {
            ((EditText) editor.get().findViewById(R.id.community_save_share_post_publish_content_et)).setText("lake at dawn");
            editor.get().findViewById(R.id.community_save_share_publish_post_ll).performClick();
            // Exactly one: a second post on one click fails here.
            assertEquals(1, texts.seen.size());
            assertEquals("lake at dawn", texts.seen.get(0).getContent());
            assertTrue(texts.seen.get(0).isFlagged());
            // Post also closes the editor.
            assertTrue(editor.get().isFinishing());
        } finally {
            // Unregistering in finally keeps a failed assert from leaving the subscriber on the
            // shared default bus.
            EventBus.getDefault().unregister(texts);
            editor.pause().stop().destroy();
        }
    }
}
