/*
 * Binds a media publish layout to two variables: a PublishView handler that receives clicks,
 * touches and text edits, and a VideoModeProvider whose isVideoMode flag switches between the
 * single-media frame and the drag-sort grid. Each setter raises its own dirty bit (1 for handler,
 * 2 for state model) and requests a rebind, and invalidateAll raises bit 4. executeBindings takes
 * and clears the bits under the lock, attaches five cached forwarding adapters when bit 1 or 4 is
 * set, recomputes visibility when bit 2 or 4 is set, and then runs any inflated guide binding. A
 * handler change alone leaves visibility untouched, and a state change alone leaves listeners
 * untouched.
 */
package album.melvebex;

import android.text.Editable;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewStubProxy;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.renvozo.community.album.R;
import com.renvozo.community.album.widget.dragsort.DragSortLayout;

import album.publish.PublishView;
import album.publish.VideoModeProvider;
import album.share.FocusCodes;

public class MelveBexPublishBindingImpl extends MelveBexPublishBaseBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.melveBexPublishMediaContent, 8);
        sViewsWithIds.put(R.id.melveBexPublishVideoMarkIv, 9);
        sViewsWithIds.put(R.id.melveBexPublishGuideStub, 10);
        sViewsWithIds.put(R.id.melveBexPublishDescTextCountTv, 11);
    }

    // views
    @NonNull
    private final LinearLayout rootLayout;
    /**
     * Private because only its visibility is bound; it is the counterpart of dragSortLayout in the
     * video-mode switch.
     */
    @NonNull
    private final FrameLayout mediaLayout;
    // variables
    private MelveBexPublishBindingImpl.UploadClickListener uploadListener;
    /**
     * Cached adapters, one per handler callback, created on the first pass with a non-null handler
     * and reused so a new handler only retargets them.
     */
    private MelveBexPublishBindingImpl.TextChangedListener textWatcher;
    private MelveBexPublishBindingImpl.TouchListener touchListener;
    private MelveBexPublishBindingImpl.VideoCoverClickListener videoCoverListener;
    private MelveBexPublishBindingImpl.BackClickListener backListener;
    /**
     * Bits: 1 handler changed, 2 state model changed, 4 invalidateAll. Starting at -1 makes
     * hasPendingBindings true until the constructor's invalidateAll replaces it with 4.
     */
    private long dirtyFlags = -1L;

    public MelveBexPublishBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }

    @Override
    public void setHandler(@Nullable PublishView handler) {
        this.mHandler = handler;
        synchronized (this) {
            this.dirtyFlags |= 1L;
        }
        // MODE_ONE is the handler's property ID and MODE_TWO the state model's; setVariable
        // dispatches on the same two IDs.
        notifyPropertyChanged(FocusCodes.MODE_ONE);
        super.requestRebind();
    }
    @Override
    public void setStateModel(@Nullable VideoModeProvider stateModel) {
        this.mStateModel = stateModel;
        synchronized (this) {
            this.dirtyFlags |= 2L;
        }
        notifyPropertyChanged(FocusCodes.MODE_TWO);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Snapshot and clear under the lock, so a setter that runs mid-pass sets its bit again
            // and requests another pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        PublishView handler = this.mHandler;
        MelveBexPublishBindingImpl.UploadClickListener handlerOnClickUploadAndroidViewViewUploadClickAndroidViewViewAndroidViewViewClickListener = null;
        int handlerIsImageIsVisibleViewGONEViewVISIBLE = 0;
        int handlerIsImageIsVisible = 0;
        MelveBexPublishBindingImpl.TextChangedListener handlerOnTextChangedAndroidTextEditableTextChangedEditableTextChangedEditableAndroidTextEditableTextChangedListener = null;
        MelveBexPublishBindingImpl.TouchListener handlerOnTouchAndroidViewViewAndroidViewViewTouchListenerAndroidViewViewTouchListener = null;
        VideoModeProvider stateModel = this.mStateModel;
        MelveBexPublishBindingImpl.VideoCoverClickListener handlerOnClickVideoCoverAndroidViewViewVideoCoverClickAndroidViewViewAndroidViewViewClickListener = null;
        MelveBexPublishBindingImpl.BackClickListener handlerOnClickBackAndroidViewViewBackClickAndroidViewViewAndroidViewViewClickListener = null;
        // Stays false when the state model is null, which selects the non-video layout.
        boolean stateModelIsVideoMode = false;

        // Mask 5 means handler change or invalidateAll.
        if ((dirtyFlags & 5L) != 0) {

            // A null handler builds nothing, so every listener local stays null and the attach
            // step removes the old listeners.
            if (handler != null) {
                // read handler::onClickUpload
                MelveBexPublishBindingImpl.UploadClickListener cachedUploadListener = uploadListener;
                if (cachedUploadListener == null) {
                    cachedUploadListener = new MelveBexPublishBindingImpl.UploadClickListener();
                    uploadListener = cachedUploadListener;
                }
                // setHandler returns the adapter for a non-null handler, so the result can be
                // attached directly.
                handlerOnClickUploadAndroidViewViewUploadClickAndroidViewViewAndroidViewViewClickListener = cachedUploadListener.setHandler(
                    handler);
                // read handler::onTextChanged
                MelveBexPublishBindingImpl.TextChangedListener cachedTextWatcher = textWatcher;
                if (cachedTextWatcher == null) {
                    cachedTextWatcher = new MelveBexPublishBindingImpl.TextChangedListener();
                    textWatcher = cachedTextWatcher;
                }
                handlerOnTextChangedAndroidTextEditableTextChangedEditableTextChangedEditableAndroidTextEditableTextChangedListener = cachedTextWatcher.setHandler(
                    handler);
                // read handler::onTouch
                MelveBexPublishBindingImpl.TouchListener cachedTouchListener = touchListener;
                if (cachedTouchListener == null) {
                    cachedTouchListener = new MelveBexPublishBindingImpl.TouchListener();
                    touchListener = cachedTouchListener;
                }
                handlerOnTouchAndroidViewViewAndroidViewViewTouchListenerAndroidViewViewTouchListener = cachedTouchListener.setHandler(
                    handler);
                // read handler::onClickVideoCover
                MelveBexPublishBindingImpl.VideoCoverClickListener cachedVideoCoverListener = videoCoverListener;
                if (cachedVideoCoverListener == null) {
                    cachedVideoCoverListener = new MelveBexPublishBindingImpl.VideoCoverClickListener();
                    videoCoverListener = cachedVideoCoverListener;
                }
                handlerOnClickVideoCoverAndroidViewViewVideoCoverClickAndroidViewViewAndroidViewViewClickListener = cachedVideoCoverListener.setHandler(
                    handler);
                // read handler::onClickBack
                MelveBexPublishBindingImpl.BackClickListener cachedBackListener = backListener;
                if (cachedBackListener == null) {
                    cachedBackListener = new MelveBexPublishBindingImpl.BackClickListener();
                    backListener = cachedBackListener;
                }
                handlerOnClickBackAndroidViewViewBackClickAndroidViewViewAndroidViewViewClickListener = cachedBackListener.setHandler(
                    handler);
            }
        }
        // Mask 6 means state model change or invalidateAll. isVideoMode is read once per pass, not
        // observed, so a provider whose answer changes must be set again or invalidated before the
        // views follow.
        if ((dirtyFlags & 6L) != 0) {

                if (stateModel != null) {
                    // read stateModel.isVideoMode
                    stateModelIsVideoMode = stateModel.isVideoMode();
                }
            if((dirtyFlags & 6L) != 0) {
                if(stateModelIsVideoMode) {
                        dirtyFlags |= 16L;
                        dirtyFlags |= 64L;
                }
                else {
                        dirtyFlags |= 8L;
                        dirtyFlags |= 32L;
                }
            }

                // read stateModel.isVideoMode ? View.VISIBLE : View.GONE
                handlerIsImageIsVisibleViewGONEViewVISIBLE = (stateModelIsVideoMode) ? View.VISIBLE : View.GONE;
                // read stateModel.isVideoMode ? View.GONE : View.VISIBLE
                handlerIsImageIsVisible = (stateModelIsVideoMode) ? View.GONE : View.VISIBLE;
        }
        // batch finished
        if ((dirtyFlags & 6L) != 0) {
            this.mediaLayout.setVisibility(handlerIsImageIsVisibleViewGONEViewVISIBLE);
            this.dragSortLayout.setVisibility(handlerIsImageIsVisible);
        }
        if ((dirtyFlags & 5L) != 0) {
            this.backIv.setOnClickListener(handlerOnClickBackAndroidViewViewBackClickAndroidViewViewAndroidViewViewClickListener);
            // Only the after-text-changed slot is filled; the other three callback slots are
            // passed as null.
            TextViewBindingAdapter.setTextWatcher(this.descEt, null, null, handlerOnTextChangedAndroidTextEditableTextChangedEditableTextChangedEditableAndroidTextEditableTextChangedListener, null);
            // The handler's onTouch result is returned as is, so the handler decides whether the
            // scroll view's touch is consumed.
            this.scrollView.setOnTouchListener(handlerOnTouchAndroidViewViewAndroidViewViewTouchListenerAndroidViewViewTouchListener);
            this.uploadTv.setOnClickListener(handlerOnClickUploadAndroidViewViewUploadClickAndroidViewViewAndroidViewViewClickListener);
            this.videoCoverIv.setOnClickListener(handlerOnClickVideoCoverAndroidViewViewVideoCoverClickAndroidViewViewAndroidViewViewClickListener);
        }
        // getBinding is non-null only after the stub has been inflated with a binding; its pending
        // bindings then run as part of this pass.
        if (this.guideStub.getBinding() != null) {
            executeBindingsOn(this.guideStub.getBinding());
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
            // Replaces all pending bits with 4, which matches both the 5L and 6L masks and so
            // redoes listeners and visibility.
            dirtyFlags = 4L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Unknown IDs return false; a value of the wrong type fails its cast with
        // ClassCastException.
        if (FocusCodes.MODE_ONE == variableId) {
            setHandler((PublishView) variable);
        }
        else if (FocusCodes.MODE_TWO == variableId) {
            setStateModel((VideoModeProvider) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (local field count 0), so field changes never
        // schedule a rebind.
        return false;
    }

    private MelveBexPublishBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts slots into the base fields, for example slot 1 to backIv, 6 to descEt, 2 to
        // scrollView and 5 to dragSortLayout; slot 10 is wrapped in a ViewStubProxy.
        super(bindingComponent, root, 0
            , (ImageView) bindings[1]
            , (EditText) bindings[6]
            , (ScrollView) bindings[2]
            , (TextView) bindings[11]
            , (DragSortLayout) bindings[5]
            , new ViewStubProxy((ViewStub) bindings[10])
            , (FrameLayout) bindings[8]
            , (TextView) bindings[7]
            , (ImageView) bindings[4]
            , (ImageView) bindings[9]
        );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.mediaLayout = (FrameLayout) bindings[3];
        this.mediaLayout.setTag(null);
        this.backIv.setTag(null);
        this.descEt.setTag(null);
        this.scrollView.setTag(null);
        this.dragSortLayout.setTag(null);
        // Ties the guide stub's proxy to this binding before the first invalidation.
        this.guideStub.setContainingBinding(this);
        this.uploadTv.setTag(null);
        this.videoCoverIv.setTag(null);
        setRootTag(root);
        // Schedules the first full pass; without a handler or state model it attaches no listeners
        // and shows the drag-sort grid.
        invalidateAll();
    }

    // Listener Stub Implementations
    // callbacks
    public static class UploadClickListener implements View.OnClickListener {
        /**
         * Assigned only through setHandler; the dereference in onClick relies on executeBindings
         * attaching this adapter only after giving it a non-null handler.
         */
        private PublishView handler;

        public MelveBexPublishBindingImpl.UploadClickListener setHandler(
            PublishView handler) {
            this.handler = handler;
            return handler == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.handler.onClickUpload(arg0);
        }
    }
    /**
     * Adapts the data binding AfterTextChanged callback to the handler's onTextChanged, passing
     * the edited Editable.
     */
    public static class TextChangedListener implements TextViewBindingAdapter.AfterTextChanged {
        private PublishView handler;

        public MelveBexPublishBindingImpl.TextChangedListener setHandler(
            PublishView handler) {
            this.handler = handler;
            return handler == null ? null : this;
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            this.handler.onTextChanged(arg0);
        }
    }
    /**
     * Forwards touches and returns the handler's consumption decision.
     */
    public static class TouchListener implements View.OnTouchListener {
        private PublishView handler;

        public MelveBexPublishBindingImpl.TouchListener setHandler(
            PublishView handler) {
            this.handler = handler;
            return handler == null ? null : this;
        }

        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            return this.handler.onTouch(arg0, arg1);
        }
    }
    /**
     * Same forwarding pattern, to onClickVideoCover.
     */
    public static class VideoCoverClickListener implements View.OnClickListener {
        private PublishView handler;

        public MelveBexPublishBindingImpl.VideoCoverClickListener setHandler(
            PublishView handler) {
            this.handler = handler;
            return handler == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.handler.onClickVideoCover(arg0);
        }
    }
    /**
     * Same forwarding pattern, to onClickBack.
     */
    public static class BackClickListener implements View.OnClickListener {
        private PublishView handler;

        public MelveBexPublishBindingImpl.BackClickListener setHandler(
            PublishView handler) {
            this.handler = handler;
            return handler == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.handler.onClickBack(arg0);
        }
    }
}
