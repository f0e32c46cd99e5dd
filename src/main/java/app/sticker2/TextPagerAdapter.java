/*
 * Feeds a ViewPager with fragments taken from a SparseArray by page index. Page 0 and page 1 get
 * their titles from string resources, and every other page gets an empty title.
 */
package app.sticker2;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renvozo.videoedit.R;

public class TextPagerAdapter extends FragmentPagerAdapter {

    private final SparseArray<Fragment> fragments;
    private final Context context;

    public TextPagerAdapter(FragmentManager fragmentManager, SparseArray<Fragment> fragments, Context context) {
        super(fragmentManager);
        this.fragments = fragments;
        this.context = context;
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public Fragment getItem(int pos) {
        // SparseArray.get returns null for a missing key, so the fragments must be stored under
        // keys 0 to size-1.
        return fragments.get(pos);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.meitu_app__video_edit_text_normal);
            case 1:
                return context.getString(R.string.meitu_app__video_edit_text_flower);
        }

        return "";
    }

}
