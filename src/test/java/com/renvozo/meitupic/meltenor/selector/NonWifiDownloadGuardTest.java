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
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MaterialEntity material = new MaterialEntity();
        material.setOnline(true);
        material.setDownloadStatus(0);
        List<MaterialEntity> started = new ArrayList<>();

        new NonWifiDownloadGuard(null) {
            @Override
            public void startDownload(MaterialEntity m) {
                started.add(m);
            }
        }.checkAndDownload(activity, material, null);

        assertTrue(started.isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineAnOnlineMaterialSaysTheNetworkFailedInsteadOfDownloading() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MaterialEntity material = new MaterialEntity();
        material.setOnline(true);
        material.setDownloadStatus(0);
        List<MaterialEntity> started = new ArrayList<>();

        new NonWifiDownloadGuard(null) {
            @Override
            public void startDownload(MaterialEntity m) {
                started.add(m);
            }
        }.checkAndDownload(activity, material, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(started.isEmpty());
        assertEquals(activity.getString(R.string.material_center_feedback_error_network), ShadowToast.getTextOfLatestToast());
    }
}
