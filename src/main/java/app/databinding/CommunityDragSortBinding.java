package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.renvozo.mtcommunity.publish.widget.DragSortScrollView;

/**
 * Base binding for the publish screen's image block (community_view_publish_images_media): the
 * drag-to-sort strip of picked images.
 */
public abstract class CommunityDragSortBinding extends ViewDataBinding {
  @NonNull
  public final DragSortScrollView dragSortView;

  protected CommunityDragSortBinding(Object _bindingComponent, View _root, int _localFieldCount,
      DragSortScrollView dragSortView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.dragSortView = dragSortView;
  }
}
