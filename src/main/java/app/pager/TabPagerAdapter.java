package app.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter<FragmentPager extends Fragment> extends FragmentPagerAdapter {

    private List<String> titles;
    private List<FragmentPager> fragments;

    public TabPagerAdapter(FragmentManager fm, List<String> titles,
                           List<FragmentPager> fragments) {
        super(fm);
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

}
