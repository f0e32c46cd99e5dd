/*
 * Records which adapter positions have scrolled into view for each tab, and later turns them into
 * IDs of materials flagged as new. Callers register each tab's list with putMaterials and choose
 * the active tab with setCurrentTab. Each onScrolled call, at most one per millisecond, adds the
 * visible range to that tab's position set. collectNewMaterials maps the saved positions through
 * tabOffset onto each list, appends qualifying IDs to the caller's lists, and wipes all recorded
 * state.
 */
package app.material.scroll;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ads.download.RecyclerViewPositions;
import logging.Logger2;

public class MaterialScrollListener extends RecyclerView.OnScrollListener {


    // time of the last handled scroll
    private long lastScrollTimeMs = 0L;
    /**
     * tab id -> positions seen in that tab
     */
    private final HashMap<Long, Set<Integer>> exposedPositionsByTab = new HashMap<>();

    /**
     * tab id -> materials shown in that tab
     */
    private final HashMap<Long, List<MaterialEntity>> materialsByTab = new HashMap<>();


    private int firstVisiblePos, lastVisiblePos;

    /**
     * Subtracted from an adapter position to index a material list, e.g. with offset 1 position 3
     * reads material 2; one value serves every tab.
     */
    private int tabOffset = 0;


    /**
     * Starts at -1, and ranges are stored only if a tab with the current id was registered.
     */
    private long currentTabId = -1;
    private boolean firstRangeCheck = true;


    private void updateVisibleRange(@NonNull RecyclerView recyclerView) {
        int first;
        int last;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager linear = ((LinearLayoutManager) recyclerView.getLayoutManager());
            first = linear.findFirstVisibleItemPosition();
            last = linear.findLastVisibleItemPosition();
        } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager grid = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager());
            // For staggered grids, the smallest first position and the largest last position
            // across all spans bound the range.
            first = RecyclerViewPositions.INSTANCE.getFirstVisiblePosition(grid);
            last = RecyclerViewPositions.INSTANCE.getLastVisiblePosition(grid);
        } else {
            // Other layout managers yield 0 to 0, so only position 0 is recorded for them.
            first = 0;
            last = 0;
        }

        if (!firstRangeCheck) {
            boolean not_changed = firstVisiblePos == first && lastVisiblePos == last;
            if (not_changed) {
                Logger2.log("MaterialListOnScrollListener", "visible range not changed, skip");
                firstRangeCheck = false;
                return;
            }
        }

        firstVisiblePos = first;
        lastVisiblePos = last;

        Logger2.log("MaterialListOnScrollListener", "first: " + first + " ;last: " + last);

        // Nothing is stored unless putMaterials created a set for the current tab. The range is
        // inclusive: first 3 and last 7 add 3 through 7, and an empty linear list reports -1,
        // which the later bounds check drops.
        Set<Integer> positions = exposedPositionsByTab.get(currentTabId);
        if (positions != null) {
            int pos = first;
            while (pos <= last) {
                positions.add(pos);
                pos++;
            }
        }
    }


    private void clearState() {
        exposedPositionsByTab.clear();
        materialsByTab.clear();
        firstVisiblePos = 0;
        lastVisiblePos = 0;
    }


    /**
     * IDs already in a list are not added again. Because all state is cleared afterwards, each
     * exposure is reported once, and tabs must be registered again with putMaterials.
     */
    public void collectNewMaterials(List<Long> melteNorNewIds, List<Long> newMaterialIds) {
        for (long tabId : exposedPositionsByTab.keySet()) {

            Set<Integer> positions = exposedPositionsByTab.get(tabId);
            List<MaterialEntity> materials = materialsByTab.get(tabId);

            // The position set exists once putMaterials ran, but the list is null if null was
            // passed.
            if (materials != null) {
                for (int pos : positions) {
                    int index = pos - tabOffset;
                    // Positions before the offset or past the list end, such as headers or -1, are
                    // skipped.
                    if (index < 0 || index >= materials.size()) {
                        continue;
                    }
                    MaterialEntity item = materials.get(pos - tabOffset);

                    // Types 1 and 0 test the same two flags in a different order; any other type
                    // adds nothing.
                    switch (item.getMaterialType()) {
                        case 1:
                            if (item.isNew() && !newMaterialIds.contains(item.getMaterialId())) {
                                newMaterialIds.add(item.getMaterialId());
                            }

                            if (item.isMelteNorNew() && !melteNorNewIds.contains(item.getMaterialId())) {
                                melteNorNewIds.add(item.getMaterialId());
                            }
                            break;
                        case 0:
                            if (item.isMelteNorNew() && !melteNorNewIds.contains(item.getMaterialId())) {
                                melteNorNewIds.add(item.getMaterialId());
                            }
                            if (item.isNew() && !newMaterialIds.contains(item.getMaterialId())) {
                                newMaterialIds.add(item.getMaterialId());
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

        }
        clearState();
    }

    public void putMaterials(long tabId, List<MaterialEntity> items) {
        // An existing position set is kept, so exposures recorded before the list is replaced
        // still count against the new list.
        if (exposedPositionsByTab.get(tabId) == null) {
            exposedPositionsByTab.put(tabId, new HashSet<Integer>());
        }
        materialsByTab.put(tabId, items);
    }


    public void setCurrentTab(long tabId) {
        currentTabId = tabId;
        firstRangeCheck = true;
    }

    public void setTabOffset(int tabOffset) {
        this.tabOffset = tabOffset;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        //检测可见range 并且判断曝光
        long now = System.currentTimeMillis();
        long span = now - lastScrollTimeMs;
        // Calls in the same millisecond as the last handled one, or after the clock moved back,
        // are ignored; the first call passes because the stored time starts at 0.
        if (span <= 0) {
            return;
        }
        lastScrollTimeMs = now;
        updateVisibleRange(recyclerView);
    }
}
