/*
 * Keeps a ViewPager of sticker sub-category pages in step with the album strip. It edits or
 * replaces the pager adapter's fragment list under the same lock on the material panel's
 * sub-module entity that MelteNorPanel uses. While the user drags, each scroll step reports the
 * nearest page to the album panel. Selection by id survives a list replacement through selectedId,
 * and lastChildId carries a material id from selectTab to the next replacement.
 */
package sticker.ui;

import androidx.viewpager.widget.ViewPager;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.modularembellish.text.StickerMaterialFragment;
import com.renvozo.meitupic.modularembellish.text.StickerPagerFragment;
import com.renvozo.meitupic.modularembellish.text.SubCategoryPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.material.MaterialDataManager;

public class StickerTabController {
    private StickerPagerFragment host;
    private ViewPager viewPager;
    private SubCategoryPagerAdapter pagerAdapter;
    /**
     * Stays true from the start of a drag until the pager is idle, so only scrolls that began with
     * a user drag move the album selection.
     */
    private boolean dragging = false;
    private long selectedId = Category.STICKER.getDefaultSubCategoryId();
    /**
     * Holds the last id of the most recent non-empty ids array given to selectTab;
     * setSubCategories scrolls the restored page to it.
     */
    private long lastChildId = 0;

    public StickerTabController(StickerPagerFragment host, ViewPager viewPager) {
        this.host = host;
        this.viewPager = viewPager;
        pagerAdapter = new SubCategoryPagerAdapter(host.getChildFragmentManager());
        this.viewPager.setAdapter(pagerAdapter);

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Rounds to the nearest page: position 2 with offset 0.6 gives 3.
                int currentItem = Math.round(position + positionOffset);
                if (dragging) {
                    StickerTabController.this.host.getAlbumPanel().selectItem(currentItem, true);
                }
            }

            @Override
            public void onPageSelected(int index) {
                if (pagerAdapter == null) {
                    return;
                }

                if (pagerAdapter.fragments == null) {
                    return;
                }

                for (int i = 0; i < pagerAdapter.fragments.size(); i++) {
                    StickerMaterialFragment keyboardMaterialListFragment = pagerAdapter.fragments.get(i);
                    if (keyboardMaterialListFragment != null) {
                        if (i == index) {
                            keyboardMaterialListFragment.suspendRefresh();
                        } else {
                            keyboardMaterialListFragment.resumeRefresh();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    dragging = true;
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    dragging = false;
                }
            }
        });
    }


    /**
     * Shifts the current page by one when the insert lands at or before it, so the same
     * sub-category stays shown: with current page 2 and an insert at 1, the current page becomes
     * 3.
     */
    public void addSubCategory(SubCategoryEntity subCategoryEntity, int index) {
        MaterialDataManager subModule = host.getMaterialPanel();
        if (subModule == null) {
            return;
        }
        synchronized (subModule.getSubModuleEntity()) {
            int currentIndex = viewPager.getCurrentItem();
            pagerAdapter.addFragment(subCategoryEntity, index + 0);
            pagerAdapter.notifyDataSetChanged();
            if (index <= currentIndex) {
                viewPager.setCurrentItem(currentIndex + 1);
            }
        }
    }

    /**
     * With updateSelection false, first remembers the shown page's id, or -1 when the current
     * index is past the fragment list; with true, the id already stored is used. After the swap
     * the pager moves to the page with that id and scrolls it to lastChildId, and with no match
     * the pager is left where the adapter puts it.
     */
    public void setSubCategories(List<SubCategoryEntity> subCategoryEntityList, boolean updateSelection) {
        MaterialDataManager subModule = host.getMaterialPanel();
        if (subModule == null) {
            return;
        }
        synchronized (subModule.getSubModuleEntity()) {
            if (!updateSelection) {
                int currentIndex = viewPager.getCurrentItem();
                if (currentIndex < pagerAdapter.fragments.size()) {
                    selectedId = pagerAdapter.fragments.get(currentIndex).getSubCategoryId2();
                } else {
                    selectedId = -1;
                }
            }
            // The adapter gets a copy made here, so later changes to the caller's list do not
            // reach it through this call.
            List<SubCategoryEntity> filteredCategories = new ArrayList<>(subCategoryEntityList);
            pagerAdapter.setCategories(filteredCategories);
            pagerAdapter.notifyDataSetChanged();
            for (int i = 0; i < filteredCategories.size(); i++) {
                long id = filteredCategories.get(i).getSubCategoryId();
                if (selectedId == id) {
                    viewPager.setCurrentItem(i);
                    StickerMaterialFragment fragment = (StickerMaterialFragment) pagerAdapter.getItem(i);
                    fragment.scrollToMaterial(lastChildId);
                    break;
                }
            }
        }
    }

    public void refresh() {
        host.getAlbumPanel().resetSelection();
    }

    /**
     * Moves to page sub and keeps the last entry of ids for later list replacements. It then hands
     * upId and ids to the fragment at the pager's actual current item, which may differ from sub
     * if the pager adjusted the index.
     */
    public void selectTab(int sub, long upId, long[] ids) {
        int index = sub;
        setPage(index);
        if (ids != null && ids.length > 0) {
            lastChildId = ids[ids.length - 1];
        }
        MaterialDataManager subModule = host.getMaterialPanel();
        if (subModule == null) {
            return;
        }
        synchronized (subModule.getSubModuleEntity()) {
            if (pagerAdapter.getCount() > viewPager.getCurrentItem()) {
                // Before the pager's first layout its pages are not made yet: the page is made now (the
                // pager takes the same one when it lays out), so it has its list to select in.
                pagerAdapter.startUpdate(viewPager);
                pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                pagerAdapter.finishUpdate(viewPager);
                ((StickerMaterialFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).canHandleMaterials(upId, ids);
            }
        }
    }

    public void setPage(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * Removing at or before the current page steps back one: with current page 3 and a removal at
     * 1, the current page becomes 2. With current page 0 and a removal at 0 it asks for -1, which
     * ViewPager clamps to 0.
     */
    public void removeSubCategory(SubCategoryEntity subCategoryEntity, int index) {
        MaterialDataManager subModule = host.getMaterialPanel();
        if (subModule == null) {
            return;
        }
        synchronized (subModule.getSubModuleEntity()) {
            int currentIndex = viewPager.getCurrentItem();
            pagerAdapter.removeFragment(subCategoryEntity, index + 0);
            pagerAdapter.notifyDataSetChanged();
            if (index <= currentIndex) {
                viewPager.setCurrentItem(currentIndex - 1);
            }
        }
    }
}
