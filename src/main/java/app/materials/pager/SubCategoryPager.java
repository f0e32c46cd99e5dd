/*
 * Drives a ViewPager of sticker sub-category pages for one category, keeping page visibility, the
 * owner's album panel and the current selection in step. The adapter holds the list of
 * FragmentStickerPager pages. Most methods fetch the owner's MaterialDataManager, return when it
 * is null, and otherwise work under a lock on its sub-module entity, so list changes and index
 * lookups do not interleave. setSubCategories rebuilds the list and restores the previously
 * selected sub-category and the material last passed to selectSubCategory.
 */
package app.materials.pager;

import androidx.viewpager.widget.ViewPager;

import app.material.MaterialDataManager;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;

import java.util.ArrayList;
import java.util.List;

public class SubCategoryPager {
    
    private SubCategoryPagerAdapter adapter;
    private StickerPagerFragment owner;
    private ViewPager viewPager;
    
    /**
     * True while the user drags the pager. Only then do scroll offsets move the album panel, so
     * page changes made in code leave the panel alone.
     */
    private boolean dragging = false;
    /**
     * Sub-category id of the page that was current before setSubCategories rebuilt the list; -1
     * means there was none. A call with removeCurrent set reuses whatever value is already stored.
     */
    private long selectedId = -1;
    /**
     * Last material id taken from selectSubCategory; setSubCategories scrolls the restored page to
     * it. Starts at 0.
     */
    private long lastId = 0;

    public SubCategoryPager(StickerPagerFragment owner, ViewPager viewPager, long categoryId) {
        this.owner = owner;
        this.viewPager = viewPager;

        // Built with the category id so that every page the adapter creates belongs to this
        // category.
        adapter = new SubCategoryPagerAdapter(owner.getChildFragmentManager(), categoryId);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Tells the selected page it is shown and every other existing page it is hidden;
                // null entries in the list are skipped.
                if (adapter == null) return;
                if (adapter.fragments == null) return;
                for (int i = 0; i < adapter.fragments.size(); i++) {
                    FragmentStickerPager fragment = adapter.fragments.get(i);
                    if (fragment != null) {
                        if (i == position) {
                            fragment.onPageShown();
                        } else {
                            fragment.onPageHidden();
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 对齐列表
                int index = Math.round(position + positionOffset);
                // Rounds the fractional scroll position to the nearest page: position 2 with
                // offset 0.6 gives index 3, and with offset 0.4 gives 2. The panel only follows
                // during a drag.
                if (dragging)
                    SubCategoryPager.this.owner.getAlbumPanel().selectPosition(index, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // SCROLL_STATE_SETTLING leaves dragging unchanged, so after a drag the panel keeps
                // following the fling until the pager goes idle.
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        dragging = true;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        dragging = false;
                        break;
                }
            }
        });
    }

    /**
     * Clears the selection on the current page. The bounds check covers an empty adapter or a
     * current index beyond the page count.
     */
    void refreshCurrent() {
        MaterialDataManager materialDataManager = owner.getDataSource();
        if (materialDataManager == null) return;
        synchronized (materialDataManager.getSubModuleEntity()) {
            int currentItem = viewPager.getCurrentItem();
            if (currentItem > -1 && currentItem < adapter.getCount()) {
                final FragmentStickerPager item = (FragmentStickerPager) adapter.getItem(currentItem);
                item.resetSelection();
            }
        }
    }

    /**
     * Adds a page for entity at position while keeping the same page on screen.
     */
    public void insertSubCategory(SubCategoryEntity entity, int position) {
        MaterialDataManager materialDataManager = owner.getDataSource();
        if (materialDataManager == null) return;
        synchronized (materialDataManager.getSubModuleEntity()) {
            int currentItem = viewPager.getCurrentItem();
            adapter.addItem(entity, position);
            adapter.notifyDataSetChanged();
            // An insert at or before the current page shifts it right, so the index is bumped:
            // current 3 with an insert at 1 gives setCurrentItem(4).
            if (position <= currentItem) {
                viewPager.setCurrentItem(++currentItem);
            }
        }
    }

