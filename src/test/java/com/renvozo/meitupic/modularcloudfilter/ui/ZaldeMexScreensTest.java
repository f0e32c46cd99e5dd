/*
 * Walks the cloud art-effect screens under Robolectric, building each screen from the intent the
 * previous one started. Home and process screens are asked to open the next page by calling
 * onOpenWebViewActivity directly. Page commands are delivered by calling the web view client's
 * shouldOverrideUrlLoading with mtcommand URLs, as if the page had navigated. The last test puts a
 * local AppServer behind ServerRedirect and writes a one-colour photo where the screens read the
 * original. It then follows the process page from picking an effect to saving, and checks the
 * saved file's width and colour.
 */
package com.renvozo.meitupic.modularcloudfilter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;

import com.renvozo.meitupic.modularcloudfilter.R;
import com.renvozo.meitupic.modularcloudfilter.util.ZaldeMexUtils;
import cloud.evvelor.ZaldeMexConfig;
import cloud.evvelor.ZaldeMexPaths;
import com.renvozo.face.ext.MTFaceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import appserver.AppServer;
import appserver.ServerRedirect;

/** The cloud art-effect pages: home, processing, result and category, each opening the next. */
@RunWith(RobolectricTestRunner.class)
public class ZaldeMexScreensTest {

    @Test
    public void homeShowsItsPageAndOpensCategoryPages() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage write permission is granted before the home screen is built; the photo-pick test
        // does the same.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = ZaldeMexUtils.createZaldeMexIntent(caller, "7");
        ZaldeMexIndexActivity index = Robolectric.buildActivity(ZaldeMexIndexActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(index.getSupportFragmentManager().findFragmentByTag("ZaldeMexIndexFragment"));

        // Called as the page's handler would call it; Robolectric only records the screen it asks
        // for, so the test takes that intent and builds the page itself.
        index.onOpenWebViewActivity(index, false, "ZaldeMex/category.html", "Styles", null);
        Intent common = shadowOf(index).getNextStartedActivity();
        assertEquals(ZaldeMexCommonActivity.class.getName(), common.getComponent().getClassName());
        ZaldeMexCommonActivity page = Robolectric.buildActivity(ZaldeMexCommonActivity.class, common).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(page.findViewById(R.id.cloud_evvelor_fragment));
    }

    @Test
    public void aPhotoPickWithoutSettingsFromTheHomePageOpensThePicker() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ZaldeMexIndexActivity index = Robolectric.buildActivity(ZaldeMexIndexActivity.class, ZaldeMexUtils.createZaldeMexIntent(caller, "7")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The home page's web view is found by walking the window's view tree.
        WebView web = findWebView(index.getWindow().getDecorView());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mtcommand://openPhotoLibrary");
        shadowOf(Looper.getMainLooper()).idle();
        // The photo library is opened through a chooser intent, which Robolectric records instead
        // of showing.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(index).getNextStartedActivity().getAction());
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

        // Same call as on the home screen but with true as the second argument; here the screen
        // started is the result page.
        process.onOpenWebViewActivity(process, true, "ZaldeMex/result.html", "Result", null);
        Intent result = shadowOf(process).getNextStartedActivity();
        assertEquals(ZaldeMexResultActivity.class.getName(), result.getComponent().getClassName());
        ZaldeMexResultActivity page = Robolectric.buildActivity(ZaldeMexResultActivity.class, result).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(page.findViewById(R.id.cloud_evvelor_fragment));
    }

    @Test
    public void processPageProcessesThePickedPhotoAndSavesTheResult() throws Exception {
        // AppServer runs for this test only; ServerRedirect reads its base URL from the system
        // property set next, and the finally block clears the property and stops the server so
        // later tests don't see them.
        AppServer server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
        try {
            // The strategy reply names effect e1 in group g1, the ids the getResultImage command
            // below uses.
            com.renvozo.toolcollection.videoeditor.TipsScreensTest.post("https://strategy.cloudbeautify.example/strategy/handle/get",
                    "{\"groupId\":\"g1\",\"extra\":\"{\\\"resultType\\\":\\\"0\\\"}\",\"effectList\":[{\"effectId\":\"e1\"}]}".getBytes(StandardCharsets.UTF_8));
            // the photo the album copied for the effect (category 3100 asks no face), opened as the album opens it
            Bitmap photo = Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(200, 60, 40));
            new File(ZaldeMexPaths.cacheDir).mkdirs();
            // Written at JPEG quality 100 to ZaldeMexPaths.originBitmapPath, the file the process
            // page opens as the album's copy.
            try (FileOutputStream out = new FileOutputStream(ZaldeMexPaths.originBitmapPath)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            ZaldeMexConfig.applyJson("{\"categoryId\":3100,\"isSketchSelfie\":false,\"redEnvelope\":false}");
            ZaldeMexConfig.FaceState.secondFace = new MTFaceData();
            Intent intent = ZaldeMexUtils.getProcessIntent(false, ZaldeMexPaths.getHtmlPath(3100));
            ZaldeMexProcessActivity process = Robolectric.buildActivity(ZaldeMexProcessActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            WebView web = findWebView(process.getWindow().getDecorView());
            // the page's commands: the effect picked, then Save once its result is shown
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mtcommand://getResultImage?category_id=3100&subcat_id=1&material_id=1&effect_id=e1&effect_group=g1");
            // Waits up to 200 turns of 50 ms, 10 s in all, until a loaded script mentions
            // _getResultImage_; String.valueOf turns a not-yet-loaded null URL into "null" instead
            // of throwing.
            for (int i = 0; i < 200 && !String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("_getResultImage_"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mtcommand://saveImage?topic=Art");
            Intent saved = null;
            // Polls the same way until the screen starts the activity the save hands its path to.
            for (int i = 0; i < 200 && saved == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                saved = shadowOf(process).getNextStartedActivity();
            }
            // The saved file's path comes from the extra_last_save_path extra of that started
            // intent.
            Bitmap result = BitmapFactory.decodeFile(saved.getStringExtra("extra_last_save_path"));
            // Width 640 shows the picture was saved at the width it was written; the height is not
            // checked.
            assertEquals(640, result.getWidth());
            int pixel = result.getPixel(320, 480);
            // The centre pixel, (320, 480) of 640 × 960, must be within 7 of 200, 60 and 40 on
            // each channel, leaving room for JPEG rounding.
            assertTrue(Math.abs(Color.red(pixel) - 200) < 8 && Math.abs(Color.green(pixel) - 60) < 8 && Math.abs(Color.blue(pixel) - 40) < 8);
        } finally {
            System.clearProperty(ServerRedirect.PROPERTY);
            server.stop();
        }
    }

    /**
     * Searches depth first in child order, returning the first WebView met or null if there is
     * none; for a view that is not a ViewGroup the loop ends at once because the instanceof test
     * fails.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
