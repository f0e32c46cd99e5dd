package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Base binding for the search result fragments (feeds, topics, users): the fragment's root, which
 * holds no bound views of its own.
 */
public abstract class CommunitySearchFragmentBinding extends ViewDataBinding {

  protected CommunitySearchFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
