/*
 * Robolectric tests of the cutout screen. The first builds a launch intent with
 * EmbellishHub.openTool over a per-test temporary folder, brings IMGCutoutActivity up, checks that
 * the effect tab and the "CutoutEffectFragment" page show, then cancels. The second shows the
 * cloud agreement dialog on a bare FragmentActivity, recreates it as a rotation would, and cancels
 * the restored dialog through its own view.
 */
package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.renvozo.util.CutoutCloudAgreementDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"})
public class IMGCutoutActivityTest {
    // JUnit makes a fresh empty directory before each test and deletes it afterwards; its root is
    // what openTool receives.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cutoutEditorOpensFromTheHubOnTheThemeMenuAndCancels() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), com.renvozo.framework.R.string.hub_tool_cutout,
                IMGCutoutActivity.class);
        // setup() drives the activity through create, start and resume and makes it visible, so
        // its views and first fragment exist before the asserts.
        IMGCutoutActivity cutout = Robolectric.buildActivity(IMGCutoutActivity.class, intent).setup().get();

        assertFalse(cutout.isFinishing());
        assertTrue(((RadioButton) cutout.findViewById(R.id.rbtnEffect)).isChecked());
        Fragment theme = cutout.getSupportFragmentManager().findFragmentByTag("CutoutEffectFragment");
        assertNotNull(theme);
        assertTrue(theme.isVisible());
        cutout.findViewById(R.id.btn_cancel).performClick();
        assertTrue(cutout.isFinishing());
    }

    @Test
    public void cloudAgreementRestoredAfterRotationClosesOnCancel() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        CutoutCloudAgreementDialog.showAgreementDialog(controller.get().getSupportFragmentManager(), () -> {
        });
        // Runs the dialog's pending transaction now, so the fragment is already in the manager
        // when the screen is recreated and its state is saved.
        controller.get().getSupportFragmentManager().executePendingTransactions();

        // Rotating recreates the screen, and the fragment manager brings the agreement back.
        controller.recreate();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // The manager is fetched again after recreate because controller.get() now returns the new
        // instance; if the dialog was not restored, this line throws before the assert.
        fragments.findFragmentByTag("CutoutImgCloudAgreementManager").requireView()
                .findViewById(R.id.tv_cancel).performClick();
        fragments.executePendingTransactions();
        assertNull(fragments.findFragmentByTag("CutoutImgCloudAgreementManager"));
    }
}
