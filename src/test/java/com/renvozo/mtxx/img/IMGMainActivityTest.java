package com.renvozo.mtxx.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvozo.framework.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class IMGMainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    private String image() throws Exception {
        File file = folder.newFile("picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    private IMGMainActivity openedHub() {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(IMGMainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IMGMainActivity.class, intent).setup().get();
    }

    @Test
    public void hubShowsThePickedImageAndOpensAToolOnIt() throws Exception {
        String path = image();
        assertTrue(IMGMainActivity.startIMGMainActivity(caller, path, false, true));
        IMGMainActivity hub = openedHub();

        LinearLayout tools = hub.findViewById(R.id.tool_hub_tools);
        assertEquals(14, tools.getChildCount());
        Button filter = (Button) tools.getChildAt(2);
        assertEquals(hub.getString(R.string.style_effect), filter.getText().toString());
        filter.performClick();

        Intent tool = shadowOf(hub).getNextStartedActivity();
        assertEquals("com.renvozo.meitupic.modularembellish.filter.ActivityFilter", tool.getComponent().getClassName());
        assertTrue(tool.getBooleanExtra("is_from_picker", false));
        assertEquals(path, tool.getStringExtra("extra_edit_image_filepath"));
    }

    @Test
    public void redirectWithASubModuleOpensItsToolAtOnce() throws Exception {
        String path = image();
        IMGMainActivity.startEditWithModuleId(caller, path, 123L, true);
        IMGMainActivity hub = openedHub();

        Intent tool = shadowOf(hub).getNextStartedActivity();
        assertEquals("com.renvozo.meitupic.modularembellish.ActivityZalvaRia", tool.getComponent().getClassName());
        assertEquals(path, tool.getStringExtra("extra_edit_image_filepath"));
    }

    @Test
    public void noImageNoHub() {
        assertFalse(IMGMainActivity.startIMGMainActivity(caller, null, false, true));
    }
}
