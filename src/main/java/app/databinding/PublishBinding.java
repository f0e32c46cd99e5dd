/*
 * Holds direct references to every view of the publish screen and two bindable model objects, so
 * screen code can reach views without lookups. A subclass passes all views into the protected
 * constructor, which stores each in a final field; two more fields alias views already held. The
 * event listener and topic model sit in protected @Bindable fields and change only through the
 * abstract setters, which a concrete subclass implements.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.community.ui.publish.viewmodel.PublishEventListener;
import com.renvozo.community.ui.publish.viewmodel.PublishViewModelApi;
import com.renvozo.library.uxkit.widget.EditTextView;

public abstract class PublishBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout leftContainer;

  @NonNull
  public final FrameLayout rightContainer;

  /**
   * A ViewStubProxy wraps a ViewStub, so the view behind it exists only after the stub has been
   * inflated; check its inflation state before touching that view. The same holds for stubTopic
   * and stubPreview.
   */
  @NonNull
  public final ViewStubProxy stubBottom;

  @NonNull
  public final AppCompatCheckedTextView anonymousCheck;

  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final EditTextView titleEdit;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView titleCounter;

  @NonNull
  public final View dividerTop;

  @NonNull
  public final ViewStubProxy stubTopic;

  @NonNull
  public final RecyclerView mediaList;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final FrameLayout progressContainer;

  @NonNull
  public final TextView countText;

  @NonNull
  public final TextView submitText;

  @NonNull
  public final TextView cancelText;

  @NonNull
  public final EditTextView contentEdit;

  @NonNull
  public final LinearLayout toolbarLayout;

  @NonNull
  public final TextView locationText;

  @NonNull
  public final LinearLayout topicLayout;

  @NonNull
  public final TextView topicText;

  @NonNull
  public final View topicDivider;

  @NonNull
  public final ViewStubProxy stubPreview;

  @NonNull
  public final View overlayView;

  @NonNull
  public final View shadowView;

  @NonNull
  public final View bottomDivider;

  /** The screen's code names the description field and the keyboard tool bar so. */
  @NonNull
  public final EditTextView publishDescEt;

  @NonNull
  public final LinearLayout publishToolBarContainer;

  /**
   * Listener the layout binds against; the constructor leaves it null, and only
   * setPublishViewModel replaces it.
   */
  @Bindable
  protected PublishEventListener mPublishViewModel;

  /**
   * Topic model, likewise null until setTopicViewModel supplies it.
   */
  @Bindable
  protected PublishViewModelApi mTopicViewModel;

  /**
   * The three leading arguments go straight to ViewDataBinding. The view arguments must arrive in
   * exactly this order, because each is stored by position into its field, and swapping two views
   * of the same type would compile but bind the wrong widget.
   */
  protected PublishBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout leftContainer, FrameLayout rightContainer, ViewStubProxy stubBottom,
      AppCompatCheckedTextView anonymousCheck, ImageView coverImage, EditTextView titleEdit,
      ScrollView scrollView, TextView titleCounter, View dividerTop, ViewStubProxy stubTopic,
      RecyclerView mediaList, TextView hintText, FrameLayout progressContainer, TextView countText,
      TextView submitText, TextView cancelText, EditTextView contentEdit, LinearLayout toolbarLayout,
      TextView locationText, LinearLayout topicLayout, TextView topicText, View topicDivider,
      ViewStubProxy stubPreview, View overlayView, View shadowView, View bottomDivider) {
    super(_bindingComponent, _root, _localFieldCount);
    this.leftContainer = leftContainer;
    this.rightContainer = rightContainer;
    this.stubBottom = stubBottom;
    this.anonymousCheck = anonymousCheck;
    this.coverImage = coverImage;
    this.titleEdit = titleEdit;
    this.scrollView = scrollView;
    this.titleCounter = titleCounter;
    this.dividerTop = dividerTop;
    this.stubTopic = stubTopic;
    this.mediaList = mediaList;
    this.hintText = hintText;
    this.progressContainer = progressContainer;
    this.countText = countText;
    this.submitText = submitText;
    this.cancelText = cancelText;
    this.contentEdit = contentEdit;
    this.toolbarLayout = toolbarLayout;
    this.locationText = locationText;
    this.topicLayout = topicLayout;
    this.topicText = topicText;
    this.topicDivider = topicDivider;
    this.stubPreview = stubPreview;
    this.overlayView = overlayView;
    this.shadowView = shadowView;
    this.bottomDivider = bottomDivider;
    // publishDescEt is the same object as titleEdit, and publishToolBarContainer below is the same
    // object as toolbarLayout, so a change made through either name affects one view.
    this.publishDescEt = titleEdit;
    this.publishToolBarContainer = toolbarLayout;
  }

  public abstract void setPublishViewModel(@Nullable PublishEventListener publishViewModel);

  public abstract void setTopicViewModel(@Nullable PublishViewModelApi topicViewModel);
}
