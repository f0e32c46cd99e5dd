/*
 * Abstract data-binding holder for a friends list screen with search: it exposes the screen's
 * views as public final fields, assigned once in the constructor from views that a subclass has
 * located in the inflated layout.
 */
package app.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.mtcommunity.widget.SideBar;

public abstract class FriendsListBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final EditText searchEditText;

  @NonNull
  public final ImageView clearSearchButton;

  @NonNull
  public final ExpandableListView friendsListView;

  @NonNull
  public final RelativeLayout searchLayout;

  @NonNull
  public final RecyclerView searchResultList;

  @NonNull
  public final SideBar sideBar;

  @NonNull
  public final View topBar;

  /**
   * Holds a proxy around a view stub rather than a plain view, so the placeholder layout is
   * reached through it once the stub has been inflated.
   */
  @NonNull
  public final ViewStubProxy placeHolderStub;

  /**
   * The first three arguments go straight to ViewDataBinding; the rest are stored one per field,
   * so a subclass must pass them in exactly this order.
   */
  protected FriendsListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout rootLayout, EditText searchEditText, ImageView clearSearchButton,
      ExpandableListView friendsListView, RelativeLayout searchLayout,
      RecyclerView searchResultList, SideBar sideBar, View topBar, ViewStubProxy placeHolderStub) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
    this.searchEditText = searchEditText;
    this.clearSearchButton = clearSearchButton;
    this.friendsListView = friendsListView;
    this.searchLayout = searchLayout;
    this.searchResultList = searchResultList;
    this.sideBar = sideBar;
    this.topBar = topBar;
    this.placeHolderStub = placeHolderStub;
  }
}
