/*
 * Decides whether a vertically scrollable view is at its top, fetching the view from a provider on
 * every call so it can change between calls. isAtTop dispatches on the view's type: list-like
 * views check their first visible item, and scroll and web views check scrollY. A missing provider
 * or null view counts as at top, and an unsupported type throws. fling2 forwards a vertical fling
 * to the same view and ignores types it does not handle.
 */
package com.renvozo.meitupic.modularmaterialcenter.widget.viewpager;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 判断可以上下滚动的view是否在顶部
 */
public class ScrollableTopChecker {

  /**
   * Set through setScrollableProvider; it may stay null, which makes isAtTop return true.
   */
  private ScrollableViewProvider scrollableProvider;

  public interface ScrollableViewProvider {
    View getScrollableView();
  }

  private View getScrollableView() {
    if (scrollableProvider == null) {
      return null;
    }

    return scrollableProvider.getScrollableView();
  }

  /**
   * At top when there are no children, or position 0 is first and its child's top is exactly 0; a
   * top offset by padding counts as not at top.
   */
  private static boolean isAdapterViewAtTop(AdapterView adapterView) {
    boolean result = false;
    if (adapterView != null) {
      int firstVisibleIndex = adapterView.getFirstVisiblePosition();
      View firstVisibleChild = adapterView.getChildAt(0);
      if (firstVisibleChild == null || (firstVisibleIndex == 0 && firstVisibleChild.getTop() == 0)) {
        result = true;
      }
    }
    return result;
  }

  private static boolean isScrollViewAtTop(ScrollView scrollView) {
    boolean result = false;
    // Any scrollY of 0 or less counts as top.
    if (scrollView != null && scrollView.getScrollY() <= 0) {
      result = true;
    }
    return result;
  }

  private static boolean isRecyclerViewAtTop(RecyclerView recyclerView) {
    boolean result = false;
    if (recyclerView != null) {
      RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
      // Only LinearLayoutManager and its subclasses are checked; any other layout manager reports
      // false.
      if (layoutManager instanceof LinearLayoutManager) {
        int firstVisibleIndex = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        // Child 0 in view order stands in for the first visible item when reading its top.
        View firstVisibleChild = recyclerView.getChildAt(0);
        if (firstVisibleChild == null || (firstVisibleIndex == 0 && firstVisibleChild.getTop() == 0)) {
          result = true;
        }
      }
    }
    return result;
  }

  private static boolean isWebViewAtTop(WebView webView) {
    boolean result = false;
    if (webView != null && webView.getScrollY() <= 0) {
      result = true;
    }
    return result;
  }

  public boolean isAtTop() {
    View scrollableView = getScrollableView();
    if (scrollableView == null) {
      return true;
    }

    // AdapterView is checked first, so any list-type adapter view takes this branch.
    if (scrollableView instanceof AdapterView<?>) {
      return isAdapterViewAtTop((AdapterView<?>) scrollableView);
    } else if (scrollableView instanceof ScrollView) {
      return isScrollViewAtTop((ScrollView) scrollableView);
    } else if (scrollableView instanceof RecyclerView) {
      return isRecyclerViewAtTop((RecyclerView) scrollableView);
    } else if (scrollableView instanceof WebView) {
      return isWebViewAtTop((WebView) scrollableView);
    } else {
      // Any view not matched above throws instead of returning a value.
      throw new IllegalStateException("scrollableView must be a instance of AdapterView|ScrollView|RecyclerView");
    }
  }

  public void setScrollableProvider(ScrollableViewProvider scrollableProvider) {
    this.scrollableProvider = scrollableProvider;
  }

  @SuppressLint("NewApi")
  public void fling2(int mLinearVelocityY, int duration, int height) {
    View scrollableView = getScrollableView();
    if (scrollableView instanceof AbsListView) {
      ((AbsListView) scrollableView).fling(mLinearVelocityY);
    } else if (scrollableView instanceof ScrollView) {
      ((ScrollView) scrollableView).fling(mLinearVelocityY);
    } else if (scrollableView instanceof RecyclerView) {
      ((RecyclerView) scrollableView).fling(0, mLinearVelocityY);
    } else if (scrollableView instanceof WebView) {
      ((WebView) scrollableView).flingScroll(0, mLinearVelocityY);
    }
  }



}
