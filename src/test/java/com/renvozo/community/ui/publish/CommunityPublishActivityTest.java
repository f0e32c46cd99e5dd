/*
 * Opens the post composer through CommunityLauncher.openPublishForImage with a freshly written
 * JPEG and the default text "lake at dawn", then checks four flows. Back shows the draft dialog,
 * and its negative button finishes the screen. The location hint starts the nearby-place picker
 * for a result, and the returned place appears in the hint. Inserting a letter at the start of
 * text that ends in "@" starts no picker. Publish, after the phone-binding prompt is declined,
 * starts the upload service with the rule's token. Each test tears its activity down through
 * pause, stop and destroy.
 */
package com.renvozo.community.ui.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.renvozo.community.album.base.upload.UploadFeedService;
import com.renvozo.community.bean.LocationBean;
import com.renvozo.mtcommunity.publish.location.SelectNearbyLocationActivity;
import com.renvozo.mtcommunity.SignedInCommunity;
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

/** The post composer from an edited picture (CommunityLauncher.openPublishForImage): Back asks whether to keep a draft; declining closes it; Publish hands the post to the upload service; a place picked through Add location shows in its title bar. */
@RunWith(RobolectricTestRunner.class)
public class CommunityPublishActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("publish-token");

    /**
     * Shared setup for all four tests: it returns a composer that has already been created and
     * idled.
     */
    private ActivityController<CommunityPublishActivity> openComposer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage and coarse location are granted up front, so the composer's permission checks
        // pass without a system prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        File picture = new File(app.getCacheDir(), "edited.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityLauncher.openPublishForImage(editor, picture.getAbsolutePath(), "lake at dawn");
        Intent started = shadowOf(editor).getNextStartedActivity();
        // The launcher's target is checked before the composer is built from that same intent.
        assertEquals(CommunityPublishActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<CommunityPublishActivity> publish = Robolectric.buildActivity(CommunityPublishActivity.class, started).setup();
        // Idling finishes work the composer posted during setup, so each test starts from a
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return publish;
    }

    @Test
    public void backAsksAboutTheDraftAndCloses() throws Exception {
        ActivityController<CommunityPublishActivity> publish = openComposer();
        publish.get().onBackPressed();
        // getLatestDialog returns the most recent dialog shown; Back must have put it up and it
        // must still be showing.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The negative button declines keeping a draft, and that alone must finish the composer.
        ask.findViewById(com.renvozo.framework.R.id.btn_negative).performClick();
        assertTrue(publish.get().isFinishing());
        publish.pause().stop().destroy();
    }

    @Test
    public void pickedPlaceShowsInTheTitleBar() throws Exception {
        ActivityController<CommunityPublishActivity> publish = openComposer();
        PublishBinding binding = publish.get().getBinding$toolcollection_app();
        binding.hintText.performClick();
        // The picker is started for a result. The same request intent is passed back to
        // receiveResult, so the result is routed to the request that opened the picker.
        Intent picker = shadowOf(publish.get()).getNextStartedActivityForResult().intent;
        assertEquals(SelectNearbyLocationActivity.class.getName(), picker.getComponent().getClassName());
        LocationBean lake = new LocationBean("poi-9", "Lake Tai", 31.2f, 120.2f, "", "", 0);
        // The place travels back under "extra_selected_poi", the key the composer reads it from.
        shadowOf(publish.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("extra_selected_poi", lake));
        shadowOf(Looper.getMainLooper()).idle();
        // Data-binding updates normally wait for the next frame; executePendingBindings applies
        // them now, so the hint text is current.
        binding.executePendingBindings();
        assertEquals("Lake Tai", binding.hintText.getText().toString());
        publish.pause().stop().destroy();
    }

    @Test
    public void letterTypedBeforeATrailingAtOpensNoFriendPicker() throws Exception {
        ActivityController<CommunityPublishActivity> publish = openComposer();
        PublishBinding binding = publish.get().getBinding$toolcollection_app();
        binding.publishDescEt.setText("lake at dawn @");
        // Setting text that ends in "@" may start screens itself. Draining every recorded
        // for-result start leaves only what the insert below causes.
        while (shadowOf(publish.get()).getNextStartedActivityForResult() != null) {
            // screens opened before the edit below are not its concern
        }
        // The "A" goes in at index 0, so the trailing "@" is still the last character and nothing
        // new was typed after it.
        binding.publishDescEt.getText().insert(0, "A");
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the insert started no activity for a result.
        assertNull(shadowOf(publish.get()).getNextStartedActivityForResult());
        publish.pause().stop().destroy();
    }

    @Test
    public void publishHandsThePostToTheUpload() throws Exception {
        // whether the user has a phone is cached once per process: read it anew for this user
        ReflectionHelpers.setStaticField(BindPhoneUtil.class, "sIsUserBindPhone", null);
        ActivityController<CommunityPublishActivity> publish = openComposer();
        // the composer's binding (an internal Kotlin property: its getter's name carries the module's)
        PublishBinding binding = publish.get().getBinding$toolcollection_app();
        // Submitting here uses only the default text passed to the launcher.
        binding.submitText.performClick();
        // a user without a phone is asked once to bind one: later
        ShadowDialog.getLatestDialog().findViewById(com.renvozo.framework.R.id.btn_negative).performClick();
        // Idling runs the publish work that follows the dismissed prompt, which includes starting
        // the upload service.
        shadowOf(Looper.getMainLooper()).idle();
        // the post goes to the upload service with the signed-in user's token
        Intent upload = null;
        // Unlike the album publish test, this loop stops at the first matching upload intent.
        for (Intent i = shadowOf(publish.get().getApplication()).getNextStartedService(); i != null && upload == null;
                i = shadowOf(publish.get().getApplication()).getNextStartedService()) {
            if (UploadFeedService.class.getName().equals(i.getComponent().getClassName()) && i.hasExtra("EXTRA_UPLOAD_FEED")) {
                upload = i;
            }
        }
        assertNotNull(upload);
        // "publish-token" is the rule's account string, so the service gets the signed-in user's
        // token.
        assertEquals("publish-token", upload.getStringExtra("EXTRA_ACCOUNT_ACCESS_TOKEN"));
        publish.pause().stop().destroy();
        // Cleared again so this user's cached phone state does not carry into later tests in the
        // same process.
        ReflectionHelpers.setStaticField(BindPhoneUtil.class, "sIsUserBindPhone", null);
    }
}
