/*
 * Binds a video publishing layout to two variables: an event listener whose handlers become click
 * listeners on three views, and a view model whose image mode hides the cover picker. Each setter
 * records which variable changed as a bit in mDirtyFlags and requests a rebind; executeBindings
 * then snapshots and clears the bits and updates only the views that depend on them. Bit 0x1 marks
 * the listener, 0x2 the view model, and 0x4 is a full invalidation that counts as both.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import community2.ItemTypes;
import com.renvozo.mtcommunity.R;

public class PublishVideoBindingImpl extends CommunityPublishBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Only the frame layout is looked up by id, at slot 4; mapBindings fills the other slots
        // of the five-element array without this table.
        sViewsWithIds.put(R.id.frameLayout2, 4);
    }

    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mRootLayout;
    // click listeners
    private PickCoverClickListener mPickCoverListener;
    private AddTagClickListener mAddTagListener;
    private VideoClickListener mVideoClickListener;

    private long mDirtyFlags = -1L;

    public PublishVideoBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private PublishVideoBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (android.widget.TextView) bindings[3],
                (android.widget.FrameLayout) bindings[4],
                (android.widget.TextView) bindings[2],
                (android.widget.ImageView) bindings[1]
        );
        this.addVideoTagView.setTag(null);
        this.mRootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mRootLayout.setTag(null);
        this.pickVideoCoverView.setTag(null);
        this.videoView.setTag(null);
        setRootTag(root);
        // invalidateAll sets the full-invalidation bit, so the first pass binds listeners and
        // visibility even before any variable is set; with both variables null, every click
        // listener is null and the cover picker is visible.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Both masks, 0x5 and 0x6, include 0x4, so this makes the next pass rerun both the
            // listener section and the visibility section.
            mDirtyFlags = 0x4L;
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
        boolean variableSet = true;
        // Routes a variable by its generated id to the matching setter; any other id returns false
        // so the caller knows the variable was not taken here.
        if (ItemTypes.pageViewModel == variableId) {
            setPageViewModel((com.renvozo.community.ui.publish.viewmodel.PublishEventListener) variable);
        } else  if (ItemTypes.publishViewModel == variableId) {
            setPublishViewModel((com.renvozo.community.ui.publish.viewmodel.PublishViewModelApi) variable);
        } else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setPageViewModel(@Nullable com.renvozo.community.ui.publish.viewmodel.PublishEventListener PageViewModel) {
        // The field is written before the dirty bit, so the pass triggered by requestRebind reads
        // the new value; notifyPropertyChanged informs observers of this binding that the variable
        // changed.
        this.mPageViewModel = PageViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(ItemTypes.pageViewModel);
        super.requestRebind();
    }
    @Override
    public void setPublishViewModel(@Nullable com.renvozo.community.ui.publish.viewmodel.PublishViewModelApi PublishViewModel) {
        // Same pattern as setPageViewModel, but marks bit 0x2, which only the visibility section
        // tests.
        this.mPublishViewModel = PublishViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(ItemTypes.publishViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Snapshotting and zeroing the flags under the lock means a setter called during this
            // pass sets fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.renvozo.community.ui.publish.viewmodel.PublishEventListener pageViewModel = mPageViewModel;
        com.renvozo.community.ui.publish.viewmodel.PublishViewModelApi publishViewModel = mPublishViewModel;
        int bindingPublishViewModelIsImageModeViewGONEViewVISIBLE = 0;
        android.view.View.OnClickListener pageViewModelOnClickPickVideoCoverAndroidViewViewOnClickListener = null;
        android.view.View.OnClickListener pageViewModelOnClickAddVideoTagBtnAndroidViewViewOnClickListener = null;
        boolean publishViewModelIsImageMode = false;
        android.view.View.OnClickListener pageViewModelOnClickVideoAndroidViewViewOnClickListener = null;

        // Runs when the listener variable changed or everything was invalidated; with a null
        // listener variable the three click listeners stay null.
        if ((dirtyFlags & 0x5L) != 0) {



                // Each listener object is created on first use and reused on later passes;
                // setViewModel points it at the current target and returns it, or null for a null
                // target.
                if (pageViewModel != null) {
                    // read pageViewModel::onClickPickVideoCover
                    pageViewModelOnClickPickVideoCoverAndroidViewViewOnClickListener = (((mPickCoverListener == null) ? (mPickCoverListener = new PickCoverClickListener()) : mPickCoverListener).setViewModel(pageViewModel));
                    // read pageViewModel::onClickAddVideoTagBtn
                    pageViewModelOnClickAddVideoTagBtnAndroidViewViewOnClickListener = (((mAddTagListener == null) ? (mAddTagListener = new AddTagClickListener()) : mAddTagListener).setViewModel(pageViewModel));
                    // read pageViewModel::onClickVideo
                    pageViewModelOnClickVideoAndroidViewViewOnClickListener = (((mVideoClickListener == null) ? (mVideoClickListener = new VideoClickListener()) : mVideoClickListener).setViewModel(pageViewModel));
                }
        }
        if ((dirtyFlags & 0x6L) != 0) {



                // A null view model leaves isImageMode false, which maps to VISIBLE below.
                if (publishViewModel != null) {
                    // read publishViewModel.isImageMode
                    publishViewModelIsImageMode = publishViewModel.isImageMode();
                }
            if((dirtyFlags & 0x6L) != 0) {
                // Example: isImageMode true ends as View.GONE, hiding the cover picker; false ends
                // as View.VISIBLE.
                if(publishViewModelIsImageMode) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
            // read publishViewModel.isImageMode() ? View.GONE : View.VISIBLE
            bindingPublishViewModelIsImageModeViewGONEViewVISIBLE = ((publishViewModelIsImageMode) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        // Views are updated only after all values are computed, in the same groups as the reads
        // above, so views not tied to the changed variable keep their current state.
        if ((dirtyFlags & 0x5L) != 0) {

            this.addVideoTagView.setOnClickListener(pageViewModelOnClickAddVideoTagBtnAndroidViewViewOnClickListener);
            this.pickVideoCoverView.setOnClickListener(pageViewModelOnClickPickVideoCoverAndroidViewViewOnClickListener);
            this.videoView.setOnClickListener(pageViewModelOnClickVideoAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            this.pickVideoCoverView.setVisibility(bindingPublishViewModelIsImageModeViewGONEViewVISIBLE);
        }
    }
    // Listener Stub Implementations
    public static class PickCoverClickListener implements android.view.View.OnClickListener{
        private com.renvozo.community.ui.publish.viewmodel.PublishEventListener value;
        /**
         * Returning null for a null target lets setOnClickListener clear the view's listener
         * instead of installing one that would call through a null reference.
         */
        public PickCoverClickListener setViewModel(com.renvozo.community.ui.publish.viewmodel.PublishEventListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // Forwards the click, with its view, to whatever target the last setViewModel stored.
            this.value.onClickPickVideoCover(view); 
        }
    }
    /**
     * Same forwarding pattern as PickCoverClickListener, calling onClickAddVideoTagBtn on the
     * stored target.
     */
    public static class AddTagClickListener implements android.view.View.OnClickListener{
        private com.renvozo.community.ui.publish.viewmodel.PublishEventListener value;
        public AddTagClickListener setViewModel(com.renvozo.community.ui.publish.viewmodel.PublishEventListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onClickAddVideoTagBtn(view); 
        }
    }
    /**
     * Forwards clicks to onClickVideo on the stored target, as the other two listeners do.
     */
    public static class VideoClickListener implements android.view.View.OnClickListener{
        private com.renvozo.community.ui.publish.viewmodel.PublishEventListener value;
        public VideoClickListener setViewModel(com.renvozo.community.ui.publish.viewmodel.PublishEventListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onClickVideo(view); 
        }
    }
}
