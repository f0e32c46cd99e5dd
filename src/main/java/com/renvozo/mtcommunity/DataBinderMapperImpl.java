/*
 * Maps this module's data-binding layouts to their generated binding classes. A layout resource id
 * is first turned into a small local id through INTERNAL_LAYOUT_ID_LOOKUP. The local id selects a
 * switch case, and the view's tag must then equal that layout's "layout/<name>_0" string before
 * the matching binding is built. getLayoutId works in the other direction, from tag to resource
 * id, and convertBrIdToString names binding variable ids. Layouts not listed here return null, and
 * collectDependencies supplies mappers from two other sources.
 */
package com.renvozo.mtcommunity;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.databinding.PublishBinding2;
import app.databinding.CommunitySearchBindingImpl;
import app.databinding.CommunityWelcomeBindingImpl;
import app.databinding.CommunitySearchFeedBindingImpl;
import app.databinding.CommunitySearchTopicBindingImpl;
import app.databinding.CommunitySearchUserBindingImpl;
import app.databinding.CommunityDragSortBindingImpl;
import app.databinding.PublishVideoBindingImpl;
import app.databinding.FriendsListBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for an absent key, and getDataBinder
   * treats anything not above 0 as a layout it does not own.
   */
  private static final int LAYOUT_COMMUNITYACTIVITYPICKFRIEND = 1;

  private static final int LAYOUT_COMMUNITYACTIVITYPUBLISH = 2;

  private static final int LAYOUT_COMMUNITYFRAGMENTSEARCHAGGREGATION = 3;

  private static final int LAYOUT_COMMUNITYFRAGMENTWELCOME = 4;

  private static final int LAYOUT_COMMUNITYSEARCHFEEDFRAGMENT = 5;

  private static final int LAYOUT_COMMUNITYSEARCHTOPICFRAGMENT = 6;

  private static final int LAYOUT_COMMUNITYSEARCHUSERFRAGMENT = 7;

  private static final int LAYOUT_COMMUNITYVIEWPUBLISHIMAGESMEDIA = 8;

  private static final int LAYOUT_COMMUNITYVIEWPUBLISHVIDEOMEDIA = 9;

  /**
   * Capacity 9 matches the nine layouts. Adding a layout needs a new constant, an entry in this
   * map, a switch case in getDataBinder and a tag entry in InnerLayoutIdLookup.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(9);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.community_activity_pick_friend, LAYOUT_COMMUNITYACTIVITYPICKFRIEND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.community_activity_publish, LAYOUT_COMMUNITYACTIVITYPUBLISH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.community_fragment_search_aggregation, LAYOUT_COMMUNITYFRAGMENTSEARCHAGGREGATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.community_fragment_welcome, LAYOUT_COMMUNITYFRAGMENTWELCOME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.community_search_feed_fragment, LAYOUT_COMMUNITYSEARCHFEEDFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.community_search_topic_fragment, LAYOUT_COMMUNITYSEARCHTOPICFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.community_search_user_fragment, LAYOUT_COMMUNITYSEARCHUSERFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.community_view_publish_images_media, LAYOUT_COMMUNITYVIEWPUBLISHIMAGESMEDIA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.community_view_publish_video_media, LAYOUT_COMMUNITYVIEWPUBLISHVIDEOMEDIA);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Each call builds new instances of both mappers: the androidx base adapters one and the album
    // base one.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.renvozo.community.album.base.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: R.layout.community_fragment_welcome maps to 4, so case 4 runs. A layout id missing
    // from the map gives 0, skips the block and returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A view without a tag cannot be matched to its layout string, so it fails with a
      // RuntimeException instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_COMMUNITYACTIVITYPICKFRIEND: {
          // Each case accepts exactly one tag string; a known layout id paired with any other tag
          // throws an IllegalArgumentException that carries the received tag.
          if ("layout/community_activity_pick_friend_0".equals(tag)) {
            return new FriendsListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for community_activity_pick_friend is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMUNITYACTIVITYPUBLISH: {
          if ("layout/community_activity_publish_0".equals(tag)) {
            // Unlike the other cases, the class built here does not end in BindingImpl; the tag
            // check works the same way.
            return new PublishBinding2(component, view);
          }
          throw new IllegalArgumentException("The tag for community_activity_publish is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMUNITYFRAGMENTSEARCHAGGREGATION: {
          if ("layout/community_fragment_search_aggregation_0".equals(tag)) {
            return new CommunitySearchBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for community_fragment_search_aggregation is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMUNITYFRAGMENTWELCOME: {
          if ("layout/community_fragment_welcome_0".equals(tag)) {
            return new CommunityWelcomeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for community_fragment_welcome is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMUNITYSEARCHFEEDFRAGMENT: {
          if ("layout/community_search_feed_fragment_0".equals(tag)) {
            return new CommunitySearchFeedBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for community_search_feed_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMUNITYSEARCHTOPICFRAGMENT: {
          if ("layout/community_search_topic_fragment_0".equals(tag)) {
            return new CommunitySearchTopicBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for community_search_topic_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMUNITYSEARCHUSERFRAGMENT: {
          if ("layout/community_search_user_fragment_0".equals(tag)) {
            return new CommunitySearchUserBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for community_search_user_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMUNITYVIEWPUBLISHIMAGESMEDIA: {
          if ("layout/community_view_publish_images_media_0".equals(tag)) {
            return new CommunityDragSortBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for community_view_publish_images_media is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMUNITYVIEWPUBLISHVIDEOMEDIA: {
          if ("layout/community_view_publish_video_media_0".equals(tag)) {
            return new PublishVideoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for community_view_publish_video_media is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0, the same result as an unknown tag, instead of throwing.
    if (tag == null) {
      return 0;
    }
    // Example: "layout/community_search_user_fragment_0" yields
    // R.layout.community_search_user_fragment. The Integer is unboxed only after the null check,
    // so a missing key returns 0 instead of throwing.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id other than 0 to 3, so callers can receive null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Null or empty input returns null before any lookup, so views[0] below is never read from an
    // empty array.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // For a known layout this only requires the first view to carry a tag. No layout here is built
    // from several root views, so the method returns null whether or not the id is known.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  private static class InnerBrLookup {
    /**
     * Keys are binding variable ids: 0 is "_all", and 1 to 3 name the variables iView, view and
     * viewModel.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "iView");
      sKeys.put(2, "view");
      sKeys.put(3, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * This map lives in a nested class, so it is built only when getLayoutId first touches it, not
     * when the outer class loads.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(9);

    static {
      sKeys.put("layout/community_activity_pick_friend_0", R.layout.community_activity_pick_friend);
      sKeys.put("layout/community_activity_publish_0", R.layout.community_activity_publish);
      sKeys.put("layout/community_fragment_search_aggregation_0", R.layout.community_fragment_search_aggregation);
      sKeys.put("layout/community_fragment_welcome_0", R.layout.community_fragment_welcome);
      sKeys.put("layout/community_search_feed_fragment_0", R.layout.community_search_feed_fragment);
      sKeys.put("layout/community_search_topic_fragment_0", R.layout.community_search_topic_fragment);
      sKeys.put("layout/community_search_user_fragment_0", R.layout.community_search_user_fragment);
      sKeys.put("layout/community_view_publish_images_media_0", R.layout.community_view_publish_images_media);
      sKeys.put("layout/community_view_publish_video_media_0", R.layout.community_view_publish_video_media);
    }
  }
}
