/*
 * Drives the web component under Robolectric. Each test sends an mtec scheme URI through
 * MTSchemeTransfer from a plain host activity, then rebuilds the activity the scheme started from
 * the captured intent. It feeds page commands straight into the web view's WebViewClient and
 * checks what the activity does and what JavaScript it loads back. Replies to the page are read
 * from the shadow's last loaded URL, so each check must come right after the command whose reply
 * it expects, before another load replaces it. Where a reply is not ready at once, a test polls
 * the main looper in a bounded loop instead of asserting immediately.
 */
package com.renvozo.mtcpweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.schemetransfer.MTSchemeTransfer;
import com.renvozo.webview.core.CommonWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The web component's pages, opened through its scheme as the app registers it. */
@RunWith(RobolectricTestRunner.class)
public class WebLauncherTest {
    /**
     * Plain activity that sends each scheme URI. Robolectric records the intent it would start, so
     * the test can build that activity itself with the same intent.
     */
    private Activity host;

    /**
     * Registers the Robolectric application with the base application and the web helper before
     * the host activity is built, so every test starts from the same setup.
     */
    @Before
    public void setUp() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        MTCPWebHelper.init(RuntimeEnvironment.getApplication());
        // setup() runs create, start and resume, so the host is in a state where it can start
        // other activities at once.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Takes one page through its lifetime. A registered back handler and a registered close
     * handler each turn the matching user action into a JavaScript event, and the activity stays
     * open. Only userFree finishes it.
     */
    @Test
    public void schemeOpensThePageWhoseCommandsTakeBackAndClose() {
        // a lone '%' in the address is kept, not read as an escape
        assertTrue(MTSchemeTransfer.getInstance().processUri(host,
                Uri.parse("mtec://mtui/webview?url=https%3A%2F%2Fpage.example%2Fsale%3Fp%3D50%25off&share=0")));
        // Robolectric only records the started intent and does not launch the activity, so the
        // next steps build it from this intent.
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        CommonWebView web = activity.findViewById(R.id.web_view);
        // The url parameter is decoded exactly once: %3A, %2F, %3F and %3D become ':', '/', '?'
        // and '=', and %25 becomes the '%' that the loaded address then keeps as text.
        assertEquals("https://page.example/sale?p=50%off", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A true return means the command was taken over, not loaded as a page. After this the
        // back key is routed to the page.
        assertTrue(client.shouldOverrideUrlLoading(web, "mtcommand://backAction?eventName=pageBack"));
        // With a back handler set, onKeyDown reports the key as handled and loads a script
        // carrying the event name pageBack, so the activity is not finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("'pageBack'"));
        assertFalse(activity.isFinishing());

        // The close command registers pageClose in the same way, so a click on the close button
        // sends that event to the page and the activity stays open.
        assertTrue(client.shouldOverrideUrlLoading(web, "mtcommand://closeAction?eventName=pageClose"));
        activity.findViewById(R.id.web_close).performClick();
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("'pageClose'"));
        assertFalse(activity.isFinishing());

        // userFree needs no event name. It is the one command here after which the activity is
        // finishing.
        assertTrue(client.shouldOverrideUrlLoading(web, "mtcommand://userFree"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Each command answers through a different channel. An alert's choice comes back as a
     * postMessage script, a tip as a toast, link and login as started activities, and the album as
     * a chooser whose result is reported to the page.
     */
    @Test
    public void pageCommandsShowAlertsAndTipsAndOpenPagesLoginAndAlbum() {
        assertTrue(MTSchemeTransfer.getInstance().processUri(host,
                Uri.parse("mtec://mtui/webview?url=" + Uri.encode("https://page.example/shop"))));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        CommonWebView web = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Title, message and both button labels come as query parameters, and the dialog is read
        // back through ShadowAlertDialog.
        assertTrue(client.shouldOverrideUrlLoading(web, "mtcommand://showAlert?title=Leave&message=Sure&sureTitle=Yes&cancelTitle=No"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything queued by the button click before the last loaded
        // URL is read.
        ShadowLooper.idleMainLooper();
        // The reply is addressed to handler "0", and the positive button is reported as
        // buttonIndex 1.
        assertEquals("javascript:MTJs.postMessage({handler:\"0\",data:{buttonIndex:1}});", shadowOf(web).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(web, "mtcommand://showTip?type=text&value=Copied"));
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        // The link target is URL-encoded, so its own colon and slashes stay inside the url
        // parameter. The link opens another WebViewActivity rather than loading in this one.
        assertTrue(client.shouldOverrideUrlLoading(web, "mtcommand://link?url=" + Uri.encode("https://page.example/next")));
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Signed out, a page that logs in by itself opens the login.
        assertTrue(client.shouldOverrideUrlLoading(web, "mtcommand://login?auto=1"));
        // The login command with auto=1 starts the SMS login activity when no account is signed
        // in.
        assertEquals(AccountSdkLoginSmsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The album opens for a picture; coming back without one tells the page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Storage must report mounted alongside the granted read permission for the command to
        // reach the picker in this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(client.shouldOverrideUrlLoading(web, "mtcommand://openPhotoLibrary"));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The pick request is wrapped in a chooser, so the action checked is ACTION_CHOOSER and
        // not the action inside it.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // A cancelled result with no data intent comes back to the activity that started the
        // chooser, and the page's reply then carries code 110.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("{code:110,"));
    }

    /** A tip the page sends without a type still shows its text. */
    @Test
    public void tipWithoutTypeShowsItsText() {
        assertTrue(MTSchemeTransfer.getInstance().processUri(host,
                Uri.parse("mtec://mtui/webview?url=" + Uri.encode("https://page.example/shop"))));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        CommonWebView web = activity.findViewById(R.id.web_view);
        // The command has no type parameter at all, and the value alone still becomes the toast
        // text.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mtcommand://showTip?value=Saved"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    /** A picked picture that is no longer there tells the page, as a pick without one does. */
    @Test
    public void albumPickOfAMissingFileTellsThePage() throws Exception {
        assertTrue(MTSchemeTransfer.getInstance().processUri(host,
                Uri.parse("mtec://mtui/webview?url=" + Uri.encode("https://page.example/shop"))));
        // Permission and mounted storage are set before the activity is built, so they already
        // hold when the album command arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        CommonWebView web = activity.findViewById(R.id.web_view);

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mtcommand://openPhotoLibrary"));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The file is only named and never written, so the picked Uri points at nothing.
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        // The reply is not there when receiveResult returns. The loop idles the main looper up to
        // 100 times, 50 ms apart (about five seconds), until code 110 shows up. String.valueOf
        // keeps a null last URL from throwing inside the loop.
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("{code:110,"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("{code:110,"));
    }

    /** Rebuilt after a turn of the screen, the page keeps its one restored web fragment. */
    @Test
    public void rebuiltPageKeepsOneWebFragment() {
        assertTrue(MTSchemeTransfer.getInstance().processUri(host,
                Uri.parse("mtec://mtui/webview?url=" + Uri.encode("https://page.example/shop"))));
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // recreate() destroys the activity and builds it again from its saved state, as a rotation
        // does. If a second web fragment were added on top of the restored one, the count below
        // would be 2.
        controller.recreate();
        int pages = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            // Only AbsWebViewFragment instances are counted, so other fragments held by the
            // manager do not change the result.
            if (fragment instanceof AbsWebViewFragment) {
                pages++;
            }
        }
        assertEquals(1, pages);
    }

    /** The page's title command (setNavigationBarTitle) puts its title in the page's bar. */
    @Test
    public void pageTitleCommandShowsTheTitleInTheBar() {
        assertTrue(MTSchemeTransfer.getInstance().processUri(host,
                Uri.parse("mtec://mtui/webview?url=" + Uri.encode("https://page.example/walks"))));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        CommonWebView web = activity.findViewById(R.id.web_view);
        // This command comes on the mt-hogger scheme, not mtcommand, and %20 in the title decodes
        // to a space.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mt-hogger://setNavigationBarTitle?title=Lake%20walks"));
        // Idling runs anything the command queued on the main looper before the bar's text is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("Lake walks", ((TextView) activity.findViewById(R.id.web_title)).getText().toString());
    }

    /**
     * The page names the permissions as a JSON array. The activity asks the user for them and
     * turns a grant into a granted:true reply to handler "0".
     */
    @Test
    public void permissionCommandAsksTheUserAndTellsThePage() {
        assertTrue(MTSchemeTransfer.getInstance().processUri(host,
                Uri.parse("mtec://mtui/webview?url=" + Uri.encode("https://page.example/map"))));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        CommonWebView web = activity.findViewById(R.id.web_view);
        String location = Manifest.permission.ACCESS_FINE_LOCATION;

        // The array is encoded so its brackets and quotes travel as a single query value.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "mtcommand://applyForPermission?permissions=" + Uri.encode("[\"" + location + "\"]")));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(location, asked.requestedPermissions[0]);
        // The user's answer is played by calling onRequestPermissionsResult with the recorded
        // request code and a grant for the one permission asked.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:MTJs.postMessage({handler:\"0\",data:{granted:true}});", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The camera command starts ACTION_IMAGE_CAPTURE with an output Uri. The test plays the camera
     * by writing a JPEG where that Uri points, and the page should receive it as a base64 data
     * URL.
     */
    @Test
    public void cameraCommandAnswersWithThePhotoTaken() throws Exception {
        assertTrue(MTSchemeTransfer.getInstance().processUri(host,
                Uri.parse("mtec://mtui/webview?url=" + Uri.encode("https://page.example/avatar"))));
        // Both storage permissions are granted and storage is mounted before the activity is
        // built, so the command goes straight to the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the public folders (DCIM) lie in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        CommonWebView web = activity.findViewById(R.id.web_view);

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mtcommand://openCamera"));
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // EXTRA_OUTPUT carries the Uri the camera must write to. Its path starts with /web_camera,
        // which is stripped off to find the file.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes the photo where the page's link points (web_camera: the external storage).
        File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/web_camera".length()));
        try (OutputStream out = new FileOutputStream(photo)) {
            // A small 8 x 6 bitmap is enough to give a real JPEG that can be read back and
            // encoded.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The capture returns no data intent, so the photo can only be found through the output
        // Uri.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // In the expected reply, the slash in image/jpeg appears escaped as \/, so the prefix
        // carries the backslash too.
        String expected = "javascript:MTJs.postMessage({handler:\"0\",data:{base64:\"data:image\\/jpeg;base64,";
        // Polled like the album test: up to 100 rounds, 50 ms apart, until the reply starts with
        // the expected prefix.
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(expected); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(expected));
    }

    /**
     * The mwp route takes a JSON array of title and url pairs, so two entries should give two
     * pager pages and two tab titles.
     */
    @Test
    public void multiPageShowsOneTabPerEntry() {
        String tabs = Uri.encode("[{\"title\":\"New\",\"url\":\"https://a.example/\"},{\"title\":\"Hot\",\"url\":\"https://b.example/\"}]");
        assertTrue(MTSchemeTransfer.getInstance().processUri(host, Uri.parse("mtec://mtui/mwp?param=" + tabs)));
        Intent next = shadowOf(host).getNextStartedActivity();

        MultiWebActivity activity = Robolectric.buildActivity(MultiWebActivity.class, next).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // The indicator's first child holds the title views in entry order, so its child at index
        // 1 is the "Hot" tab.
        ViewGroup titles = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.pagerindicator)).getChildAt(0);
        assertEquals("Hot", ((android.widget.TextView) titles.getChildAt(1)).getText().toString());
        // Clicking a title moves the pager to that index and marks the tab selected.
        titles.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(titles.getChildAt(1).isSelected());
    }
}
