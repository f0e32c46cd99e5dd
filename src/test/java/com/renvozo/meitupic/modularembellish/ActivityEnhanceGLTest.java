/*
 * Checks the enhance tool, which is opened from the hub on a picked picture, by clicking items of
 * its selector strip at fixed adapter positions. The strip lives in the fragment tagged
 * "EnhanceFragment", and the HSL and split-toning panels appear as child fragments of it. The list
 * is laid out by hand before each lookup so that view holders exist to click. Seek bar moves are
 * replayed by calling the bar's own listener callbacks. The first test covers the value bar,
 * opening and closing both panels, and saving with OK. The second checks that only one HSL colour
 * tab stays marked after two colours are moved.
 */
package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.library.uxkit.widget.MulDirSeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"})
public class ActivityEnhanceGLTest {
    // Holds the picked picture that the hub opens; JUnit deletes it after each test.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void enhanceAdjustsBrightnessOpensTheHslAndToneSplitPanelsAndSaves() throws Exception {
        // Opens the hub on a 64 x 48 black picture and presses the enhance button, then asserts
        // that the started intent targets ActivityEnhanceGL with picked.jpg as its image.
        Intent intent = EmbellishHub.openTool(folder.getRoot(), com.renvozo.framework.R.string.hub_tool_enhance, ActivityEnhanceGL.class);
        ActivityEnhanceGL enhance = Robolectric.buildActivity(ActivityEnhanceGL.class, intent).setup().get();
        // Runs what setup posted to the main looper before the strip's fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment strip = enhance.getSupportFragmentManager().findFragmentByTag("EnhanceFragment");
        RecyclerView selectors = strip.getView().findViewById(R.id.enhance_selectors_list);
        // Without a layout pass the list has bound no items, and findViewHolderForAdapterPosition
        // returns null.
        layOut(selectors);

        // Brightness: the bar comes up, a drag shows its value and marks the item as changed.
        selectors.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(View.VISIBLE, enhance.findViewById(R.id.enhance_seekbar_panel).getVisibility());
        MulDirSeekBar bar = enhance.findViewById(R.id.enhance_seekbar);
        drag(bar, 150);
        assertEquals("50", ((TextView) enhance.findViewById(R.id.tv_value)).getText().toString());
        // Laid out again so the item is rebound and shows its changed mark.
        layOut(selectors);
        assertEquals(View.VISIBLE, selectors.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.selector_size_text).getVisibility());

        layOut(selectors);
        // HSL opens its panel with the colour list over the bottom bar; back closes it again.
        selectors.findViewHolderForAdapterPosition(14).itemView.performClick();
        // Idles so the child fragment added by the click is attached before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(strip.getChildFragmentManager().findFragmentByTag("HslFragment"));
        assertEquals(View.VISIBLE, enhance.findViewById(R.id.enhance_color_picker).getVisibility());
        assertEquals(View.GONE, enhance.findViewById(R.id.enhance_bottom_bar).getVisibility());
        // Back removes the panel's child fragment instead of leaving the tool, which the null
        // lookup that follows confirms.
        enhance.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(strip.getChildFragmentManager().findFragmentByTag("HslFragment"));
        assertEquals(View.VISIBLE, enhance.findViewById(R.id.enhance_bottom_bar).getVisibility());

        // Split toning opens its panel the same way.
        layOut(selectors);
        selectors.findViewHolderForAdapterPosition(12).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(strip.getChildFragmentManager().findFragmentByTag("ToneSplitFragment"));
        enhance.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(strip.getChildFragmentManager().findFragmentByTag("ToneSplitFragment"));

        // OK writes the brightened picture back as the result.
        enhance.findViewById(R.id.btn_ok).performClick();
        // OK finishes the activity straight away, so no looper idle is needed before the checks.
        assertTrue(enhance.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(enhance).getResultCode());
    }

    @Test
    public void hslKeepsTheTabMarkWhileAnotherColourStaysAdjusted() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), com.renvozo.framework.R.string.hub_tool_enhance, ActivityEnhanceGL.class);
        ActivityEnhanceGL enhance = Robolectric.buildActivity(ActivityEnhanceGL.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment strip = enhance.getSupportFragmentManager().findFragmentByTag("EnhanceFragment");
        RecyclerView selectors = strip.getView().findViewById(R.id.enhance_selectors_list);
        layOut(selectors);
        selectors.findViewHolderForAdapterPosition(14).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The HSL panel's fragment holds its own tab list, which is read below.
        Fragment hsl = strip.getChildFragmentManager().findFragmentByTag("HslFragment");
        MulDirSeekBar bar = enhance.findViewById(R.id.enhance_seekbar);

        // The first colour is moved well off its default; the second is nudged and snaps back.
        drag(bar, 150);
        RecyclerView colours = enhance.findViewById(R.id.enhance_color_picker);
        layOut(colours);
        // Selects the second colour, so the next drag applies to it and the first colour keeps its
        // value of 150.
        colours.findViewHolderForAdapterPosition(1).itemView.performClick();
        drag(bar, 101);

        // The panel's tab list reuses the strip's view id, so it is looked up inside the HSL
        // fragment's view.
        RecyclerView tabs = hsl.getView().findViewById(R.id.enhance_selectors_list);
        layOut(tabs);
        int marked = 0;
        // Counts the laid-out tabs whose size-text mark is visible; only the first colour's tab
        // should be.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i).findViewById(R.id.selector_size_text).getVisibility() == View.VISIBLE) {
                marked++;
            }
        }
        assertEquals(1, marked);
    }

    // No touch events are sent, so the bar's listener callbacks are called in the order a real
    // drag would call them: start, change with fromUser true, then stop.
    private static void drag(MulDirSeekBar bar, int progress) {
        bar.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        bar.onProgressChanged(bar, progress, true);
        bar.onStopTrackingTouch(bar);
    }

    // Measures exactly 4000 x 200 and places the list at the origin; the wide width makes items
    // far along the strip, such as position 14, get view holders.
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 200);
    }
}
