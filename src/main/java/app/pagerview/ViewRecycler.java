/*
 * Holds detached page views keyed by position, in one SparseArray per view type, so an adapter can
 * reuse them. addScrapView stores a removed view. getScrapView returns the view held for the same
 * position if there is one, otherwise the last one of that type. setViewTypeCount must be called
 * first because it creates the scrap arrays; with a single type, every view goes to
 * defaultScrapViews.
 */
package app.pagerview;

import android.util.SparseArray;
import android.view.View;

public class ViewRecycler {
    private View[] activeViews = new View[0];
    private int[] activeViewTypes = new int[0];
    private SparseArray<View>[] typeScrapViews;
    private SparseArray<View> defaultScrapViews;
    private int viewTypeCount;

    /**
     * Caps each type's scrap at the number of active-view slots by removing entries from the
     * highest key down. For example, with 2 slots and keys {1,4,7}, excess is 1 and key 7 is
     * removed. With zero slots, every entry is dropped.
     */
    private void trimScrap() {
        final int activeCount = activeViews.length;
        final int typeCount = viewTypeCount;
        final SparseArray<View>[] typeScrap = typeScrapViews;

        for (int i = 0; i < typeCount; i++) {
            final SparseArray<View> scrap = typeScrap[i];
            final int position = scrap.size() - 1;
            final int excess = scrap.size() - activeCount;
            for (int j = 0; j < excess; j++) {
                scrap.remove(scrap.keyAt(position - j));
            }
        }
    }

    /**
     * Scans for an exact position match; otherwise it takes the entry with the largest key, since
     * SparseArray keeps its keys sorted. Either way the returned view is removed from the array,
     * and an empty array gives null.
     */
    static View retrieveFromScrap(SparseArray<View> scrapViews, int position) {
        int size = scrapViews.size();
        if (size > 0) {
            // See if we still have a view for this position.
            for (int i = 0; i < size; i++) {
                int fromPosition = scrapViews.keyAt(i);
                View view = scrapViews.get(fromPosition);
                if (fromPosition == position) {
                    scrapViews.remove(fromPosition);
                    return view;
                }
            }

            // Otherwise just pull off the final view.
            int index = size - 1;
            View r = scrapViews.valueAt(index);
            scrapViews.remove(scrapViews.keyAt(index));
            return r;
        }
        return null;
    }

    void addScrapView(View scrap, int position, int viewTypeIndex) {
        if (viewTypeCount == 1) {
            defaultScrapViews.put(position, scrap);
        } else {
            typeScrapViews[viewTypeIndex].put(position, scrap);
        }
        scrap.setAccessibilityDelegate(null);
    }

    View getScrapView(int position, int type) {
        if (viewTypeCount == 1) {
            return retrieveFromScrap(defaultScrapViews, position);
        } else if (type >= 0 && type < typeScrapViews.length) {
            return retrieveFromScrap(typeScrapViews[type], position);
        }
        return null;
    }

    void scrapActiveViews() {
        final View[] activeViews = this.activeViews;
        final int[] activeViewTypes = this.activeViewTypes;
        final boolean hasMultipleScrapViews = viewTypeCount > 1;

        SparseArray<View> scrapViews = defaultScrapViews;
        for (int i = activeViews.length - 1; i >= 0; i--) {
            final View victim = activeViews[i];
            if (victim != null) {
                int whichScrap = activeViewTypes[i];

                activeViews[i] = null;
                activeViewTypes[i] = -1;

                // A negative type is cleared from its active slot but not kept as scrap.
                if (!shouldRecycleViewType(whichScrap)) {
                    continue;
                }

                if (hasMultipleScrapViews) {
                    scrapViews = typeScrapViews[whichScrap];
                }

                // The scrap key here is the active slot index i.
                scrapViews.put(i, victim);
                victim.setAccessibilityDelegate(null);
            }
        }

        trimScrap();
    }

    protected boolean shouldRecycleViewType(int viewType) {
        return viewType >= 0;
    }

    public void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }

        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<View>();
        }
        this.viewTypeCount = viewTypeCount;
        defaultScrapViews = scrapViews[0];
        typeScrapViews = scrapViews;
    }
}
