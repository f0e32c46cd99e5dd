/*
 * Wraps a layout root for data binding. The constructor finds the one view by id, tags the root
 * and marks everything dirty, which schedules a first rebind; executeBindings later clears that
 * mark.
 */
package app.subscription.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renvozo.toolcollection.videoeditor.subscription.R;

/**
 * Binding of the billing sample's layout (subscription.ui.MainActivity): the linearLayout its
 * Snackbars are shown on. It has no variables and no expressions, so executeBindings only clears
 * the pending state.
 */
public class ToolbarFragmentBinding extends ViewDataBinding {

    @Nullable
    public final LinearLayout linearLayout;

    /**
     * Starts at -1 so hasPendingBindings reports true even before the constructor's invalidateAll
     * sets it to 1; any non-zero value means a rebind is pending.
     */
    private long mDirtyFlags = -1L;

    public ToolbarFragmentBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Null when the layout has no view with this id, hence the nullable field.
        this.linearLayout = root.findViewById(R.id.linearLayout);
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
