/*
 * Collects which adapter positions of a RecyclerView have been visible while scrolling, and later
 * reports one exposure event for each position that shows a material. onScrolled records each new
 * first-to-last visible range into one of two sets, the reported set or a holding set, as chosen
 * by visibleCacheMode. setVisibleCacheMode and flushCachedPositions move held positions into the
 * reported set. reportExposure reads the reported set in ascending order, maps each position to a
 * material through positionOffset and the materials list, and sends the event. It then clears the
 * set and the last range.
 */
package app.material.exposure;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.analytics.EventType;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import logging.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaterialListOnScrollListener extends RecyclerView.OnScrollListener {
    private long lastReportTime = 0;
    /**
     * Last range seen; a scroll that yields the same pair adds nothing, and resetRange puts both
     * back to 0.
     */
    private int firstVisible, lastVisible;
    /**
     * Positions waiting for reportExposure; being a set, a position seen in several scrolls is
     * reported once per report.
     */
    private final Set<Integer> visiblePositions = new HashSet<>();
    /**
     * Positions recorded while visibleCacheMode is false; they are reported only after being
     * flushed into visiblePositions.
     */
    private final Set<Integer> cachedPositions = new HashSet<>();
    /**
     * Subtracted from an adapter position to get the index into materials, e.g. offset 2 turns
     * position 5 into index 3.
     */
    private int positionOffset;
    /**
     * Its own monitor guards it, and both setMaterials and reportExposure lock it, so a lookup
     * never interleaves with a replacement.
     */
    private final List<MaterialEntity> materials = new ArrayList<>();
    /**
     * Selects the ARtab value in reportExposure; -1 leaves ARtab out of the event.
     */
    private int tabIndex;
    private boolean visibleCacheMode;

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        long reportTime = System.currentTimeMillis();
        if (reportTime - lastReportTime < 0) {
            return;
        }
        lastReportTime = reportTime;
        reportVisibleRange(recyclerView);
    }

    private void reportVisibleRange(@NonNull RecyclerView recyclerView) {
        // Requires the RecyclerView to use a LinearLayoutManager; any other manager fails this
        // cast.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        // 可见范围未变化时跳过
        if (firstVisible == first && lastVisible == last) {
            Logger2.debug("MaterialListOnScrollListener", "visible range not changed, skip");
            return;
        }
        firstVisible = first;
        lastVisible = last;
        Logger2.debug("MaterialListOnScrollListener", "first: " + first + " ;last: " + last);
        // Adds every position of the inclusive range, so first 3 and last 6 add 3, 4, 5 and 6.
        for (int i = first; i <= last; i++) {
            if (visibleCacheMode) {
                visiblePositions.add(i);
            } else {
                cachedPositions.add(i);
            }
        }
    }


    /**
     * Copies and sorts, so events go out in ascending position order and the loop does not walk
     * the live set.
     */
    private List<Integer> snapshotPositions() {
        List<Integer> result = new ArrayList<>(visiblePositions.size());
        result.addAll(visiblePositions);
        Collections.sort(result);
        return result;
    }

    /**
     * Zeroing the last range makes the next scroll record its range again, unless that range is
     * exactly 0 to 0.
     */
    private void resetRange() {
        visiblePositions.clear();
        firstVisible = 0;
        lastVisible = 0;
    }

    public void reportExposure() {
        List<Integer> pos = snapshotPositions();
        if (pos == null || pos.size() == 0) {
            return;
        }
        for (int i = 0; i < pos.size(); i++) {
            HashMap<String, String> map = new HashMap<>();
            int position = pos.get(i);
            // 位置ID
            map.put("位置ID", String.valueOf(position + 1));
            Logger2.debug("paramsPosition", position + "");
            long materialId = 0;
            // Out-of-range indexes or null entries leave materialId at 0, and no event is sent for
            // that position.
            int index = position - positionOffset;
            MaterialEntity material = null;
            synchronized (materials) {
                if (index >= 0 && index <= materials.size() - 1) {
                    material = materials.get(index);
                    if (material != null) {
                        materialId = material.getMaterialId();
                    }
                }
            }
            // 位置上曝光的AR Effect
            if (materialId != 0) {
                // tabIndex 0 to 5 map to -3, -2, -1, 1, 2 and 3; any other value except -1 keeps
                // the default 1.
                if (tabIndex != -1) {
                    int typeParams = 1;
                    if (tabIndex == 0) {
                        typeParams = -3;
                    } else if (tabIndex == 1) {
                        typeParams = -2;
                    } else if (tabIndex == 2) {
                        typeParams = -1;
                    } else if (tabIndex == 3) {
                        typeParams = 1;
                    } else if (tabIndex == 4) {
                        typeParams = 2;
                    } else if (tabIndex == 5) {
                        typeParams = 3;
                    }
                    // ARtab
                    map.put("ARtab", typeParams + "");
                }
                // 动态贴纸
                map.put("动态贴纸", String.valueOf(materialId));
                // 策略号
                map.put("策略号", material.getMaterialStrategy());
                // material cannot be null here, because materialId only becomes non-zero after it
                // is read from material.
                EventReporter.onEvent("camera_Areffectshow", map, EventType.AUTO);
            }
        }
        // 重置可见范围缓存
        resetRange();
    }

    public void flushCachedPositions() {
        // Held positions are moved into the reported set and the holding set is emptied.
        visiblePositions.addAll(cachedPositions);
        cachedPositions.clear();
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    /**
     * Replaces the contents under the lock; null leaves the list empty, so later reports find no
     * material.
     */
    public void setMaterials(@Nullable List<MaterialEntity> newMaterials) {
        synchronized (materials) {
            materials.clear();
            if (newMaterials != null) {
                materials.addAll(newMaterials);
            }
        }
    }

    public void setPositionOffset(int positionOffset) {
        this.positionOffset = positionOffset;
    }

    /**
     * Any call, with either value, flushes the held positions, so the next reportExposure includes
     * them.
     */
    public void setVisibleCacheMode(boolean value) {
        visibleCacheMode = value;
        flushCachedPositions();
    }

    /**
     * Passes straight through without touching any exposure state.
     */
    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }
}
