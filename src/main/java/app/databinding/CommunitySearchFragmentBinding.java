package app.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;

/**
 * Base binding for the search result fragments (feeds, topics, users): the fragment's root, which
 * holds no bound views of its own, and the fragment as its one variable.
 */
public abstract class CommunitySearchFragmentBinding extends ViewDataBinding {

  @Nullable
  protected Fragment mFragment;

  protected CommunitySearchFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setFragment(@Nullable Fragment fragment);

  @Nullable
  public Fragment getFragment() {
    return mFragment;
  }
}
