/*
 * Opens the material manager activities under Robolectric with the extras their callers send, and
 * checks what each shows after the main looper has run for a while. Each test builds its intent,
 * sets the activity up, and calls settle so that work finished off the main thread is delivered.
 * It then asserts on fragments, tabs or the back button.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.modularmaterialcenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Managing downloaded materials: the manager (from the material center) and one module's page. */
@RunWith(RobolectricTestRunner.class)
public class ManagerScreensTest {

    /**
     * Runs twenty rounds of a 50 ms sleep followed by an idle of the main looper, about one second
     * in all, with nothing that stops it early. Results posted from other threads during that time
     * get run on the main thread.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void managerShowsItsCategoriesAndGoesBack() throws InterruptedException {
        // With fromMelteNor true and no typeId, the manager lists its categories; the test checks
        // only that some fragment was added.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMaterialManager.class)
                .putExtra("fromMelteNor", true);
        ActivityMaterialManager activity = Robolectric.buildActivity(ActivityMaterialManager.class, intent).setup().get();
        settle();
        assertTrue(activity.getSupportFragmentManager().getFragments().size() > 0);
        // The back button finishes the activity, which isFinishing shows right after the click.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /** A tool's Manage opens its module's page on the tool's category: the category's tab and page. */
    @Test
    public void moduleManagerPageShowsItsCategoryTabs() throws InterruptedException {
        // With fromMelteNor false, the typeId narrows the page to that one category.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMaterialManager.class)
                .putExtra("fromMelteNor", false)
                .putExtra("typeId", Category.FRAME_POSTER.getCategoryId());
        ActivityMaterialManager activity = Robolectric.buildActivity(ActivityMaterialManager.class, intent).setup().get();
        settle();
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tl_tab);
        assertEquals(1, tabs.getTabCount()); // the poster frames only, as asked
        // The pager's adapter holds one page, matching the single tab.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.vp_content)).getAdapter().getCount());
        assertEquals(false, activity.isFinishing());
    }

    /** CategoryManagerFragment opens the sticker page with these extras. */
    @Test
    public void stickerManagerPageOpens() throws InterruptedException {
        Intent intent = new Intent()
                .putExtra("fromMelteNor", true)
                .putExtra("typeId", Category.STICKER.getCategoryId())
                .putExtra("key_enter_from_value_for_statistics", 65536);
        // The class is set after the extras, and the statistics value is passed through as given.
        intent.setClass(RuntimeEnvironment.getApplication(), ActivityMaterialManagerPage.class);
        ActivityMaterialManagerPage activity = Robolectric.buildActivity(ActivityMaterialManagerPage.class, intent).setup().get();
        settle();
        assertNotNull(activity.getSupportFragmentManager().getFragments());
        assertEquals(false, activity.isFinishing());
    }
}
