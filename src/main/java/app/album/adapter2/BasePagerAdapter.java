/*
 * Keeps the item list behind a ViewPager PagerAdapter and calls notifyDataSetChanged after each
 * append or replace while notifyOnChange is true; subclasses create and destroy the pages.
 */
package app.album.adapter2;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BasePagerAdapter<T> extends PagerAdapter {
    protected boolean notifyOnChange = true;
    protected List<T> items;

    public BasePagerAdapter() {
        items = new ArrayList<>();
    }

    public synchronized void addAll(Collection<? extends T> collection) {
        if (items != null) {
            // The collection must be non-null, because ArrayList.addAll dereferences it.
            items.addAll(collection);

            if (notifyOnChange) notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list itself, so changes made through it skip notifyDataSetChanged.
     */
    public List<T> getItems() {
        return items;
    }

    public synchronized void replaceAll(Collection<? extends T> collection) {
        if (items != null) {
            items.clear();
            items.addAll(collection);

            if (notifyOnChange) notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }
}
