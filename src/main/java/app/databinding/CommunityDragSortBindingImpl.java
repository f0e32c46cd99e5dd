/*
 * Binds the publish screen's image strip. At construction mapBindings finds the strip by its id
 * and puts it in slot 1, the base class keeps it as dragSortView, and invalidateAll sets the one
 * dirty bit so a rebind is scheduled. With no variables and no observed fields, executeBindings
 * only clears that bit, after which hasPendingBindings reports false.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.publish.widget.DragSortScrollView;

/**
 * Binding of the publish screen's image block. It has no variables; the strip is filled by the
 * screen through dragSortView.
 */
public class CommunityDragSortBindingImpl extends CommunityDragSortBinding {

    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Slot 0 is the root.
        sViewsWithIds.put(R.id.dragSortView, 1);
    }

    /**
     * Starts nonzero, so the binding counts as pending until its first executeBindings.
     */
    private long mDirtyFlags = -1L;

    public CommunityDragSortBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots: slot 0 is the root, and slot 1 is the strip found through sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }

    private CommunityDragSortBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields, so no observable is watched, matching onFieldChange returning false.
        super(bindingComponent, root, 0, (DragSortScrollView) bindings[1]);
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Every variable id is refused, since this layout has none.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
