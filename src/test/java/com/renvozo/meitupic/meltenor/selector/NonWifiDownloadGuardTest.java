/*
 * Runs NonWifiDownloadGuard.checkAndDownload on an online material under a chosen network state.
 * startDownload is overridden to record calls, so the test sees whether a download would have
 * begun. On mobile data the guard shows a confirmation dialog instead of downloading; with no
 * network it shows the network error toast.
 */
package com.renvozo.meitupic.meltenor.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A material's download over mobile data waits for the user's yes. */
@RunWith(RobolectricTestRunner.class)
public class NonWifiDownloadGuardTest {

    @Test
    public void onMobileDataAnOnlineMaterialAsksBeforeItDownloads() {
        // A connected mobile network, so the connection is not Wi-Fi.
        List<MaterialEntity> started = checkAnOnlineMaterial(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        assertTrue(started.isEmpty());
        // The guard asks the user first, through a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineAnOnlineMaterialSaysTheNetworkFailedInsteadOfDownloading() {
        // A null active network means the device is offline.
        List<MaterialEntity> started = checkAnOnlineMaterial(null);
        // The toast is posted, so the looper is run before its text is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(started.isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.material_center_feedback_error_network),
                ShadowToast.getTextOfLatestToast());
    }

    /** Runs the guard on an online material not yet downloaded, on the given network; returns the downloads it started. */
    private static List<MaterialEntity> checkAnOnlineMaterial(NetworkInfo network) {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network that the guard will see.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MaterialEntity material = new MaterialEntity();
        material.setOnline(true);
        // Download status 0 is the state this helper uses for a material not yet downloaded.
        material.setDownloadStatus(0);
        List<MaterialEntity> started = new ArrayList<>();

        // startDownload is overridden to record the material rather than fetch it.
        new NonWifiDownloadGuard(null) {
            @Override
            public void startDownload(MaterialEntity m) {
                started.add(m);
            }
        }.checkAndDownload(activity, material, null);
        return started;
    }
}
