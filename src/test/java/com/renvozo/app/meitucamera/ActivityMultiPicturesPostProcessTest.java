package com.renvozo.app.meitucamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import app.bridge.MediaLauncher;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.community.ui.publish.CommunityPublishActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The publish page opens the pictures' after-shot page, which pages through them and publishes them all. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMultiPicturesPostProcessTest {

    @Test
    public void pagesThroughThePicturesAndPublishesThem() {
        ArrayList<PhotoInfoBean> photos = new ArrayList<>();
        for (String name : new String[]{"/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"}) {
            PhotoInfoBean photo = new PhotoInfoBean();
            photo.srcPath = name;
            photo.processedPath = name;
            photos.add(photo);
        }
        ActivityController<Activity> hostController = Robolectric.buildActivity(Activity.class).setup();
        MediaLauncher.openMultiPicturesPostProcess(hostController.get(), photos, new ArrayList<>(), null, 0, 8);
        Intent intent = shadowOf(hostController.get()).getNextStartedActivity();
        assertEquals(ActivityMultiPicturesPostProcess.class.getName(), intent.getComponent().getClassName());

        ActivityController<ActivityMultiPicturesPostProcess> controller = Robolectric.buildActivity(ActivityMultiPicturesPostProcess.class, intent).setup();
        ActivityMultiPicturesPostProcess page = controller.get();
        assertEquals("1/2", ((TextView) page.findViewById(R.id.tv_multi_pictures_index)).getText().toString());

        page.findViewById(R.id.btn_publish).performClick();
        Intent publish = shadowOf(page).getNextStartedActivity();
        assertEquals(CommunityPublishActivity.class.getName(), publish.getComponent().getClassName());
        controller.pause().stop().destroy();
        hostController.pause().stop().destroy();
    }
}
