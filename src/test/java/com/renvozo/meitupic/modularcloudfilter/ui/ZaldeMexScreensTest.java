package com.renvozo.meitupic.modularcloudfilter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renvozo.meitupic.modularcloudfilter.R;
import com.renvozo.meitupic.modularcloudfilter.util.ZaldeMexUtils;
import cloud.evvelor.ZaldeMexConfig;
import com.renvozo.face.ext.MTFaceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud art-effect pages: home, processing, result and category, each opening the next. */
@RunWith(RobolectricTestRunner.class)
public class ZaldeMexScreensTest {

    @Test
    public void homeShowsItsPageAndOpensCategoryPages() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = ZaldeMexUtils.createZaldeMexIntent(caller, "7");
        ZaldeMexIndexActivity index = Robolectric.buildActivity(ZaldeMexIndexActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(index.getSupportFragmentManager().findFragmentByTag("ZaldeMexIndexFragment"));

        index.onOpenWebViewActivity(index, false, "ZaldeMex/category.html", "Styles", null);
        Intent common = shadowOf(index).getNextStartedActivity();
        assertEquals(ZaldeMexCommonActivity.class.getName(), common.getComponent().getClassName());
        ZaldeMexCommonActivity page = Robolectric.buildActivity(ZaldeMexCommonActivity.class, common).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(page.findViewById(R.id.cloud_evvelor_fragment));
    }

    @Test
    public void processPageOpensTheResultPage() {
        // The home page hands the chosen effect's settings on, and the picked photo's faces are
        // found, before the photo is processed.
        ZaldeMexConfig.applyJson("{\"categoryId\":3,\"isSketchSelfie\":false,\"redEnvelope\":false}");
        ZaldeMexConfig.FaceState.secondFace = new MTFaceData();
        Intent intent = ZaldeMexUtils.getProcessIntent(false, "ZaldeMex/process.html");
        assertEquals(ZaldeMexProcessActivity.class.getName(), intent.getComponent().getClassName());
        ZaldeMexProcessActivity process = Robolectric.buildActivity(ZaldeMexProcessActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(process.findViewById(R.id.cloud_evvelor_fragment));

        process.onOpenWebViewActivity(process, true, "ZaldeMex/result.html", "Result", null);
        Intent result = shadowOf(process).getNextStartedActivity();
        assertEquals(ZaldeMexResultActivity.class.getName(), result.getComponent().getClassName());
        ZaldeMexResultActivity page = Robolectric.buildActivity(ZaldeMexResultActivity.class, result).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(page.findViewById(R.id.cloud_evvelor_fragment));
    }
}
