package com.renvozo.meitupic.modularbeautify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import java.time.Duration;

import com.renvozo.framework.R;
import com.renvozo.modularbeautify.BodyMainActivity;

import androidx.fragment.app.Fragment;

import app.body.BodyCurveFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Body shaping: opens from the beauty hub on the picked picture on its shape tab; cancel closes it. */
@RunWith(RobolectricTestRunner.class)
public class BodyMainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensOnTheShapeTabAndCancelCloses() throws Exception {
        Intent intent = BrightEyesActivityTest.toolIntentFromHub(folder, R.string.hub_tool_body);
        assertEquals(BodyMainActivity.class.getName(), intent.getComponent().getClassName());
        BodyMainActivity activity = Robolectric.buildActivity(BodyMainActivity.class, intent).setup().get();
        // The tab's page switches in 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Three tabs (legs, shape, abdomen) where the AR features are on, as by default; the shape
        // tab first.
        RadioButton shape = activity.findViewById(R.id.radio_two);
        assertTrue(shape.isChecked());
        assertEquals(activity.getString(R.string.meitu_body__shape), shape.getText().toString());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainmenu_scrollview);
        assertTrue(shown instanceof BodyCurveFragment);
        assertTrue(shown.isVisible());

        activity.findViewById(R.id.btn_return).performClick();
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        BrightEyesActivityTest.awaitBackgroundWork();
    }
}
