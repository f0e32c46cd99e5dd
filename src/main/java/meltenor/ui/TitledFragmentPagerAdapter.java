/*
 * Pager adapter that serves fragments and titles from two parallel lists supplied by the caller. A
 * null fragment list counts as zero pages, and a null title list gives empty titles.
 */
package meltenor.ui;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @param <FragmentPager> fragment类型
 */
public class TitledFragmentPagerAdapter<FragmentPager extends Fragment> extends FragmentStatePagerAdapter {

    private List<String> titles;
    private List<FragmentPager> fragments;

    public TitledFragmentPagerAdapter(FragmentManager fm, List<String> titles, List<FragmentPager> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;

        // Only the constructor replaces null titles; updateData can still store null, which
        // getPageTitle handles.
        if (titles == null) {
            this.titles = new ArrayList<>();
        }
    }

    /**
     * Only swaps the lists; the caller must call notifyDataSetChanged for the pager to pick them
     * up.
     */
    public void updateData(List<String> titles, List<FragmentPager> fragments) {
        this.titles = titles;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments == null ? null : fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes titles by page position, so titles needs at least as many entries as fragments.
        return titles == null ? "" : titles.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        //返回POSITION_NONE，数据更新时强制重建页面
        return POSITION_NONE;
    }

    /**
     * 不保存状态
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

}
