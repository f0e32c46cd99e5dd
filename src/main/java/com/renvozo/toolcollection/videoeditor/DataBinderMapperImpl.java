/*
 * Maps data binding BR ids and layouts for this module, which binds no layouts of its own.
 * collectDependencies returns five mappers from libraries and modules that hold the actual
 * bindings, while both getDataBinder methods only check the tag requirement and then return null.
 */
package com.renvozo.toolcollection.videoeditor;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(5);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.renvozo.community.album.DataBinderMapperImpl());
    result.add(new com.renvozo.community.album.base.DataBinderMapperImpl());
    result.add(new com.renvozo.mtcommunity.DataBinderMapperImpl());
    result.add(new com.renvozo.toolcollection.videoeditor.subscription.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int id) {
    return BrIdHolder.brIdNames.get(id);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // requiresTagMap is empty, so get returns 0 for every layout and this check never throws.
    if(requiresTagMap.get(layoutId) > 0) {
      Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // layoutIdMap is empty, so every tag resolves to 0.
    Integer tmpVal = LayoutIdHolder.layoutIdMap.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view,
      int layoutId) {
    // A null or empty view array returns null before any tag is read.
    if(view == null || view.length == 0) {
      return null;
    }
    if(requiresTagMap.get(layoutId) > 0) {
      Object tag = view[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
  /**
   * The JVM loads this holder only on first use of brIdNames, so the table is built lazily;
   * convertBrIdToString returns null for ids outside 0 to 10.
   */
  private static class BrIdHolder {
    static final SparseArray<String> brIdNames;
    static {
      brIdNames = new SparseArray<String>(11);
      brIdNames.put(0, "_all");
      brIdNames.put(1, "gameFragment");
      brIdNames.put(2, "gasTankImages");
      brIdNames.put(3, "gvm");
      brIdNames.put(4, "iView");
      brIdNames.put(5, "makePurchaseFragment");
      brIdNames.put(6, "mpvm");
      brIdNames.put(7, "sku");
      brIdNames.put(8, "skuDetails");
      brIdNames.put(9, "view");
      brIdNames.put(10, "viewModel");
    }
  }
  private static class LayoutIdHolder {
    static final HashMap<String, Integer> layoutIdMap;
    static {
      layoutIdMap = new HashMap<String, Integer>(0);
    }
  }
  private static final SparseIntArray requiresTagMap;
  static {
    requiresTagMap = new SparseIntArray(0);
  }
}
