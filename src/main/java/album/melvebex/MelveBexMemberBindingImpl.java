/*
 * Binds an album edit layout to an AlbumEditClickListener: the cancel, change-cover, delete and
 * finish views get click listeners that forward to the model's matching callbacks. Setting the
 * model raises bit 1 in dirtyFlags and requests a rebind. executeBindings later takes and clears
 * the flags under the object lock and, when bit 1 or the invalidate bit 2 is set, refreshes four
 * cached forwarding listeners and attaches them. The private constructor fills the views from a
 * 13-slot array and calls invalidateAll, so a first pass is scheduled even if no model is ever
 * set.
 */
package album.melvebex;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.google.android.flexbox.FlexboxLayout;
import com.renvozo.community.album.R;
import com.renvozo.mtcommunity.widget.MTSwipeRefreshLayout;

import album.share.FocusCodes;
import album2.AlbumEditClickListener;

public class MelveBexMemberBindingImpl extends MelveBexMemberBaseBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.melveBexMemberTitleTv, 5);
        sViewsWithIds.put(R.id.melveBexRefreshLayout, 6);
        sViewsWithIds.put(R.id.melveBexMemberScrollView, 7);
        sViewsWithIds.put(R.id.melveBexMemberAlbumNameEt, 8);
        sViewsWithIds.put(R.id.melveBexMemberCurCoverIv, 9);
        sViewsWithIds.put(R.id.melveBexMemberAlbumMembersTv, 10);
        sViewsWithIds.put(R.id.melveBexMemberAlbumMembersFbl, 11);
        sViewsWithIds.put(R.id.melveBexStateViewContainer, 12);
    }

    // views
    @NonNull
    private final LinearLayout rootLayout;
    // variables
    private MelveBexMemberBindingImpl.ChangeCoverListener changeCoverListener;
    /**
     * Each cached listener is created on the first pass with a non-null model and reused
     * afterwards, so a new model only retargets it instead of allocating a new object.
     */
    private MelveBexMemberBindingImpl.FinishListener finishListener;
    private MelveBexMemberBindingImpl.CancelListener cancelListener;
    private MelveBexMemberBindingImpl.DeleteAlbumListener deleteListener;
    /**
     * Bit 1 means the model changed and bit 2 means invalidateAll ran. Starting at -1 sets every
     * bit, so hasPendingBindings reports true before any pass.
     */
    private long dirtyFlags = -1L;

    public MelveBexMemberBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }

    @Override
    public void setViewModel(@Nullable AlbumEditClickListener viewModel) {
        // The field is assigned before the flag is raised, and only the flag update takes the lock
        // that executeBindings also uses.
        this.mViewModel = viewModel;
        synchronized (this) {
            this.dirtyFlags |= 1L;
        }
        // FocusCodes.MODE_ONE is the property ID this binding uses for its model; setVariable
        // matches on the same ID.
        notifyPropertyChanged(FocusCodes.MODE_ONE);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Snapshot and clear under the lock: a setViewModel that runs during the pass sets its bit
        // again, which requests another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        AlbumEditClickListener viewModel = this.mViewModel;
        // These stay null when the model is null, so the attach step below then clears the views'
        // click listeners.
        MelveBexMemberBindingImpl.ChangeCoverListener viewModelOnClickAndroidViewViewChangeCoverClickAndroidViewViewAndroidViewViewClickListener = null;
        MelveBexMemberBindingImpl.FinishListener viewModelOnClickAndroidViewViewFinishClickAndroidViewViewAndroidViewViewClickListener = null;
        MelveBexMemberBindingImpl.CancelListener viewModelOnClickAndroidViewViewCancelClickAndroidViewViewAndroidViewViewClickListener = null;
        MelveBexMemberBindingImpl.DeleteAlbumListener viewModelOnClickAndroidViewViewDeleteAlbumClickAndroidViewViewAndroidViewViewClickListener = null;

        if ((dirtyFlags & 3L) != 0) {

            // With a null model no listener is built or updated; the cached objects keep their
            // last target but are not attached this pass.
            if (viewModel != null) {
                // read viewModel::onChangeCoverClick
                MelveBexMemberBindingImpl.ChangeCoverListener cachedChangeCoverListener = changeCoverListener;
                if (cachedChangeCoverListener == null) {
                    cachedChangeCoverListener = new MelveBexMemberBindingImpl.ChangeCoverListener();
                    changeCoverListener = cachedChangeCoverListener;
                }
                // setViewModel returns the listener itself for a non-null model, so the result
                // goes straight to setOnClickListener.
                viewModelOnClickAndroidViewViewChangeCoverClickAndroidViewViewAndroidViewViewClickListener = cachedChangeCoverListener.setViewModel(
                    viewModel);
                // read viewModel::onFinishClick
                MelveBexMemberBindingImpl.FinishListener cachedFinishListener = finishListener;
                if (cachedFinishListener == null) {
                    cachedFinishListener = new MelveBexMemberBindingImpl.FinishListener();
                    finishListener = cachedFinishListener;
                }
                viewModelOnClickAndroidViewViewFinishClickAndroidViewViewAndroidViewViewClickListener = cachedFinishListener.setViewModel(
                    viewModel);
                // read viewModel::onCancelClick
                MelveBexMemberBindingImpl.CancelListener cachedCancelListener = cancelListener;
                if (cachedCancelListener == null) {
                    cachedCancelListener = new MelveBexMemberBindingImpl.CancelListener();
                    cancelListener = cachedCancelListener;
                }
                viewModelOnClickAndroidViewViewCancelClickAndroidViewViewAndroidViewViewClickListener = cachedCancelListener.setViewModel(
                    viewModel);
                // read viewModel::onDeleteAlbumClick
                MelveBexMemberBindingImpl.DeleteAlbumListener cachedDeleteListener = deleteListener;
                if (cachedDeleteListener == null) {
                    cachedDeleteListener = new MelveBexMemberBindingImpl.DeleteAlbumListener();
                    deleteListener = cachedDeleteListener;
                }
                viewModelOnClickAndroidViewViewDeleteAlbumClickAndroidViewViewAndroidViewViewClickListener = cachedDeleteListener.setViewModel(
                    viewModel);
            }
        }
        // Runs on every model change or invalidation, including with null values, so listeners
        // tied to an earlier model are replaced.
        if ((dirtyFlags & 3L) != 0) {
            this.cancelTv.setOnClickListener(viewModelOnClickAndroidViewViewCancelClickAndroidViewViewAndroidViewViewClickListener);
            this.changeCoverLayout.setOnClickListener(viewModelOnClickAndroidViewViewChangeCoverClickAndroidViewViewAndroidViewViewClickListener);
            this.deleteTv.setOnClickListener(viewModelOnClickAndroidViewViewDeleteAlbumClickAndroidViewViewAndroidViewViewClickListener);
            this.finishTv.setOnClickListener(viewModelOnClickAndroidViewViewFinishClickAndroidViewViewAndroidViewViewClickListener);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, so any other pending bits are dropped; bit 2 alone still
            // passes the 3L mask in executeBindings.
            dirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only the model's ID is handled; other IDs return false so the caller knows the variable
        // is not consumed here. An object of the wrong type fails the cast with
        // ClassCastException.
        if (FocusCodes.MODE_ONE == variableId) {
            setViewModel((AlbumEditClickListener) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked (local field count 0), so a field change never
        // schedules a rebind.
        return false;
    }

    private MelveBexMemberBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts array slots into the base fields, for example slot 1 to cancelTv, 3 to
        // changeCoverLayout, 4 to deleteTv and 2 to finishTv.
        super(bindingComponent, root, 0
            , (FlexboxLayout) bindings[11]
            , (TextView) bindings[10]
            , (EditText) bindings[8]
            , (TextView) bindings[1]
            , (FrameLayout) bindings[3]
            , (ImageView) bindings[9]
            , (TextView) bindings[4]
            , (TextView) bindings[2]
            , (ScrollView) bindings[7]
            , (TextView) bindings[5]
            , (MTSwipeRefreshLayout) bindings[6]
            , (FrameLayout) bindings[12]
        );
        this.rootLayout = (LinearLayout) bindings[0];
        // Tags are cleared on the root and on the four views with click bindings, the ones not
        // listed in sViewsWithIds.
        this.rootLayout.setTag(null);
        this.cancelTv.setTag(null);
        this.changeCoverLayout.setTag(null);
        this.deleteTv.setTag(null);
        this.finishTv.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    // Listener Stub Implementations
    // callbacks
    public static class ChangeCoverListener implements View.OnClickListener {
        /**
         * Set only through setViewModel; onClick dereferences it without a null check, which holds
         * because executeBindings attaches this listener only after giving it a non-null model.
         */
        private AlbumEditClickListener viewModel;

        public MelveBexMemberBindingImpl.ChangeCoverListener setViewModel(
            AlbumEditClickListener viewModel) {
            this.viewModel = viewModel;
            // Returns null for a null model so a caller that attaches the result removes the
            // listener rather than attaching one that would dereference null.
            return viewModel == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.viewModel.onChangeCoverClick(arg0);
        }
    }
    public static class FinishListener implements View.OnClickListener {
        /**
         * Same forwarding pattern as ChangeCoverListener, to onFinishClick.
         */
        private AlbumEditClickListener viewModel;

        public MelveBexMemberBindingImpl.FinishListener setViewModel(
            AlbumEditClickListener viewModel) {
            this.viewModel = viewModel;
            return viewModel == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.viewModel.onFinishClick(arg0);
        }
    }
    public static class CancelListener implements View.OnClickListener {
        /**
         * Same forwarding pattern, to onCancelClick.
         */
        private AlbumEditClickListener viewModel;

        public MelveBexMemberBindingImpl.CancelListener setViewModel(
            AlbumEditClickListener viewModel) {
            this.viewModel = viewModel;
            return viewModel == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.viewModel.onCancelClick(arg0);
        }
    }
    public static class DeleteAlbumListener implements View.OnClickListener {
        /**
         * Same forwarding pattern, to onDeleteAlbumClick.
         */
        private AlbumEditClickListener viewModel;

        public MelveBexMemberBindingImpl.DeleteAlbumListener setViewModel(
            AlbumEditClickListener viewModel) {
            this.viewModel = viewModel;
            return viewModel == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.viewModel.onDeleteAlbumClick(arg0);
        }
    }
}
