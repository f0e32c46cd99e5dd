/*
 * Supplies FragmentStickerPager pages for one category to a ViewPager from a plain list, creating
 * a new fragment for each SubCategoryEntity. Callers change the list through addItem, setItems or
 * removeItem and then call notifyDataSetChanged. Because getItemPosition always reports
 * POSITION_NONE, each notify makes the pager discard and re-request its pages, so indices always
 * follow the current list.
 */
package app.materials.pager;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;

import java.util.ArrayList;
import java.util.List;

public class SubCategoryPagerAdapter extends FragmentStatePagerAdapter {

    private LongSparseArray<FragmentStickerPager> fragmentCache =
            new LongSparseArray<>();
    /**
     * Read directly by SubCategoryPager; a page's index in this list is its pager position.
     */
    public ArrayList<FragmentStickerPager> fragments = new ArrayList<>();
    private long categoryId;

    public SubCategoryPagerAdapter(FragmentManager fm, long categoryId) {
        super(fm);
        this.categoryId = categoryId;
    }

    public void addItem(SubCategoryEntity entity, int pos) {
        FragmentStickerPager fragment =
                FragmentStickerPager.newInstance(entity, categoryId);

        fragments.add(pos, fragment);
    }

    /**
     * Clears the list first, so every existing page is replaced by a freshly created fragment in
     * the order of data.
     */
    public void setItems(List<SubCategoryEntity> data) {
        fragments.clear();
        for (int i = 0; i < data.size(); i++) {
            addItem(data.get(i), i);
        }
    }

    public void removeItem(SubCategoryEntity entity, int position) {
        fragments.remove(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

}
