/*
 * Stand-in for androidx.databinding:databinding-runtime, which only Google's repository serves:
 * own code written from the app's callers, with only the members they use.
 */
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/** Maps a layout id (and its views' tags) to the binding class generated for that layout. */
public abstract class DataBinderMapper {
  public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId);

  public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId);

  public abstract int getLayoutId(String tag);

  public abstract String convertBrIdToString(int id);

  /** Other mappers consulted for layouts this one does not hold. */
  public List<DataBinderMapper> collectDependencies() {
    return Collections.emptyList();
  }
}
