/*
 * Declares the view references and two bindable variables for a media publish layout, as a base
 * that a concrete binding subclass completes. The subclass casts the mapped views and passes all
 * ten to the protected constructor, which stores them unchanged. mHandler receives the screen's
 * events, and mStateModel supplies the video-mode flag that decides which media area is shown;
 * each changes only through its abstract setter.
 */
package album.melvebex;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

import com.renvozo.community.album.widget.dragsort.DragSortLayout;

import album.publish.PublishView;
import album.publish.VideoModeProvider;

public abstract class MelveBexPublishBaseBinding extends ViewDataBinding {
    @NonNull
    public final ImageView backIv;
    @NonNull
    public final EditText descEt;
    @NonNull
    public final ScrollView scrollView;
    @NonNull
    public final TextView descCountTv;
    @NonNull
    public final DragSortLayout dragSortLayout;
    /**
     * Wraps a ViewStub, so the guide content may not be inflated yet; its inner binding exists
     * only after inflation.
     */
    @NonNull
    public final ViewStubProxy guideStub;
    @NonNull
    public final FrameLayout mediaContent;
    @NonNull
    public final TextView uploadTv;
    @NonNull
    public final ImageView videoCoverIv;
    @NonNull
    public final ImageView videoMarkIv;
    @Bindable
    protected PublishView mHandler;
    @Bindable
    protected VideoModeProvider mStateModel;

    protected MelveBexPublishBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView backIv, EditText descEt, ScrollView scrollView, TextView descCountTv,
        DragSortLayout dragSortLayout, ViewStubProxy guideStub, FrameLayout mediaContent, TextView uploadTv,
        ImageView videoCoverIv, ImageView videoMarkIv) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backIv = backIv;
        this.descEt = descEt;
        this.scrollView = scrollView;
        this.descCountTv = descCountTv;
        this.dragSortLayout = dragSortLayout;
        this.guideStub = guideStub;
        this.mediaContent = mediaContent;
        this.uploadTv = uploadTv;
        this.videoCoverIv = videoCoverIv;
        this.videoMarkIv = videoMarkIv;
    }

    public abstract void setHandler(@Nullable PublishView handler);

    /**
     * Accepts null; the shown implementation then treats video mode as off.
     */
    public abstract void setStateModel(@Nullable VideoModeProvider stateModel);

}
