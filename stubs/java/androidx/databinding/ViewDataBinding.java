/*
 * Stand-in for androidx.databinding:databinding-runtime, which only Google's repository serves:
 * own code written from the app's callers, with only the members they use.
 */
package androidx.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.WeakHashMap;

/** Base of the generated-style binding classes: holds the root view and runs the bindings. */
public abstract class ViewDataBinding {
  private static final WeakHashMap<View, ViewDataBinding> BINDINGS = new WeakHashMap<>();

  /** Layouts included in a binding's layout; the app's bindings include none. */
  public static class IncludedLayouts {
  }

  protected final DataBindingComponent mBindingComponent;
  private final View mRoot;
  private final LiveData<?>[] mLiveData;
  private final Observer<Object>[] mObservers;
  private LifecycleOwner mLifecycleOwner;
  private boolean mPendingRebind;

  @SuppressWarnings("unchecked")
  protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
    mBindingComponent = (DataBindingComponent) bindingComponent;
    mRoot = root;
    mLiveData = new LiveData<?>[localFieldCount];
    mObservers = new Observer[localFieldCount];
  }

  public abstract void invalidateAll();

  public abstract boolean hasPendingBindings();

  public abstract boolean setVariable(int variableId, Object value);

  protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

  protected abstract void executeBindings();

  public View getRoot() {
    return mRoot;
  }

  /** The binding whose root is the given view, or null. */
  static ViewDataBinding getBinding(View view) {
    return view == null ? null : BINDINGS.get(view);
  }

  protected void setRootTag(View view) {
    BINDINGS.put(view, this);
  }

  /** Runs the pending bindings on the root view's next turn of the main loop. */
  protected void requestRebind() {
    if (mPendingRebind) {
      return;
    }
    mPendingRebind = true;
    mRoot.post(this::executePendingBindings);
  }

  public void executePendingBindings() {
    mPendingRebind = false;
    if (hasPendingBindings()) {
      executeBindings();
    }
  }

  protected static void executeBindingsOn(ViewDataBinding other) {
    other.executePendingBindings();
  }

  /** Property change notices go to observers of the binding; the app registers none. */
  public void notifyPropertyChanged(int fieldId) {
  }

  public LifecycleOwner getLifecycleOwner() {
    return mLifecycleOwner;
  }

  /** Live data read by the bindings is observed for as long as this owner is started. */
  public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
    mLifecycleOwner = lifecycleOwner;
    for (int i = 0; i < mLiveData.length; i++) {
      LiveData<?> liveData = mLiveData[i];
      if (liveData != null) {
        liveData.removeObserver(mObservers[i]);
        if (lifecycleOwner != null) {
          liveData.observe(lifecycleOwner, mObservers[i]);
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  protected boolean updateLiveDataRegistration(int localFieldId, LiveData<?> observable) {
    LiveData<?> old = mLiveData[localFieldId];
    if (old == observable) {
      return false;
    }
    if (old != null) {
      old.removeObserver(mObservers[localFieldId]);
    }
    mLiveData[localFieldId] = observable;
    if (observable == null) {
      return true;
    }
    if (mObservers[localFieldId] == null) {
      mObservers[localFieldId] = value -> {
        if (onFieldChange(localFieldId, mLiveData[localFieldId], 0)) {
          requestRebind();
        }
      };
    }
    if (mLifecycleOwner != null) {
      ((LiveData<Object>) observable).observe(mLifecycleOwner, mObservers[localFieldId]);
    }
    return true;
  }

  public static boolean safeUnbox(Boolean value) {
    return value != null && value;
  }

  public static int safeUnbox(Integer value) {
    return value == null ? 0 : value;
  }

  public static long safeUnbox(Long value) {
    return value == null ? 0L : value;
  }

  /**
   * Finds the views of a binding in the tree under root: the root's own tag "layout/<name>_N"
   * gives index N, a tag "binding_N" gives N, else the view's id is looked up in viewsWithIds.
   */
  protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
      int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
    Object[] bindings = new Object[numBindings];
    mapBindings(root, bindings, viewsWithIds, true);
    return bindings;
  }

  private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds,
      boolean isRoot) {
    if (!isRoot && getBinding(view) != null) {
      return;
    }
    int index = -1;
    Object tag = view.getTag();
    if (tag instanceof String) {
      String text = (String) tag;
      if (isRoot && text.startsWith("layout")) {
        index = parseIndex(text, text.lastIndexOf('_') + 1);
      } else if (text.startsWith("binding_")) {
        index = parseIndex(text, "binding_".length());
      }
    }
    if (index < 0 && view.getId() > 0 && viewsWithIds != null) {
      index = viewsWithIds.get(view.getId(), -1);
    }
    if (index >= 0 && index < bindings.length && bindings[index] == null) {
      bindings[index] = view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
      }
    }
  }

  private static int parseIndex(String tag, int start) {
    try {
      return Integer.parseInt(tag.substring(start));
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
