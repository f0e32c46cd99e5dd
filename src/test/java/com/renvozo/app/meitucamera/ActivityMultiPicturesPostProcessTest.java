/*
 * Tests the multi-picture after-shot page with the CommunityServer rule in place. The first test
 * opens the page from a plain host through MediaLauncher with two paths that are never written. It
 * checks the 1/2 index and that publish starts the composer. The other two tests write a real
 * 320×240 PNG with pier() and open the page either directly or through the composer's first
 * thumbnail. Both then run tagAndPublish, which taps the picture, picks sunrise in the tag search,
 * feeds the result back and publishes. Each checks the first tag of the first image in the list
 * the composer receives.
 */
package com.renvozo.app.meitucamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bridge.CommunityLauncher;
import app.bridge.MediaLauncher;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.community.ui.publish.CommunityPublishActivity;
import com.renvozo.community.ui.publish.bean.PublishImage;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.search.activity.CommunityTagSearchActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import javax.imageio.ImageIO;

/** The publish page opens the pictures' after-shot page, which pages through them and publishes them all. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMultiPicturesPostProcessTest {
    /**
     * As a JUnit rule it is set up before each test and torn down after it, so every test gets its
     * own instance.
     */
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void pagesThroughThePicturesAndPublishesThem() {
        ArrayList<PhotoInfoBean> photos = new ArrayList<>();
        // No files are written for these paths; this test checks only the index text and the
        // publish intent.
        for (String name : new String[]{"/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"}) {
            PhotoInfoBean photo = new PhotoInfoBean();
            photo.srcPath = name;
            photo.processedPath = name;
            photos.add(photo);
        }
        ActivityController<Activity> hostController = Robolectric.buildActivity(Activity.class).setup();
        MediaLauncher.openMultiPicturesPostProcess(hostController.get(), photos, new ArrayList<>(), null, 0, 8);
        // The launcher starts the page on the host, and the captured intent is used to build the
        // page with the launcher's extras.
        Intent intent = shadowOf(hostController.get()).getNextStartedActivity();
        assertEquals(ActivityMultiPicturesPostProcess.class.getName(), intent.getComponent().getClassName());

        ActivityController<ActivityMultiPicturesPostProcess> controller = Robolectric.buildActivity(ActivityMultiPicturesPostProcess.class, intent).setup();
        ActivityMultiPicturesPostProcess page = controller.get();
        // The index is one-based over the list size, so the first of two pictures reads 1/2.
        assertEquals("1/2", ((TextView) page.findViewById(R.id.tv_multi_pictures_index)).getText().toString());

        page.findViewById(R.id.btn_publish).performClick();
        Intent publish = shadowOf(page).getNextStartedActivity();
        assertEquals(CommunityPublishActivity.class.getName(), publish.getComponent().getClassName());
        // The page is torn down before its host, in reverse order of creation.
        controller.pause().stop().destroy();
        hostController.pause().stop().destroy();
    }

    @Test
    public void aTagPickedInTheSearchStandsOnThePictureAndGoesToTheComposer() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MediaLauncher.openMultiPicturesPostProcess(host, pier(), new ArrayList<>(), null, 0, 8);
        ActivityMultiPicturesPostProcess page = Robolectric.buildActivity(ActivityMultiPicturesPostProcess.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The page has a single picture, so get(0) is that picture, and its first tag must be the
        // one picked in the search.
        assertEquals("sunrise", tagAndPublish(page).get(0).getTags().getList().get(0).tagName);
    }

    @Test
    public void aTagPickedForAComposersUntaggedPhotoGoesBackToTheComposer() throws Exception {
        // The composer is built first in this test, with write access granted before it is
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityLauncher.openPublishForImages(host, pier(), new ArrayList<>(), null, null, false);
        CommunityPublishActivity composer = Robolectric.buildActivity(CommunityPublishActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // Idling lets the composer fill its thumbnail row before the first thumbnail is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // the photo's thumbnail, first in the composer's row, opens the pictures page (with a null tag entry for it)
        ((ViewGroup) ((ViewGroup) composer.findViewById(R.id.dragSortView)).getChildAt(0)).getChildAt(0).performClick();
        ActivityMultiPicturesPostProcess page = Robolectric.buildActivity(ActivityMultiPicturesPostProcess.class,
                shadowOf(composer).getNextStartedActivity()).setup().get();
        assertEquals("sunrise", tagAndPublish(page).get(0).getTags().getList().get(0).tagName);
    }

    /**
     * Writes a real 320×240 PNG to the cache directory so the page can decode and show it. It then
     * wraps the file as one photo whose source and processed paths are both that file.
     */
    private static ArrayList<PhotoInfoBean> pier() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pier.png");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", picture);
        PhotoInfoBean photo = new PhotoInfoBean();
        photo.srcPath = picture.getPath();
        photo.processedPath = picture.getPath();
        ArrayList<PhotoInfoBean> photos = new ArrayList<>();
        photos.add(photo);
        return photos;
    }

    /** Taps the shown picture, picks "sunrise" in the tag search, finds it on the picture, and publishes: the composer's images. */
    private static ArrayList<PublishImage> tagAndPublish(ActivityMultiPicturesPostProcess page) throws Exception {
        View image = page.findViewById(R.id.touch_imageview);
        // Waits until the image view has a size and a drawable, since the tap below needs the
        // picture's centre.
        CommunityServer.idleUntil(() -> image.getWidth() > 0 && ((android.widget.ImageView) image).getDrawable() != null);

        // a tap on the picture, through the window (the tag layout over it sees the finger first), opens the tag search
        int[] at = new int[2];
        image.getLocationInWindow(at);
        // The centre of the picture in window coordinates: for example, a view at window x 0 that
        // is 1080 wide gives x = 540.
        float x = at[0] + image.getWidth() / 2f, y = at[1] + image.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point, with no move between them, form a single tap.
        page.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        page.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The search is started for a result, so it is read from the for-result queue, and its
        // intent is reused below when the result is delivered.
        ShadowActivity.IntentForResult search = shadowOf(page).getNextStartedActivityForResult();
        assertNotNull(search);
        CommunityTagSearchActivity tags = Robolectric.buildActivity(CommunityTagSearchActivity.class, search.intent).setup().get();
        ((EditText) tags.findViewById(R.id.edit_text)).setText("sunrise");
        RecyclerView results = tags.findViewById(R.id.rv_search_tag);
        // Waits until the search shows at least one row for sunrise, then clicks the first row.
        CommunityServer.idleUntil(() -> results.getChildCount() > 0);
        results.getChildAt(0).performClick();
        // The search screen's own result code and intent are delivered to the page for the same
        // intent, as the system would on return.
        shadowOf(page).receiveResult(search.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // A non-null find in the page's decor view means that sunrise is now shown over the
        // picture.
        assertNotNull(CommunityServer.find(page.getWindow().getDecorView(), "sunrise"));

        page.findViewById(R.id.btn_publish).performClick();
        // The composer receives the images under KEY_IMAGE_LIST, and both tagging tests inspect
        // that list for the picked tag.
        return shadowOf(page).getNextStartedActivity().getParcelableArrayListExtra("KEY_IMAGE_LIST");
    }
}
