/*
 * Supplies the gallery's tab pages to a ViewPager from a SparseArray of fragments keyed by page
 * position, with a fixed title for each position.
 */
package gallery;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renvozo.videoedit.R;

/**
 * 用于创建（图库）各个Fragment的适配器
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final SparseArray<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fm, SparseArray<Fragment> arr, Context context) {
        super(fm);
        this.fragments = arr;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The page count is the number of stored fragments, so the keys are expected to run from 0
        // to size minus one.
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // SparseArray.get returns null for a position with no stored fragment.
        return fragments.get(position);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.meitu_community_search_result_all);
            case 1:
                return context.getString(R.string.meitu_camera__video);
            case 2:
                return context.getString(R.string.meitu_app__video_edit_photo);
            default:
                // Positions 0 to 2 have their own titles, and every other position gets the draft
                // title.
                return context.getString(R.string.meitu_app__video_edit_album_draft);
        }
    }
}
