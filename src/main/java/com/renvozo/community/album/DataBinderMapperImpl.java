/*
 * Maps this module's two layouts to their generated binding classes for the data-binding library.
 * Static tables translate layout resource ids to local constants, view tags to layout ids, and BR
 * ids to names. getDataBinder checks the root view's tag against the expected "layout/..._0"
 * string before constructing a binding. collectDependencies returns the base-adapters mapper and
 * the base module's mapper.
 */
package com.renvozo.community.album;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import album.melvebex.MelveBexMemberBindingImpl;
import album.melvebex.MelveBexPublishBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local constants start at 1 because SparseIntArray.get returns 0 for an unknown key. 0
   * therefore means the layout does not belong to this module.
   */
  private static final int LAYOUT_PRIVATEALBUMMANAGEMEMBERACTIVITY = 1;

  private static final int LAYOUT_PRIVATEALBUMPUBLISHACTIVITY = 2;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.renvozo.community.album.R.layout.private_album_manage_member_activity, LAYOUT_PRIVATEALBUMMANAGEMEMBERACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.renvozo.community.album.R.layout.private_album_publish_activity, LAYOUT_PRIVATEALBUMPUBLISHACTIVITY);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.renvozo.community.album.base.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, the publish layout's resource id maps to 2. Any other id maps to 0 and falls
    // through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A layout of this module inflated without its tag cannot be identified, so this throws.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_PRIVATEALBUMMANAGEMEMBERACTIVITY: {
          // The tag must equal the exact string with the "_0" suffix. Any other value throws,
          // naming the received tag.
          if("layout/private_album_manage_member_activity_0".equals(tag)) {
            return new MelveBexMemberBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for private_album_manage_member_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_PRIVATEALBUMPUBLISHACTIVITY: {
          if("layout/private_album_publish_activity_0".equals(tag)) {
            return new MelveBexPublishBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for private_album_publish_activity is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Returns 0 for null or unknown tags, matching the "not found" value used above.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // After the tag check this overload always returns null, because no layout here has a
    // multi-view binding.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for ids outside 0 to 2.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  private static class InnerBrLookup {
    /**
     * Fixed BR id to name table: 0 is "_all", 1 is "view", 2 is "viewModel".
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "view");
      sKeys.put(2, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/private_album_manage_member_activity_0", com.renvozo.community.album.R.layout.private_album_manage_member_activity);
      sKeys.put("layout/private_album_publish_activity_0", com.renvozo.community.album.R.layout.private_album_publish_activity);
    }
  }
}
