/*
 * Drives the H5 page activity through its launch extras and its web view client. It checks that
 * online and local pages load, and that tool links open the photo picker with module and category
 * extras. It also covers the setNavigationBarTitle command updating the toolbar, and a share tap
 * made before storage access is granted. Each test builds the activity, idles the main looper, and
 * destroys the activity at the end.
 */
package com.renvozo.meitupic.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvozo.album2.ui.AlbumActivity;
import com.renvozo.framework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The in-app H5 page loads its address, and a tool link on it opens that tool's photo picker. */
@RunWith(RobolectricTestRunner.class)
public class WebviewH5ActivityTest {

    @Test
    public void pageLoadsAndItsToolLinkOpensTheAlbum() throws InterruptedException {
        // The address passed through EXTRA_ONLINE_HTML_FILE.
        String page = "https://h5.example/activity/index.html";
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", page);
        ActivityController<WebviewH5Activity> controller = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        WebviewH5Activity activity = controller.get();
        // Runs the posted work that loads the address into the web view.
        ShadowLooper.idleMainLooper();

        WebView web = activity.findViewById(R.id.common_web_view);
        // The check uses startsWith, so any text the page appends after the address still passes.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(page));

        // The page follows a link to the mosaic tool: the photo picker opens for it. The scheme
        // router runs one command class at most once a second (wall clock).
        Thread.sleep(1100);
        // true means the client took the link itself instead of letting the web view load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "meituxiuxiu://meihua/mosaic"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), started.getComponent().getClassName());
        // The started intent must carry these exact module and category id extras.
        assertEquals(103L, started.getLongExtra("extra_function_on_module_id", 0));
        assertEquals(1007L, started.getLongExtra("extra_function_on_category_id", 0));

        // Closing the page takes it off the shared event bus.
        controller.destroy();
    }

    /** A tool link whose type is left empty still opens that tool's photo picker. */
    @Test
    public void toolLinkWithAnEmptyTypeOpensTheAlbum() throws InterruptedException {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", "https://h5.example/activity/index.html");
        ActivityController<WebviewH5Activity> controller = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        WebviewH5Activity activity = controller.get();
        ShadowLooper.idleMainLooper();

        WebView web = activity.findViewById(R.id.common_web_view);
        Thread.sleep(1100);
        // An empty type value must not stop the link from being routed.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "meituxiuxiu://meihua/mosaic?type="));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(103L, started.getLongExtra("extra_function_on_module_id", 0));
        controller.destroy();
    }

    /** A local page whose earlier unpack stopped midway (one file written) is unpacked whole before it loads. */
    @Test
    public void localPageLeftHalfUnpackedIsUnpackedAgain() throws Exception {
        // A module folder under files/H5 holding only process.html stands in for an unpack that
        // stopped midway.
        File module = new File(RuntimeEnvironment.getApplication().getFilesDir(), "H5/ZaldeMex");
        module.mkdirs();
        Files.write(new File(module, "process.html").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
        // The page is a local module, addressed by module name and index path rather than by URL.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_LOCAL_MODULAR", "ZaldeMex")
                .putExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH", "process.html");
        ActivityController<WebviewH5Activity> controller = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        WebviewH5Activity activity = controller.get();
        WebView web = activity.findViewById(R.id.common_web_view);
        // Polls up to 100 times at 50 ms, about 5 seconds of wall clock, idling the looper each
        // time, because the page loads only after the unpack finishes.
        for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("H5/ZaldeMex/process.html"));
        // make.html appearing shows the module was unpacked again as a whole.
        assertTrue(new File(module, "make.html").exists());
        controller.destroy();
    }

    /** The page's title command (setNavigationBarTitle) puts its title in the page's bar. */
    @Test
    public void pageTitleCommandShowsTheTitleInTheBar() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", "https://h5.example/activity/index.html");
        ActivityController<WebviewH5Activity> controller = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        WebviewH5Activity activity = controller.get();
        ShadowLooper.idleMainLooper();

        WebView web = activity.findViewById(R.id.common_web_view);
        // The title is URL-encoded; %20 must reach the bar as a space.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mt-hogger://setNavigationBarTitle?title=Lake%20walks"));
        // The title update is posted, so the looper is run before the bar is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Lake walks", ((TextView) activity.findViewById(R.id.tv_toolbar_title)).getText().toString());
        controller.destroy();
    }

    /** The share button, tapped while the page still waits for storage access, leaves the page open. */
    @Test
    public void shareTappedBeforeStorageIsGrantedLeavesThePageOpen() {
        // The share icon is turned on, and the page is marked as needing storage permission, which
        // has not been granted in the test.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", "https://h5.example/activity/index.html")
                .putExtra("EXTRA_IS_NEED_SHOW_SHARE_ICON", true)
                .putExtra("tag_key_need_storage_permission", true);
        ActivityController<WebviewH5Activity> controller = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        WebviewH5Activity activity = controller.get();
        ShadowLooper.idleMainLooper();

        // The toolbar's right button is the share icon turned on above.
        activity.findViewById(R.id.btn_toolbar_right_navi).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        controller.destroy();
    }
}
