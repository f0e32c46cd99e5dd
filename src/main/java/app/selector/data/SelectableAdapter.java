/*
 * RecyclerView adapter base that keeps an item list and one selected position, marking the bound
 * row's view as selected. List changes and size reads go through a private lock, and the list is
 * wrapped as a synchronized list; the selected position is not guarded by the lock. select and
 * clearSelection notify only rows whose selection changed, while selectPosition can change it
 * silently. Callers that insert or remove items must call onItemInserted or onItemRemoved so the
 * selection keeps pointing at the same item.
 */
package app.selector.data;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.util.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter that supports to select an item
 *
 */
public abstract class SelectableAdapter<VH extends SelectableViewHolder, T>
        extends RecyclerView.Adapter<VH> {

    private List<T> items;

    /**
     * Negative, so isValidPosition rejects it and no bound row position equals it.
     */
    private static final int INVALID_POSITION = -0x25;

    private int selectedPosition = INVALID_POSITION;

    private final Object lock = new Object();

    public SelectableAdapter(List<T> list, int selectedPosition) {
        // The list is wrapped, not copied, so changes made through the caller's reference show up
        // in the adapter.
        items = list != null ? Collections.synchronizedList(list) : list;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        synchronized (lock) {
            return items != null ? items.size() : 0;
        }
    }

    public void clearSelection(boolean notify) {
        final int old = selectedPosition;
        final boolean changed = isValidPosition(old);

        selectedPosition = INVALID_POSITION;

        // Note: No need to consider that the previous position fully updated
        if (notify && changed) {
            notifyItemChanged(old);
        }
    }

    public void add2(T item) {
        synchronized (lock) {
            if (items == null) {
                items = Collections.synchronizedList(new ArrayList<T>());
            }
            items.add(item);
        }
    }

    public void addAll(List<T> list) {
        synchronized (lock) {
            if (items == null) {
                items = Collections.synchronizedList(new ArrayList<T>());
            }
            items.addAll(list);
        }
    }

    public boolean selectPosition(int p, boolean notify) {
        // Notify immediately
        if (notify) {
            return select(p);
        } else {
            if (!isValidPosition(p)) {
                return false;
            }

            if (selectedPosition != p) {
                selectedPosition = p;
                return true;
            }

            return false;
        }
    }

    public int getSize() {
        synchronized (lock) {
            return items != null ? items.size() : 0;
        }
    }

    public List<T> getItems() {
        synchronized (lock) {
            return items;
        }
    }

    /**
     * Lets callers hold the same lock while iterating the list returned by getItems.
     */
    public Object getLock() {
        return lock;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public T getSelectedItem() {
        if (ListUtils.isValidIndex(items, selectedPosition)) {
            return items.get(selectedPosition);
        } else {
            return null;
        }
    }

    /**
     * Select an item on specified position.
     *
     * @param p position to be selected
     * @return true if selected an item, otherwise false
     */
    public boolean select(int p) {
        if (!isValidPosition(p)) {
            return false;
        }

        final boolean changed = selectedPosition != p;
        final boolean selectedPositionChanged = isValidPosition(selectedPosition);
        final boolean pChanged = isValidPosition(p);

        // Moving from 2 to 5 notifies row 2, then row 5; selecting 5 again notifies nothing and
        // returns false.
        if (changed && selectedPositionChanged) {
            notifyItemChanged(selectedPosition);
        }

        selectedPosition = p;

        if (changed && pChanged) {
            notifyItemChanged(p);
        }

        return changed;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final boolean selected = position == selectedPosition;
        holder.itemView.setSelected(selected);
    }

    public void onItemInserted(int index) {
        // With 3 selected, inserting at 1 or 3 shifts the selection to 4; inserting at 4 leaves it
        // at 3.
        if (index >= 0 && index <= selectedPosition) {
            selectedPosition++;
        }
    }

    public void onItemRemoved(int index) {
        // With 3 selected, removing index 1 gives 2, removing 3 clears the selection, and removing
        // 5 leaves it.
        if (index >= 0 && index < selectedPosition) {
            selectedPosition--;
        } else if (index == selectedPosition) {
            // deselect an item that is removed
            selectedPosition = INVALID_POSITION;
        }
    }

    public void setItems(List<T> items) {
        synchronized (lock) {
            this.items = items != null ? Collections.synchronizedList(items) : items;
        }
    }

    public boolean isValidPosition(int p) {
        return p >= 0 && p < getItemCount();
    }
}
