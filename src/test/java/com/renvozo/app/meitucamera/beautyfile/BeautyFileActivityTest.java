/*
 * Opens the beauty profile through JalroTroLauncher.openBeautyFileFromEdit from a plain activity
 * while a user is signed in on the CommunityServer rule. It builds BeautyFileActivity from the
 * started intent. Pressing the finish button must close the page and return RESULT_OK.
 */
package com.renvozo.app.meitucamera.beautyfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.bridge.JalroTroLauncher;

import com.renvozo.app.meitucamera.R;
import com.renvozo.mtcommunity.CommunityServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The beauty profile of the signed-in user opens from the editor's launcher and its finish button returns OK to it. */
@RunWith(RobolectricTestRunner.class)
public class BeautyFileActivityTest {
    /**
     * As a JUnit rule, a fresh server is set up for each test.
     */
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void openedFromTheEditorFinishReturnsOk() throws Exception {
        // Signing in happens before the launcher runs, so the page opens for a signed-in user.
        server.signIn("beauty-token", "mia");
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        JalroTroLauncher.openBeautyFileFromEdit(editor);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(BeautyFileActivity.class.getName(), intent.getComponent().getClassName());

        BeautyFileActivity profile = Robolectric.buildActivity(BeautyFileActivity.class, intent).setup().get();
        profile.findViewById(R.id.beauty_file_finish).performClick();
        assertTrue(profile.isFinishing());
        // The shadow reports the result code the page set before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
    }
}
