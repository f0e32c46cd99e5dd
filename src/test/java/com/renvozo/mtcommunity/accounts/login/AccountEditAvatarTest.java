/*
 * Signs a user in on CommunityServer, writes a 64×64 JPEG to the cache, and hands its path to the
 * profile edit fragment as a crop result. It then presses save and polls the server's user record
 * until the avatar is a photocdn.example address. Fetching that address must return HTTP 200.
 */
package com.renvozo.mtcommunity.accounts.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Profile edit: a cropped avatar, saved, becomes the user's avatar, the address of the file uploaded. */
@RunWith(RobolectricTestRunner.class)
public class AccountEditAvatarTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void savedAvatarIsTheUploadedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // signIn returns the new user's uid, which the avatar lookups below use.
        long uid = server.signIn("ava-token", "Ava");
        File cropped = new File(app.getCacheDir(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            // A blank 64×64 bitmap is enough, because only the upload and the returned address are
            // checked.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AccountsInfoActivity info = Robolectric.buildActivity(AccountsInfoActivity.class,
                new Intent(app, AccountsInfoActivity.class).putExtra("current_tag", "tag_edit")).setup().get();
        // The "tag_edit" extra above makes the activity show the edit fragment under that tag.
        Fragment edit = info.getSupportFragmentManager().findFragmentByTag("tag_edit");
        // the crop page's answer, as it hands the cropped square back
        edit.onActivityResult(20001, Activity.RESULT_OK, new Intent().putExtra("save_path", cropped.getPath()));
        // Moves the main looper's clock 600 ms ahead, so work posted with a delay up to that long
        // has run before Save is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        info.findViewById(R.id.btn_update).performClick();
        // The upload is asynchronous; the server's avatar_url changes only once it has finished.
        CommunityServer.idleUntil(() -> avatar(uid).startsWith("https://photocdn.example/"));
        String avatar = avatar(uid);
        // A 200 from the avatar address shows that the file was actually stored, not just that the
        // address was set.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(avatar).openConnection()).getResponseCode());
    }

    /**
     * Looks the avatar up through the server's user/show.json; the IOException is rethrown
     * unchecked so this can run inside idleUntil's lambda.
     */
    private String avatar(long uid) {
        try {
            return server.get("user/show.json?uid=" + uid, "ava-token").getAsJsonObject("data").get("avatar_url").getAsString();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
