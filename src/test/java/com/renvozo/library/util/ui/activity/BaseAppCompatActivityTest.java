/*
 * Builds an empty BaseAppCompatActivity subclass and checks that a Spannable message passed to
 * toastOnUIThread appears as a toast with the same text.
 */
package com.renvozo.library.util.ui.activity;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;

import com.renvozo.library.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseAppCompatActivityTest {

    /**
     * Empty, so only behaviour inherited from BaseAppCompatActivity is exercised.
     */
    public static class Screen extends BaseAppCompatActivity {
    }

    @Test
    public void aStyledMessageShowsAsAToast() {
        // Registers the Robolectric application with BaseApplication before any activity is built.
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        screen.toastOnUIThread(new SpannableString("Saved to album"));

        // The toast is read without idling the looper, so it must already be shown when
        // toastOnUIThread returns.
        assertEquals("Saved to album", ShadowToast.getTextOfLatestToast());
    }
}
