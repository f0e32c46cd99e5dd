/*
 * Drives the tag editor the way a composer screen would: startAddTagActivity is called from a
 * plain activity, the intent it starts for a result is captured, and the editor is built from that
 * intent. One test writes a small JPEG to the cache and passes its path twice with start page 1
 * and request code 7, then clicks finish and reads the returned page and tags. The other test
 * passes an empty photo list and expects the editor to finish during onCreate.
 */
package com.renvozo.mtcommunity.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.renvozo.mtcommunity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Tagging the composer's photos: the editor pages through them and hands the tags and page back on finish. */
@RunWith(RobolectricTestRunner.class)
public class CommunityAddTagActivityTest {

    @Test
    public void finishReturnsTheTagsAndThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "tag.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40x30 JPEG is written so the editor has a decodable photo at the path it is
            // given.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity composer = Robolectric.buildActivity(Activity.class).setup().get();
        // The same path listed twice makes two pages, so start page 1 is a valid second page;
        // request code 7 must come back on the started request.
        CommunityAddTagActivity.startAddTagActivity(composer, Arrays.asList(photo.getAbsolutePath(), photo.getAbsolutePath()), null, 7, 1);
        ShadowActivity.IntentForResult started = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        CommunityAddTagActivity editor = Robolectric.buildActivity(CommunityAddTagActivity.class, started.intent).setup().get();
        // Idling the main looper runs the editor's posted work before the finish button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();

        editor.findViewById(R.id.meitu_app__add_tag_finish).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // No paging happens, so the start page 1 should come back unchanged; the default -1 would
        // show the extra is missing.
        assertEquals(1, result.getIntExtra("RESULT_EXTRA_KEY_INDEX", -1));
        assertTrue(result.hasExtra("RESULT_EXTRA_KEY_TAG_LIST"));
    }

    @Test
    public void noPhotosClosesTheEditor() {
        Activity composer = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityAddTagActivity.startAddTagActivity(composer, Arrays.asList(), null, 7, 0);
        Intent started = shadowOf(composer).getNextStartedActivityForResult().intent;
        // a page that finishes in onCreate is not started (the system goes on to onDestroy)
        CommunityAddTagActivity editor = Robolectric.buildActivity(CommunityAddTagActivity.class, started).create().get();
        assertTrue(editor.isFinishing());
    }
}
