package com.renvozo.meitupic.modularbeautify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.framework.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** One-tap beauty opens from the beauty hub on the picked picture; a stronger level and OK close it. */
@RunWith(RobolectricTestRunner.class)
public class SmartBeautifyActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void levelAndOkCloseTheTool() throws Exception {
        Intent intent = BrightEyesActivityTest.toolIntentFromHub(folder, R.string.hub_tool_smart_beauty);
        assertEquals(SmartBeautifyActivity.class.getName(), intent.getComponent().getClassName());
        SmartBeautifyActivity activity = Robolectric.buildActivity(SmartBeautifyActivity.class, intent).setup().get();
        for (int i = 0; i < 150 && (i < 15 || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            idle();
        }
        RecyclerView effects = activity.findViewById(R.id.smart_beautify_listview);
        assertTrue(effects.getAdapter().getItemCount() > 0);
        RadioGroup levels = activity.findViewById(R.id.radiogroup);
        assertEquals(R.id.radio_two, levels.getCheckedRadioButtonId());
        activity.findViewById(R.id.radio_three).setPressed(true);
        activity.findViewById(R.id.radio_three).performClick();
        assertEquals(R.id.radio_three, levels.getCheckedRadioButtonId());
        for (int i = 0; i < 150 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(); i++) {
            idle();
        }
        activity.findViewById(R.id.btn_ok).performClick();
        for (int i = 0; i < 150 && !activity.isFinishing(); i++) {
            idle();
        }
        assertTrue(activity.isFinishing());
        BrightEyesActivityTest.awaitBackgroundWork();
    }
}
