/*
 * End-to-end publish against the test server. The test signs a user in, writes a JPEG, opens the
 * composer without default text, types a description and submits, declining the phone-binding
 * prompt if one is shown. Robolectric does not run started services by itself, so the test builds
 * UploadFeedService from the captured intent and runs it. It then polls the user's timeline until
 * the feed appears and checks the feed's text and that its media URL serves bytes. Last, it builds
 * the home activity from the GO_HOME intent the composer started and waits until it shows the
 * text.
 */
package com.renvozo.community.ui.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.renvozo.community.album.base.upload.UploadFeedService;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.util.BindPhoneUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import app.bridge.CommunityLauncher;
import app.databinding.PublishBinding;
import com.renvozo.toolcollection.videoeditor.MainActivity;

/** Signed in, a picture with a text published from the composer is uploaded and created on the server as the user's feed, and the hot feed the publish goes home to lists it. */
@RunWith(RobolectricTestRunner.class)
public class PublishFeedTest {

    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void publishedPictureIsTheUsersFeed() throws Exception {
        // signIn returns the user's uid, which the timeline query below is built with.
        long uid = server.signIn("token-pia", "Pia");
        // The cached phone-binding answer is cleared, so this user's state is read anew.
        ReflectionHelpers.setStaticField(BindPhoneUtil.class, "sIsUserBindPhone", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = new File(app.getCacheDir(), "harbour.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        // Null default text: the description is only what is typed two lines below.
        CommunityLauncher.openPublishForImage(editor, picture.getAbsolutePath(), null);
        ActivityController<CommunityPublishActivity> publish =
                Robolectric.buildActivity(CommunityPublishActivity.class, shadowOf(editor).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PublishBinding binding = publish.get().getBinding$toolcollection_app();
        binding.publishDescEt.setText("harbour at noon");
        binding.submitText.performClick();
        // a user without a phone is asked once to bind one: later
        Dialog bind = ShadowDialog.getLatestDialog();
        // Guarded so the test runs whether or not the user is asked to bind a phone; the negative
        // button is pressed only on a showing dialog that has one.
        if (bind != null && bind.isShowing() && bind.findViewById(com.renvozo.framework.R.id.btn_negative) != null) {
            bind.findViewById(com.renvozo.framework.R.id.btn_negative).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent upload = null;
        // Stops at the first intent for UploadFeedService that carries the feed extra.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null && upload == null; i = shadowOf(app).getNextStartedService()) {
            if (UploadFeedService.class.getName().equals(i.getComponent().getClassName()) && i.hasExtra("EXTRA_UPLOAD_FEED")) {
                upload = i;
            }
        }
        assertNotNull(upload);
        // the system runs the service the composer started
        Robolectric.buildService(UploadFeedService.class, upload).create().startCommand(0, 1);
        // A one-element array lets the lambda hand out the last list it fetched. An IOException is
        // rethrown as AssertionError, so a failed request fails the test.
        JsonArray[] feeds = new JsonArray[1];
        CommunityServer.idleUntil(() -> {
            try {
                feeds[0] = server.get("channel/user_timeline.json?uid=" + uid, "token-pia").getAsJsonObject("data").getAsJsonArray("items");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            // The poll waits for at least one item; the assert below then insists on exactly one.
            return feeds[0].size() > 0;
        });
        assertEquals(1, feeds[0].size());
        assertEquals("harbour at noon", feeds[0].get(0).getAsJsonObject().get("text").getAsString());
        // the picture is the one uploaded: the server serves it at the feed's url
        String url = feeds[0].get(0).getAsJsonObject().getAsJsonArray("medias").get(0).getAsJsonObject().get("url").getAsString();
        // The request passes through ServerRedirect's interceptor before the feed's media URL is
        // fetched.
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder().addInterceptor(appserver.ServerRedirect.interceptor()).build();
        try (okhttp3.Response file = client.newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            // The URL is the assert message, so a failure names the address that did not serve.
            assertEquals(url, 200, file.code());
            assertTrue(url, file.body().bytes().length > 0);
        }
        // the publish went home to the hot feed, which lists the new feed
        Intent goHome = shadowOf(publish.get()).getNextStartedActivity();
        // Going home is signalled by this action on the next started intent, not by a component
        // name.
        assertEquals("com.renvozo.intent.action.GO_HOME", goHome.getAction());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, goHome).setup();
        // The home feed loads asynchronously; shows is polled until the new feed's text is on
        // screen.
        CommunityServer.idleUntil(() -> CommunityServer.shows(home.get(), "harbour at noon"));
        assertTrue(CommunityServer.shows(home.get(), "harbour at noon"));
        home.pause().stop().destroy();
        // Cleared again so the cached phone state does not leak into later tests.
        ReflectionHelpers.setStaticField(BindPhoneUtil.class, "sIsUserBindPhone", null);
    }
}
