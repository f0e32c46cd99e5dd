/*
 * Declares the video block's four views, which a concrete subclass passes to the constructor, and
 * the two @Bindable view model fields that the layout reads. The setters are abstract, so storing
 * each model is left to that subclass.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.renvozo.community.ui.publish.viewmodel.PublishEventListener;
import com.renvozo.community.ui.publish.viewmodel.PublishViewModelApi;

/**
 * Base binding for the publish screen's video block (community_view_publish_video_media): the
 * video cover, its frame, and the pick-cover and add-tag buttons, bound to the page and publish
 * view models.
 */
public abstract class CommunityPublishBinding extends ViewDataBinding {
  @NonNull
  public final TextView addVideoTagView;

  @NonNull
  public final FrameLayout videoFrame;

  @NonNull
  public final TextView pickVideoCoverView;

  @NonNull
  public final ImageView videoView;

  @Bindable
  protected PublishEventListener mPageViewModel;

  @Bindable
  protected PublishViewModelApi mPublishViewModel;

  protected CommunityPublishBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView addVideoTagView, FrameLayout videoFrame, TextView pickVideoCoverView,
      ImageView videoView) {
    // The local field count tells the base class how many observable fields the subclass may
    // watch.
    super(_bindingComponent, _root, _localFieldCount);
    this.addVideoTagView = addVideoTagView;
    this.videoFrame = videoFrame;
    this.pickVideoCoverView = pickVideoCoverView;
    this.videoView = videoView;
  }

  /**
   * Either model may be null, as the annotations allow.
   */
  public abstract void setPageViewModel(@Nullable PublishEventListener pageViewModel);

  public abstract void setPublishViewModel(@Nullable PublishViewModelApi publishViewModel);
}
