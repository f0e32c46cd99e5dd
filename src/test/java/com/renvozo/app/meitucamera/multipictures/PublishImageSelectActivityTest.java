package com.renvozo.app.meitucamera.multipictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.bridge.MediaLauncher;

import com.renvozo.app.meitucamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The publish image picker opens from the media launcher and refuses to go on with nothing picked. */
@RunWith(RobolectricTestRunner.class)
public class PublishImageSelectActivityTest {

    @Test
    public void nextWithoutAPickStaysAndSaysSo() {
        Activity community = Robolectric.buildActivity(Activity.class).setup().get();
        MediaLauncher.openPublishImageSelect(community, 9, 0, true, false, null, 3);
        Intent intent = shadowOf(community).getNextStartedActivity();
        assertEquals(PublishImageSelectActivity.class.getName(), intent.getComponent().getClassName());

        PublishImageSelectActivity picker = Robolectric.buildActivity(PublishImageSelectActivity.class, intent).setup().get();
        picker.findViewById(R.id.tv_multi_picture_select_next).performClick();
        assertFalse(picker.isFinishing());
        assertEquals(picker.getString(R.string.meitu_velnedor_multi_picture_must_select), ShadowToast.getTextOfLatestToast());
    }
}
