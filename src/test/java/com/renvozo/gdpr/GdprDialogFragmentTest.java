/*
 * Shows GdprDialogFragment inside a bare FragmentActivity. A one-element boolean array records the
 * agree callback, because a lambda can only change captured state through a mutable holder. The
 * preference is read before and after the agree click to show that the guide is recorded only by
 * the click.
 */
package com.renvozo.gdpr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.PreferenceUtils;
import webview.fragment.WebViewFragment;

/** The GDPR guide shows its page and can only be left by a button; agreeing records it and closes. */
@RunWith(RobolectricTestRunner.class)
public class GdprDialogFragmentTest {

    @Test
    public void agreeingTellsTheListenerRecordsTheGuideAndCloses() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fragments = host.getSupportFragmentManager();
        GdprDialogFragment guide = GdprDialogFragment.newInstance("https://service.example/gdpr.html");
        boolean[] agreed = {false};
        guide.setListener(() -> agreed[0] = true);
        guide.show(fragments, "gdpr");
        // show() only commits a transaction; executing the pending transactions and idling makes
        // the dialog's view and its child fragment exist before they are looked up.
        fragments.executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(guide.getChildFragmentManager().findFragmentById(R.id.gdpr_guide_dialog_framelayout) instanceof WebViewFragment);
        assertFalse(guide.isCancelable());
        // The default false is returned while the key is absent, so showing the guide alone
        // records nothing.
        assertFalse(PreferenceUtils.getBoolean4(host, "share_key_gdpr_guide_dialog", false));

        guide.getView().findViewById(R.id.button_gdprdialogfragment_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(agreed[0]);
        assertTrue(PreferenceUtils.getBoolean4(host, "share_key_gdpr_guide_dialog", false));
        // No fragment under the tag passed to show means the dialog has been removed from the
        // manager.
        assertNull(fragments.findFragmentByTag("gdpr"));
    }
}
