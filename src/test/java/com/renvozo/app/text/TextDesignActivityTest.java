package com.renvozo.app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.bridge.TextDesignLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Text design opens from its launcher with the launcher's arguments and shows its design page. */
@RunWith(RobolectricTestRunner.class)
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
}
