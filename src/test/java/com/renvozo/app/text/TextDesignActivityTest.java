package com.renvozo.app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.bridge.TextDesignLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import ry.VideoCoreRunner;

/**
 * Text design opens from its launcher with the launcher's arguments and shows its design page. Its
 * video page builds the video core (see VideoCoreRunner).
 */
@RunWith(VideoCoreRunner.class)
public class TextDesignActivityTest {

    @Test
    public void sameEffectOpensTheDesignPage() {
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        TextDesignLauncher.startTextDesignForPicSameEffect(feed, "renvozo://TextImageEdit", "{}");
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(TextDesignActivity.class.getName(), intent.getComponent().getClassName());

        TextDesignActivity design = Robolectric.buildActivity(TextDesignActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = design.getSupportFragmentManager().findFragmentByTag("text_design");
        assertNotNull(page.getView());
        assertEquals(intent.getBundleExtra("EXTRA_TEXT_DESIGN_ARGUMENTS").size(), page.getArguments().size());
    }

    @Test
    public void videoSameEffectOpensTheVideoPageWithItsSoundButton() {
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        TextDesignActivity.startTextDesignActivityForVideoSameEffect(feed, "1001", "2002");
        TextDesignActivity design = Robolectric.buildActivity(TextDesignActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(design.findViewById(com.renvozo.app.meitucamera.R.id.meitu_text_design_change_sound_iv) instanceof ImageView);
    }
}
