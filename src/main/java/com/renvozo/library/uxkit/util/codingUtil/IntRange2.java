/*
 * Holds inclusive bounds and builds their list of values on demand.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import java.util.ArrayList;
import java.util.List;

/** The whole numbers from first to last, both included. */
public class IntRange2 {

    private final int first;
    private final int last;

    public IntRange2(int first, int last) {
        this.first = first;
        this.last = last;
    }

    public List<Integer> toList() {
        // (3, 5) gives [3, 4, 5]. If first > last the loop never runs, and Math.max keeps the
        // capacity from going negative, which ArrayList rejects.
        List<Integer> list = new ArrayList<>(Math.max(0, last - first + 1));
        for (int i = first; i <= last; i++) {
            list.add(i);
        }
        return list;
    }
}
