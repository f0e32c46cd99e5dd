package com.renvozo.meitupic.modularbeautify.makeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;

import com.renvozo.framework.R;
import com.renvozo.meitupic.modularbeautify.BrightEyesActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Makeup: opens from the beauty hub on the picked picture with its five parts and material list. */
@RunWith(RobolectricTestRunner.class)
public class MakeUpActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensOnThePickedPictureAndClosesWhenNoFaceIsFound() throws Exception {
        Intent intent = BrightEyesActivityTest.toolIntentFromHub(folder, R.string.beauty_makeup);
        assertEquals(MakeUpActivity.class.getName(), intent.getComponent().getClassName());
        MakeUpActivity activity = Robolectric.buildActivity(MakeUpActivity.class, intent).setup().get();

        RadioGroup parts = activity.findViewById(R.id.bottom_menu);
        assertEquals(5, parts.getChildCount());
        assertEquals(activity.getString(R.string.meitu_makeup__mouth),
                ((android.widget.RadioButton) activity.findViewById(R.id.rbtn_beauty_mouth)).getText().toString());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MakeupCategoryFragment.class.getSimpleName()));

        // The face engine is absent here, so detection on the picture finds no face: the screen
        // says the picture can't be edited and closes.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.load_pic_failed_restart_app), ShadowToast.getTextOfLatestToast());
        BrightEyesActivityTest.awaitBackgroundWork();
    }
}
