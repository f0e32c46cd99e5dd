/*
 * Concrete binding for the friends list layout with no bound variables: the constructor locates
 * every view through the id-to-slot table, hands them to the base class and schedules one rebind,
 * whose only work is to run the pending bindings of the placeholder stub's layout once that stub
 * has been inflated.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renvozo.mtcommunity.R;

public class FriendsListBindingImpl extends FriendsListBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Maps each view id to its slot in the array that mapBindings fills; slot 0 has no entry
        // here and is passed on as rootLayout.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.top_bar, 1);
        sViewsWithIds.put(R.id.lv_friends, 2);
        sViewsWithIds.put(R.id.rl_search, 3);
        sViewsWithIds.put(R.id.et_search, 4);
        sViewsWithIds.put(R.id.iv_eliminate, 5);
        sViewsWithIds.put(R.id.vs_place_holder, 6);
        sViewsWithIds.put(R.id.rv_search_result, 7);
        sViewsWithIds.put(R.id.sidebar_alpha, 8);
    }

    private long mDirtyFlags = -1L;

    public FriendsListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The array size of 9 covers slots 0 through 8, one more than the highest slot in the
        // table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private FriendsListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (android.widget.RelativeLayout) bindings[0],
                (android.widget.EditText) bindings[4],
                (android.widget.ImageView) bindings[5],
                (android.widget.ExpandableListView) bindings[2],
                (android.widget.RelativeLayout) bindings[3],
                (androidx.recyclerview.widget.RecyclerView) bindings[7],
                (com.renvozo.mtcommunity.widget.SideBar) bindings[8],
                (android.view.View) bindings[1]
                , new androidx.databinding.ViewStubProxy((android.view.ViewStub) bindings[6])
        );
        this.rootLayout.setTag(null);
        // Tells the stub proxy which binding contains it, which the proxy needs when the stub is
        // inflated later.
        this.placeHolderStub.setContainingBinding(this);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // With no variables there is a single dirty bit, so 0x1 means everything must be
            // rebound.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts any variable id and reports success without storing anything, since this layout
        // declares no variables.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Flags are cleared under the same lock that invalidateAll takes, so an invalidation
            // that arrives during this pass sets them again and schedules another pass.
            mDirtyFlags = 0;
        }
        if (placeHolderStub.getBinding() != null) {
            executeBindingsOn(placeHolderStub.getBinding());
        }
    }
}
