/* Stand-in for the BaseRecyclerViewAdapterHelper library (not served by Maven Central): a list row that tells its view type. */
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
