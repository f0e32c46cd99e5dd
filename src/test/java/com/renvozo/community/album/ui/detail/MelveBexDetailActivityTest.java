package com.renvozo.community.album.ui.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvozo.community.album.R;
import com.renvozo.mtcommunity.SignedInCommunity;
import com.renvozo.mtxx.MTXXFunction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import account.eventbus.AccountSdkFacade;
import com.renvozo.library.account.util.AccountTokenStore;

/** One private album's timeline, opened by the app's album link (AlbumSdk.openMelveBexDetail). */
@RunWith(RobolectricTestRunner.class)
public class MelveBexDetailActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    private static long createAlbum(String name) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("https://albumservice.example/api/album/create.json").openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("Access-Token", "album-owner");
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.setDoOutput(true);
        post.getOutputStream().write(("album_name=" + name).getBytes("UTF-8"));
        JsonObject reply = JsonParser.parseReader(new InputStreamReader(post.getInputStream(), "UTF-8")).getAsJsonObject();
        return reply.getAsJsonObject("data").get("album_id").getAsLong();
    }

    @Test
    public void timelineShowsTheAlbumOnlyForASignedInUser() throws Exception {
        long albumId = createAlbum("Trip");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MTXXFunction.startMelveBexDetail(home, albumId, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(MelveBexDetailActivity.class.getName(), started.getComponent().getClassName());
        MelveBexDetailActivity detail = Robolectric.buildActivity(MelveBexDetailActivity.class, started).setup().get();
        SignedInCommunity.waitFor(() -> "Trip".contentEquals(((TextView) detail.findViewById(R.id.melveBexDetailTitleTv)).getText()));
        assertEquals("Trip", ((TextView) detail.findViewById(R.id.melveBexDetailTitleTv)).getText().toString());

        // Signed out, the link opens nothing.
        AccountTokenStore.clearAccountData();
        MTXXFunction.startMelveBexDetail(home, albumId, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
