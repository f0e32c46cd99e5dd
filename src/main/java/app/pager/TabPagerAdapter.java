package app.pager;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter<FragmentPager extends Fragment> extends FragmentPagerAdapter {

    private List<String> titles;
    private List<FragmentPager> fragments;
    private final FragmentManager fragmentManager;

    public TabPagerAdapter(FragmentManager fm, List<String> titles,
                           List<FragmentPager> fragments) {
        super(fm);
        this.fragmentManager = fm;
        this.titles = titles;
        this.fragments = fragments;
        // Only the constructor replaces a null titles list. updateData may store null again, which
        // getPageTitle turns into an empty title.
        if (this.titles == null) {
            this.titles = new ArrayList<>();
        }
    }

    /**
     * Only swaps references. The caller must call notifyDataSetChanged for the pager to see the
     * change.
     */
    public void updateData(List<String> titles, List<FragmentPager> fragments) {
        this.titles = titles;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        // A null fragment list counts as zero pages.
        return (fragments == null) ? 0 : fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return (fragments == null) ? null : fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (titles == null) ? "" : titles.get(position);
    }

    /** A page whose fragment left the list is dropped, so the fragment now at its place shows. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return (fragments != null && fragments.contains(object)) ? POSITION_UNCHANGED : POSITION_NONE;
    }

    /**
     * A fragment no longer at this position is removed rather than detached, so the page tag of the
     * position is free for the fragment that now holds it.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (fragments != null && position < fragments.size() && fragments.get(position) == object) {
            super.destroyItem(container, position, object);
        } else {
            fragmentManager.beginTransaction().remove((Fragment) object).commitNowAllowingStateLoss();
        }
    }

}
