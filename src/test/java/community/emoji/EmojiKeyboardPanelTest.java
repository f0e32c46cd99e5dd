/*
 * Tests the emoji keyboard panel against its inflated layout in a bare Robolectric activity. setUp
 * builds the panel, records each emoji click in a list, sets the panel up and runs pending
 * main-looper work. One test clicks the category tabs and reads the ViewPager's page. The other
 * lays the pager out, taps the first emoji of the face tab, and checks what the panel saves to
 * preferences.
 */
package community.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.prefs.PreferenceUtils;
import model.pair.EmojiPageBean;

/** The comment bar's emoji keyboard: tabs jump to their first page, a tapped emoji is inserted and kept as recent. */
@RunWith(RobolectricTestRunner.class)
public class EmojiKeyboardPanelTest {
    private Activity activity;
    private View panelView;
    private EmojiKeyboardPanel panel;
    /**
     * Collects the content of each emoji click in order, so a test can check what a tap passed on.
     */
    private final List<String> clicked = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The application is registered with BaseApplication before the layout is inflated and the
        // panel is built.
        BaseApplication.setApplication(activity.getApplication());
        panelView = activity.getLayoutInflater().inflate(R.layout.community_emoji_keyboard_panel, null);
        activity.setContentView(panelView);
        panel = new EmojiKeyboardPanel(panelView);
        panel.setOnEmojiItemClickListener(new EmojiKeyboardPanel.OnEmojiItemClickListener() {
            @Override
            public void onEmojiClick(String content) {
                clicked.add(content);
            }

            @Override
            public void onDeleteClick() {
            }
        });
        // The panel is set up only after the listener is in place, with 800 as its argument.
        panel.setupPanel(800);
        // Runs work the setup posted to the main looper, so the pager and tabs are ready when a
        // test starts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tabsOpenTheirFirstPage() {
        ViewPager pager = panelView.findViewById(R.id.vp_emoji_keyboard);
        // Faces open first; symbols start after the three pages of 80 faces.
        assertEquals(1, pager.getCurrentItem());
        panelView.findViewById(R.id.community_emoji_category_symbol).performClick();
        assertEquals(4, pager.getCurrentItem());
        panelView.findViewById(R.id.community_emoji_category_history).performClick();
        // The history tab sits before the faces: history is page 0, faces are pages 1 to 3, and
        // symbols begin at 1 + 3 = 4.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void tappedEmojiIsInsertedAndSavedAsRecent() {
        ViewPager pager = panelView.findViewById(R.id.vp_emoji_keyboard);
        // The pager is given a size of 1080 by 800 and laid out, so it has child page views to
        // search.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 800);
        GridView page = null;
        // Each page view carries an EmojiPageBean as its tag, and the loop keeps the one for tab
        // 1, page 0, which is the first page of faces.
        for (int i = 0; i < pager.getChildCount(); i++) {
            Object tag = pager.getChildAt(i).getTag();
            if (tag instanceof EmojiPageBean && ((EmojiPageBean) tag).getTabIndex() == 1
                    && ((EmojiPageBean) tag).getPageCount() == 0) {
                page = (GridView) pager.getChildAt(i);
            }
        }
        // Tapping position 0 on that grid has to reach the panel's item handler, which passes the
        // emoji on to the listener.
        assertTrue(page.performItemClick(null, 0, 0));
        assertEquals(1, clicked.size());
        // The first face is the single emoji built from that code point with Character.toChars.
        assertEquals(new String(Character.toChars(0x1F600)), clicked.get(0));
        panel.saveRecentEmojis();
        // With one tap, the saved recent list is just that one emoji string.
        assertEquals(clicked.get(0), PreferenceUtils.getString(activity, "community_recently_emoji"));
    }
}
