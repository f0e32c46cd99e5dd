/*
 * Stand-in for androidx.databinding:databinding-runtime, which only Google's repository serves:
 * own code written from the app's callers, with only the members they use.
 */
package androidx.databinding;

import android.view.View;
import android.view.ViewStub;

/** Wraps a ViewStub of a binding; once inflated, binds the inflated layout. */
public class ViewStubProxy {
  private ViewStub mViewStub;
  private View mRoot;
  private ViewDataBinding mViewDataBinding;
  private ViewDataBinding mContainingBinding;
  private ViewStub.OnInflateListener mOnInflateListener;

  public ViewStubProxy(ViewStub viewStub) {
    mViewStub = viewStub;
    mViewStub.setOnInflateListener((stub, inflated) -> {
      mRoot = inflated;
      mViewDataBinding = DataBindingUtil.bind(mContainingBinding == null ? null
          : mContainingBinding.mBindingComponent, inflated, stub.getLayoutResource());
      mViewStub = null;
      if (mOnInflateListener != null) {
        mOnInflateListener.onInflate(stub, inflated);
        mOnInflateListener = null;
      }
      if (mContainingBinding != null) {
        mContainingBinding.invalidateAll();
        mContainingBinding.executePendingBindings();
      }
    });
  }

  public void setContainingBinding(ViewDataBinding containingBinding) {
    mContainingBinding = containingBinding;
  }

  public boolean isInflated() {
    return mRoot != null;
  }

  public View getRoot() {
    return mRoot;
  }

  public ViewDataBinding getBinding() {
    return mViewDataBinding;
  }

  public ViewStub getViewStub() {
    return mViewStub;
  }

  public void setOnInflateListener(ViewStub.OnInflateListener listener) {
    if (mViewStub != null) {
      mOnInflateListener = listener;
    }
  }
}
