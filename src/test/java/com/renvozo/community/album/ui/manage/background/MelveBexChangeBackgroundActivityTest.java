package com.renvozo.community.album.ui.manage.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvozo.community.album.R;
import com.renvozo.community.album.ui.manage.member.MelveBexMemberActivity;
import com.renvozo.community.album.ui.manage.member.MemberOperation;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** The album owner's cover button on the manage page opens the cover picker for that album; its Back returns no cover. */
@RunWith(RobolectricTestRunner.class)
public class MelveBexChangeBackgroundActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    private static JsonObject call(String path, String form) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("https://albumservice.example/api/" + path).openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("Access-Token", "album-owner");
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.setDoOutput(true);
        post.getOutputStream().write(form.getBytes("UTF-8"));
        return JsonParser.parseReader(new InputStreamReader(post.getInputStream(), "UTF-8")).getAsJsonObject().getAsJsonObject("data");
    }

    @Test
    public void coverButtonOpensTheCoverPicker() throws Exception {
        long albumId = call("album/create.json", "album_name=Trip").get("album_id").getAsLong();
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        MelveBexMemberActivity.Navigator.start(detail, albumId, MemberOperation.MANAGE);
        ActivityController<MelveBexMemberActivity> manage = Robolectric.buildActivity(MelveBexMemberActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        Thread.sleep(350);
        manage.get().findViewById(R.id.melveBexMemberChangeCoverLyt).performClick();
        Intent started = shadowOf(manage.get()).getNextStartedActivityForResult().intent;
        assertEquals(MelveBexChangeBackgroundActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(albumId, started.getLongExtra("album_id", 0));

        ActivityController<MelveBexChangeBackgroundActivity> covers = Robolectric.buildActivity(MelveBexChangeBackgroundActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(covers.get().findViewById(R.id.melveBexRecyclerView) instanceof RecyclerView);
        // Back (the page's own button) returns no cover
        covers.get().findViewById(R.id.melveBexChangeBgBackBtn).performClick();
        assertTrue(covers.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(covers.get()).getResultCode());
        covers.pause().stop().destroy();
        manage.pause().stop().destroy();
    }
}
