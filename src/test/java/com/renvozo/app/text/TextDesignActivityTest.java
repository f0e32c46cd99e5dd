/*
 * Tests the text design screen through its entry points: a feed's same-effect view, the launcher's
 * picture same-effect call and the video same-effect call. Each test captures the intent a plain
 * host activity started and builds TextDesignActivity from it, idling the main looper before
 * reading its views. The first test signs in and publishes a feed through the CommunityServer
 * rule, then reads its data back as a FeedBean. Panel checks read the dialogs Robolectric recorded
 * as shown, and one test exercises a template's download progress without any activity.
 */
package com.renvozo.app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.bridge.TextDesignLauncher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renvozo.app.text.pic.widget.BasePanel;
import com.renvozo.bean.textpic.TextPicTemplate;
import com.renvozo.community.ui.detail.widget.SameEffectTextView;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.common.bean.FeedBean;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ry.VideoCoreRunner;

/**
 * Text design opens from its launcher with the launcher's arguments and shows its design page. Its
 * video page builds the video core (see VideoCoreRunner).
 */
@RunWith(VideoCoreRunner.class)
public class TextDesignActivityTest {
    /**
     * JUnit applies this rule around each test, and each test instance gets its own server field.
     */
    @Rule
    public final CommunityServer server = new CommunityServer();

    /** A published text picture's same effect opens the design page, whose loading ends with the picture's text on the design page. */
    @Test
    public void feedTextPictureSameEffectEndsItsLoading() throws Exception {
        server.signIn("text-token", "ann");
        // The picture's effects as a JSON object with one text_pic entry holding "Hello lake", the
        // text the design page must show once loading ends.
        String effects = "{\"formula_info\":{\"text_pic\":[{\"text\":\"Hello lake\",\"text_scale\":1.0,\"template_id\":0,"
                + "\"background_id\":0,\"ratio\":\"1:1\",\"text_position\":[0,0]}]}}";
        // JsonPrimitive turns the effects into a quoted, escaped JSON string. The media's effects
        // field therefore holds the effects as text, not as a nested object.
        JsonObject feed = server.post("feed/create.json", "text-token", Map.of("text", "words", "medias",
                "[{\"url\":\"https://photocdn.example/text.jpg\",\"width\":300,\"height\":300,\"effects_type\":2,"
                        + "\"effects\":" + new JsonPrimitive(effects) + "}]")).getAsJsonObject("data");
        // The feed's "same effect" (its media's effect type, as the publish sent it) opens the design page.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SameEffectTextView sameEffect = new SameEffectTextView(host, Robolectric.buildAttributeSet().build());
        sameEffect.bindFeed(new Gson().fromJson(feed, FeedBean.class));
        assertEquals(View.VISIBLE, sameEffect.getVisibility());
        // Moves the main looper's clock on by a second before the click, so main-thread work
        // posted within that time runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sameEffect.performClick();
        TextDesignActivity design = Robolectric.buildActivity(TextDesignActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        String loading = design.getString(com.renvozo.app.meitucamera.R.string.meitu_text_design_same_effects_loading);
        com.renvozo.app.text.pic.widget.TextPictureLayout text = design.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_pic_layout);
        // Idles until the loading message is gone and the layout holds the feed's text. Both
        // conditions must hold at once for the wait to end.
        CommunityServer.idleUntil(() -> !CommunityServer.shows(design, loading) && text.getText().equals("Hello lake"));
        assertFalse(CommunityServer.shows(design, loading));
        assertEquals("Hello lake", text.getText());
    }

    @Test
    public void sameEffectOpensTheDesignPage() {
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty JSON object as the effects is enough to open the page, and the scheme string is
        // passed as given.
        TextDesignLauncher.startTextDesignForPicSameEffect(feed, "renvozo://TextImageEdit", "{}");
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(TextDesignActivity.class.getName(), intent.getComponent().getClassName());

        TextDesignActivity design = Robolectric.buildActivity(TextDesignActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = design.getSupportFragmentManager().findFragmentByTag("text_design");
        assertNotNull(page.getView());
        // Only the counts are compared: the fragment must hold as many arguments as the bundle the
        // intent carries under EXTRA_TEXT_DESIGN_ARGUMENTS.
        assertEquals(intent.getBundleExtra("EXTRA_TEXT_DESIGN_ARGUMENTS").size(), page.getArguments().size());
    }

    /** Font and Background each open their panel and close the other's: one panel is open at a time. */
    @Test
    public void fontAndBackgroundPanelsOpenOneAtATime() {
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        TextDesignLauncher.startTextDesignForPicSameEffect(feed, "renvozo://TextImageEdit", "{}");
        TextDesignActivity design = Robolectric.buildActivity(TextDesignActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each click is followed by an idle so the panel's show runs before the shown dialogs are
        // read. The order Font, Background, Font checks the switch in both directions, and that a
        // reopened panel is listed once.
        design.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_font_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("FontPanel"), shownPanels());
        design.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_background_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("BackgroundPanel"), shownPanels());
        design.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_font_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("FontPanel"), shownPanels());
    }

    /**
     * Returns the simple class names of the BasePanel dialogs Robolectric recorded as shown that
     * are still showing, in the order they were first shown. Dialogs of other types are skipped.
     */
    private static List<String> shownPanels() {
        // a panel shown again is listed again: each panel once
        List<String> shown = new ArrayList<>();
        // The LinkedHashSet drops repeated entries for the same dialog while keeping the
        // first-shown order.
        new java.util.LinkedHashSet<>(ShadowDialog.getShownDialogs()).forEach(dialog -> {
            if (dialog instanceof BasePanel && dialog.isShowing()) {
                shown.add(dialog.getClass().getSimpleName());
            }
        });
        return shown;
    }

    /** A template with three images to fetch is complete, at 100, once each of them has finished. */
    @Test
    public void aTemplateIsCompleteOnceItsThreeImagesFinish() {
        String[] urls = {"https://cdn.example/back.png", "https://cdn.example/front.png", "https://cdn.example/frame.png"};
        // A single 1:1 template entry with background, foreground and 9-patch decoration URLs,
        // parsed from the same data list shape the server sends.
        TextPicTemplate template = new Gson().fromJson("{\"data\":[{\"ratio\":\"1:1\",\"background_url\":\"" + urls[0]
                + "\",\"foreground_url\":\"" + urls[1] + "\",\"decoration_9_patch_url\":\"" + urls[2] + "\"}]}", TextPicTemplate.class);
        // Sets up the download bookkeeping before any progress is reported. The loop then reports
        // 100 for each of the three URLs in turn.
        template.initDownloadInfo();
        for (String url : urls) {
            template.addTotalDownloadProgress(100, url);
        }
        // With all three URLs reported at 100, the template's overall progress must be 100.
        assertEquals(100, template.getProgress());
    }

    @Test
    public void videoSameEffectOpensTheVideoPageWithItsSoundButton() {
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        // The test only checks that the page opens with its sound button, not what the two id
        // strings load.
        TextDesignActivity.startTextDesignActivityForVideoSameEffect(feed, "1001", "2002");
        TextDesignActivity design = Robolectric.buildActivity(TextDesignActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(design.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_change_sound_iv) instanceof ImageView);
    }
}
