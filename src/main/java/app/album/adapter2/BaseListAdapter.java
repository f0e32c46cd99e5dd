/*
 * Holds the item list behind an Android list adapter and leaves rendering to subclasses. clear,
 * replaceAll and replaceAllVarargs empty the list, refill it, and then call notifyDataSetChanged
 * while notifyOnChange is true. Those three methods are synchronized on the adapter, but getCount
 * and getItem read the list without locking.
 */
package app.album.adapter2;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    /**
     * When set to false, the mutators change the list silently and the caller must call
     * notifyDataSetChanged itself.
     */
    protected boolean notifyOnChange = true;
    protected List<T> items;

    public BaseListAdapter() {
        this.items = new ArrayList<>();
    }

    public synchronized void clear() {
        if (items != null) {
            items.clear();

            if (notifyOnChange) notifyDataSetChanged();

        }
    }

    public synchronized void replaceAll(Collection<? extends T> collection) {
        if (items != null) {
            items.clear();
            // A null or empty collection leaves the list empty, so replaceAll(null) behaves like
            // clear and still notifies.
            if (collection != null && !collection.isEmpty())
                items.addAll(collection);

            if (notifyOnChange) notifyDataSetChanged();
        }
    }

    public synchronized void replaceAllVarargs(T... args) {
        if (items != null) {
            items.clear();
            if (args != null && args.length > 0) {
                Collections.addAll(items, args);
            }
            if (notifyOnChange) notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
}