    /**
     * Replaces all pages with a copy of subCategories. Unless removeCurrent is set, it first
     * records the current page's selected sub-category id. After the rebuild it searches the new
     * list for that id, moves the pager to the first match and scrolls that page to lastId. When
     * nothing matches, the pager is not repositioned.
     */
    public void setSubCategories(List<SubCategoryEntity> subCategories, boolean removeCurrent) {
        MaterialDataManager materialDataManager = owner.getDataSource();
        if (materialDataManager == null) return;
        synchronized (materialDataManager.getSubModuleEntity()) {
            if (!removeCurrent) {
                int currentItem = viewPager.getCurrentItem();
                // With no page at the current index there is nothing to remember, so selectedId
                // becomes -1.
                if (currentItem < adapter.fragments.size()) {
                    FragmentStickerPager fragmentStickerPager = adapter.fragments.get(currentItem);
                    selectedId = fragmentStickerPager.getSelectedSubCategoryId();
                } else {
                    selectedId = -1;
                }
            }
            // Works on a copy so the adapter and the search loop below do not depend on later
            // changes to the caller's list.
            List<SubCategoryEntity> list = new ArrayList<>(subCategories);
            adapter.setItems(list);
            adapter.notifyDataSetChanged();

            //使用原id重新定位选中项
            for (int i = 0; i < list.size(); i++) {
                long id = list.get(i).getSubCategoryId();
                if (selectedId == id) {
                    viewPager.setCurrentItem(i);

                    FragmentStickerPager page = (FragmentStickerPager) adapter.getItem(i);
                    page.scrollToMaterial(lastId);
                    break;
                }
            }
        }
    }

    /**
     * Tells the current page its unlock state changed, using the same bounds check as
     * refreshCurrent.
     */
    protected void releaseCurrent() {
        MaterialDataManager materialDataManager = owner.getDataSource();
        if (materialDataManager == null) return;
        synchronized (materialDataManager.getSubModuleEntity()) {
            int currentItem = viewPager.getCurrentItem();
            if (currentItem > -1 && currentItem < adapter.getCount()) {
                final FragmentStickerPager item = (FragmentStickerPager) adapter.getItem(currentItem);
                item.onUnlockStateChanged();
            }
        }
    }

    /**
     * Switches page before the null check, so the pager moves even without data. The last element
     * of materialIds becomes lastId: {5, 9, 12} sets it to 12, while null or empty keeps the old
     * value. The current page then receives the sub-category id and all the material ids.
     */
    public void selectSubCategory(int subCategoryOffset, long subCategoryId, long[] materialIds) {
        setCurrentPage(subCategoryOffset);
        if (materialIds != null && materialIds.length > 0)
            lastId = materialIds[materialIds.length - 1];
        MaterialDataManager materialDataManager = owner.getDataSource();
        if (materialDataManager == null) return;
        synchronized (materialDataManager.getSubModuleEntity()) {
            // The count check ensures a page exists at the pager's current index before that page
            // is fetched and cast.
            if (adapter.getCount() > viewPager.getCurrentItem()) {
                FragmentStickerPager item = (FragmentStickerPager) adapter.getItem(viewPager.getCurrentItem());
                item.onSelectionChanged(subCategoryId, materialIds);
            }
        }
    }
    
    public void setCurrentPage(int page) {
        viewPager.setCurrentItem(page);
    }

    /**
     * Switches to the page, then adds entity to that page's history. Without a data manager the
     * entity goes to the static FragmentStickerPager.recordTextEntityUsed, which needs no page
     * instance.
     */
    protected void showTextEntity(int subCategoryOffset, TextEntity entity) {
        viewPager.setCurrentItem(subCategoryOffset);
        MaterialDataManager materialDataManager = owner.getDataSource();
        if (materialDataManager == null) {
            // 数据未初始化
            FragmentStickerPager.recordTextEntityUsed(entity);
            return;
        }
        synchronized (materialDataManager.getSubModuleEntity()) {
            if (adapter.getCount() > viewPager.getCurrentItem()) {
                FragmentStickerPager item = (FragmentStickerPager) adapter.getItem(viewPager.getCurrentItem());
                item.addTextEntityToHistory(entity);
            }
        }
    }

    /**
     * Removes the page at position and then refreshes the pager.
     */
    public void removeSubCategory(SubCategoryEntity entity, int position) {
        MaterialDataManager materialDataManager = owner.getDataSource();
        if (materialDataManager == null) return;
        synchronized (materialDataManager.getSubModuleEntity()) {
            int currentItem = viewPager.getCurrentItem();
            adapter.removeItem(entity, position);
            adapter.notifyDataSetChanged();

            // Removing at or before the current page shifts it left, so the index is decremented:
            // current 3 with removal at 1 gives setCurrentItem(2).
            if (position <= currentItem) {
                viewPager.setCurrentItem(--currentItem);
            }
        }
    }

    /**
     * Switches to position, then asks that page to select materialId if the position is within the
     * page count.
     */
    void selectWithId(int position, long categoryId, long materialId) {
        setCurrentPage(position);
        MaterialDataManager materialDataManager = owner.getDataSource();
        if (materialDataManager == null) return;
        synchronized (materialDataManager.getSubModuleEntity()) {
            if (position > -1 && position < adapter.getCount()) {
                FragmentStickerPager item = (FragmentStickerPager) adapter.getItem(position);
                item.selectMaterial(materialId);
            }
        }

    }

}
