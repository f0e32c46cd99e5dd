package com.renvozo.library.uxkit.util.codingUtil;

import androidx.annotation.Nullable;

/**
 * Holds one selected item. A validator decides which items may be held; the listener hears each
 * new selection.
 */
public class SingleSelector<T> {

    public interface Listener {
        void onSelected(@Nullable Object selected);
    }

    public interface Validator {
        boolean isAcceptable(@Nullable Object item);

        void onRejected(@Nullable Object item);
    }

    private final Listener listener;
    private final Validator validator;
    @Nullable
    private T selected;

    public SingleSelector(Listener listener, Validator validator) {
        this.listener = listener;
        this.validator = validator;
    }

    @Nullable
    public T getSelected() {
        return selected;
    }

    /** Holds item, acceptable or not, and tells the listener. */
    public void setSelected(@Nullable T item) {
        selected = item;
        notifySelectionChanged();
    }

    /**
     * Holds item when the validator accepts it.
     *
     * @param silent        the listener isn't told
     * @param force         an item that is held already is selected again
     * @param clearOnReject a refused item clears the selection
     * @return true when item is held now as a new selection
     */
    public boolean select(@Nullable T item, boolean silent, boolean force, boolean clearOnReject) {
        if (validator != null && !validator.isAcceptable(item)) {
            validator.onRejected(item);
            if (clearOnReject && selected != null) {
                selected = null;
                if (!silent) {
                    notifySelectionChanged();
                }
            }
            return false;
        }
        if (!force && item == selected) {
            return false;
        }
        selected = item;
        if (!silent) {
            notifySelectionChanged();
        }
        return true;
    }

    public void notifySelectionChanged() {
        if (listener != null) {
            listener.onSelected(selected);
        }
    }
}
