/*
 * Checks that dismissing the loading dialog straight after showing it, with no looper idle in
 * between, leaves no loading fragment behind once the main looper runs.
 */
package com.renvozo.community.album.util;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The album screens' loading dialog: a request that ends at once takes down the loading it put up. */
@RunWith(RobolectricTestRunner.class)
public class LoadingDialogUtilsTest {

    @Test
    public void loadingDismissedRightAfterShowingIsGone() {
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LoadingDialogUtils loading = new LoadingDialogUtils();
        loading.showMessage(screen.getSupportFragmentManager(), "Loading");
        // No idle runs between show and dismiss; this back-to-back order is the case under test.
        loading.dismissLoading();
        shadowOf(Looper.getMainLooper()).idle();
        // "melve_bex_loading" is the tag the loading fragment is looked up by; null means nothing
        // stayed attached.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("melve_bex_loading"));
    }
}
