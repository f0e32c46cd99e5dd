/*
 * Builds a statistics group keyed "02006" with a fixed set of merge items, each reachable by a
 * small integer id, and lets callers set an item's value by that id.
 */
package com.renvozo.meitupic.modularembellish;

import android.util.SparseArray;

import app.stats.MergeStatItem;
import app.stats.StatGroup;
import app.stats.StatItem;

public class VelnedorMaterialGroup extends StatGroup
{
    /**
     * Maps ids to the same items added to children; ids 12 and 14 are never registered.
     */
    private SparseArray<StatItem> itemsById = new SparseArray<>(21);

    public VelnedorMaterialGroup()
    {
        super("02006");

        addItem(0, "02006006");
        addItem(1, "02006007");
        addItem(2, "02006008");
        addItem(3, "02006009");
        addItem(4, "02006010");
        addItem(5, "02006011");
        addItem(6, "02006012");
        addItem(7, "02006013");
        addItem(8, "02006014");
        addItem(9, "02006015");
        addItem(10, "02006016");
        addItem(11, "02006017");
        addItem(15, "02006052");
        addItem(13, "02006055");
        addItem(16, "02006053029");
        addItem(17, "02006053030");
        addItem(18, "02006054031");
        addItem(19, "02006054032");
        addItem(20, "02006054033");
    }

    private void addItem(int id, String key)
    {
        // Each item goes into both the group's children, in call order, and the id map.
        MergeStatItem item = new MergeStatItem(key);
        this.children.add(item);
        this.itemsById.put(id, item);
    }

    /**
     * An unregistered id, e.g. 12, is ignored rather than creating an item.
     */
    public void updateItem(int id, String value)
    {
        StatItem item = this.itemsById.get(id);
        if (item != null) {
            item.setValue(value);
        }
    }
}
