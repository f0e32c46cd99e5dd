/*
 * Stand-in for the video engine's list type (the engine is not part of this build): an ordered
 * list whose remove can match by identity or by equals.
 */
package loader;

import java.util.ArrayList;

public class FilterSelectorFragment<T> extends ArrayList<T> {

    /** Removes the first item that is value (identity) or equals it; true when one was removed. */
    public boolean remove(T value, boolean identity) {
        for (int i = 0; i < size(); i++) {
            T item = get(i);
            if (identity ? item == value : (item == null ? value == null : item.equals(value))) {
                remove(i);
                return true;
            }
        }
        return false;
    }
}
