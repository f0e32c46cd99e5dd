/*
 * Keeps a ViewPager's pages in step with the sticker tabs and with the owning fragment. setTabs
 * rebuilds the fragment list, creating one StickerSelectorFragment per tab with that tab's index
 * and the shared adjust panel. The adapter serves pages straight from that list. A page becoming
 * current, by a swipe or through selectPage, goes through onPageShown. onPageShown tells the owner
 * which selector is now current and moves the owner's tab adapter to the same index.
 */
package galtaren;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvozo.app.meitucamera.GaltaRenPagerSelectorFragment;
import com.renvozo.app.meitucamera.StickerSelectorFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker selector's pages: one StickerSelectorFragment per tab, in tab order, sharing the
 * owner's adjust panel. Turning a page makes it the owner's current selector and selects its tab.
 */
public class StickerPagerController {

    private final GaltaRenPagerSelectorFragment owner;
    private final ViewPager viewPager;
    private final View adjustPanel;
    /**
     * The adapter reads this list directly, and getFragments hands it out as is, so any change to
     * it must be followed by notifyDataSetChanged.
     */
    private final ArrayList<StickerSelectorFragment> fragments = new ArrayList<>();
    private final FragmentStatePagerAdapter adapter;

    public StickerPagerController(GaltaRenPagerSelectorFragment owner, ViewPager viewPager, View adjustPanel) {
        this.owner = owner;
        this.viewPager = viewPager;
        this.adjustPanel = adjustPanel;
        adapter = new FragmentStatePagerAdapter(owner.getChildFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            // POSITION_NONE makes notifyDataSetChanged discard every existing page, so the
            // ViewPager does not keep showing fragments that setTabs has already removed from the
            // list.
            @Override
            public int getItemPosition(@NonNull Object object) {
                // Pages are rebuilt whenever the tabs change.
                return POSITION_NONE;
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
    }

    public void setTabs(List<StickerTabBar.TabEntity> tabs) {
        fragments.clear();
        for (int i = 0; i < tabs.size(); i++) {
            fragments.add(StickerSelectorFragment.newInstance(tabs.get(i), i, adjustPanel));
        }
        adapter.notifyDataSetChanged();
    }

    public void selectPage(int index) {
        if (index < 0 || index >= fragments.size()) {
            return;
        }
        // Setting the page that is already current fires no onPageSelected, so the owner is told
        // directly here; in the other case the page listener does it.
        if (viewPager.getCurrentItem() == index) {
            onPageShown(index);
        } else {
            // false switches to the page at once, without the scroll animation.
            viewPager.setCurrentItem(index, false);
        }
    }

    public ArrayList<StickerSelectorFragment> getFragments() {
        return fragments;
    }

    private void onPageShown(int position) {
        // Guards against a listener callback arriving after setTabs has shortened the list.
        if (position < 0 || position >= fragments.size()) {
            return;
        }
        owner.selectFragment(fragments.get(position));
        // A null tab adapter skips the tab update, and the owner still gets the selected fragment.
        if (owner.getTabAdapter() != null) {
            owner.getTabAdapter().selectTab(position, true);
        }
    }
}
