/*
 * Builds a real activity holding a TabLayout and a ViewPager, wraps them in TabPagerController,
 * then swaps the second fragment of its list and checks which fragments are attached. Main-looper
 * idles after each change let pending fragment work run before the checks.
 */
package app.pager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** The tab pager shows the fragments of the latest list it is given. */
@RunWith(RobolectricTestRunner.class)
public class TabPagerControllerTest {

    @Test
    public void aFragmentPutInPlaceOfAnotherIsShown() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // TabLayout needs a Material Components theme, so the theme is set before the tabs are
        // created.
        host.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light);
        LinearLayout root = new LinearLayout(host);
        TabLayout tabs = new TabLayout(host);
        // The controller is given the tab and pager ids, and a ViewPager hosting fragments needs
        // an id of its own.
        tabs.setId(View.generateViewId());
        ViewPager pager = new ViewPager(host);
        pager.setId(View.generateViewId());
        root.addView(tabs);
        root.addView(pager);
        host.setContentView(root);
        TabPagerController<Fragment> controller = new TabPagerController<>(host,
                host.getSupportFragmentManager(), tabs.getId(), pager.getId(), root);

        Fragment first = new Fragment();
        Fragment old = new Fragment();
        Fragment replacement = new Fragment();
        controller.setData(Arrays.asList("A", "B"), Arrays.asList(first, old));
        ShadowLooper.idleMainLooper();
        // The titles keep their count and the first fragment stays, so only position 1 changes.
        // The asserts below check that the old fragment is detached and the replacement attached.
        controller.setData(Arrays.asList("A", "C"), Arrays.asList(first, replacement));
        controller.setCurrentItem(1);
        ShadowLooper.idleMainLooper();

        assertTrue(replacement.isAdded());
        assertFalse(old.isAdded());
        assertSame(replacement, controller.getCurrentFragment());
    }
}
