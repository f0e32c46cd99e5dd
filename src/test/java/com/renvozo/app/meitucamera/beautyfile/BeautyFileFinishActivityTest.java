/*
 * Seeds the signed-in user's beauty profile on the test server, then opens
 * BeautyFileFinishActivity with module_key 0. On that page the finish button is hidden and the
 * close button carries the close label. Tapping close shows a dialog, and its positive button
 * confirms. The test waits for the label to switch to the open text, then reads the profile back
 * from the server and expects status "0".
 */
package com.renvozo.app.meitucamera.beautyfile;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renvozo.app.meitucamera.R;
import com.renvozo.mtcommunity.CommunityServer;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The beauty profile's finish variant (module_key 0) closes the profile on the server after the user confirms. */
@RunWith(RobolectricTestRunner.class)
public class BeautyFileFinishActivityTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void closingTheOpenProfileTurnsItOffOnTheServer() throws Exception {
        server.signIn("finish-token", "lea");
        // Posting to the add endpoint first gives the user an existing profile, so the page opens
        // on one it can close.
        server.post("tool/beauty_profile/add.json", "finish-token", Map.of("fr", "f1", "feature_count", "3",
                "face_object", "50001002", "beauty_value", "0.8"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeautyFileFinishActivity.class);
        intent.putExtra("module_key", 0);
        BeautyFileFinishActivity profile = Robolectric.buildActivity(BeautyFileFinishActivity.class, intent).setup().get();
        // With module_key 0 the finish button must be GONE and only the close control remains.
        assertEquals(View.GONE, profile.findViewById(R.id.beauty_file_finish).getVisibility());
        TextView close = profile.findViewById(R.id.beauty_file_close);
        assertEquals(profile.getString(R.string.meitu_beauty_file_edit_close), close.getText().toString());

        close.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is the one the close tap just opened, and its positive button confirms
        // the close.
        dialog.findViewById(R.id.btn_positive).performClick();
        // The close request finishes asynchronously, so the test waits until the button's label
        // flips to the open text.
        CommunityServer.idleUntil(() -> profile.getString(R.string.meitu_beauty_file_open).equals(close.getText().toString()));
        assertEquals(profile.getString(R.string.meitu_beauty_file_open), close.getText().toString());
        // The server must now report the profile's status as "0", read from data.info.status of
        // the show endpoint.
        assertEquals("0", server.get("tool/beauty_profile/show.json", "finish-token")
                .getAsJsonObject("data").getAsJsonObject("info").get("status").getAsString());
    }
}
