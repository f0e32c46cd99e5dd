/*
 * Groups five keyed stat items under one parent key, four built as ReplaceStatItem and one as
 * MergeStatItem, each starting with a null value. Callers fill items by key with setValue or reset
 * every item to null with clearValues.
 */
package com.renvozo.puzzle.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.stats.MergeStatItem;
import app.stats.ReplaceStatItem;
import app.stats.StatGroup;
import app.stats.StatItem;

public class PuzzleConfigGroup extends StatGroup {

    public PuzzleConfigGroup() {
        super("04045063");
        children.add(new ReplaceStatItem("04045063", null));
        children.add(new ReplaceStatItem("04045004", null));
        children.add(new ReplaceStatItem("04045060", null));

        children.add(new MergeStatItem("04045019", null));

        children.add(new ReplaceStatItem("04045061", null));
    }

    public void clearValues() {
        for (StatItem stat : children) {
            stat.setValue(null);
        }
    }

    /**
     * The loop stops at the first child whose key matches, and a key that matches no child leaves
     * every item untouched.
     */
    public void setValue(@NonNull final String key, @Nullable final String value) {
        for (StatItem stat : children) {
            if (TextUtils.equals(stat.getKey(), key)) {
                stat.setValue(value);
                break;
            }
        }
    }
}
