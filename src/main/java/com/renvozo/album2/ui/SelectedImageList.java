/*
 * Ordered list of selected-item holders that ignores a second add of the same holder. SelectedItem
 * does not override equals, so sameness is judged by reference.
 */
package com.renvozo.album2.ui;

import android.view.View;

import androidx.annotation.NonNull;

import com.renvozo.album2.provider.ImageInfo;

import java.util.LinkedList;
import java.util.List;

public class SelectedImageList {
    private final List<SelectedItem> items = new LinkedList<>();

    public void addItem(@NonNull SelectedItem item) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    /**
     * Returns the live list, so callers can change it without the duplicate check.
     */
    public List<SelectedItem> getItems() {
        return items;
    }

    public static class SelectedItem {
        public ImageInfo info;
        public View badgeView;
        public View itemView;
    }
}
