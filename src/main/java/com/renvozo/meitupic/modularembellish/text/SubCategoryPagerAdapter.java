/*
 * Pager adapter backed by a list of StickerMaterialFragment, one per subcategory, each built with
 * newInstance. The pager pages over that list directly, and any change to it takes effect through
 * a full page rebuild.
 */
package com.renvozo.meitupic.modularembellish.text;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;

import java.util.ArrayList;
import java.util.List;

public class SubCategoryPagerAdapter extends FragmentStatePagerAdapter {

    private LongSparseArray<StickerMaterialFragment> fragmentCache = new LongSparseArray<>();

    public ArrayList<StickerMaterialFragment> fragments = new ArrayList<>();

    public SubCategoryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(SubCategoryEntity category, int position) {
        StickerMaterialFragment fragment = StickerMaterialFragment.newInstance(category);
        fragments.add(position, fragment);
    }

    public void setCategories(List<SubCategoryEntity> subCategories) {
        // Rebuilds the whole list in category order; the pager sees the new count only after
        // notifyDataSetChanged.
        fragments.clear();

        for (int i = 0; i < subCategories.size(); i++) {
            addFragment(subCategories.get(i), i);
        }
    }


    public void removeFragment(SubCategoryEntity entity, int position) {
        // Removal is by position, and later pages shift down by one index.
        fragments.remove(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on each notifyDataSetChanged,
        // so inserts and removals never leave a stale page.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance rather than creating a new one.
        return fragments.get(position);
    }
}
