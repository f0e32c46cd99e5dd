package com.renvozo.community.album.widget.recyclerview

import android.util.SparseIntArray
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.entity.MultiItemEntity
import response.Identifiable

/**
 * A QuickAdapter whose items pick their layout: each bean's item type inflates the layout that
 * addItemType gave that type.
 */
abstract class MultiItemQuickAdapter<BEAN, HOLDER : RecyclerBaseHolder<BEAN>>(list: List<BEAN>?) :
    QuickAdapter<BEAN, HOLDER>(list) where BEAN : Identifiable, BEAN : MultiItemEntity {

    private val layouts = SparseIntArray()

    fun addItemType(type: Int, @LayoutRes layoutResId: Int) {
        layouts.put(type, layoutResId)
    }

    override fun getDefItemViewType(position: Int): Int = data[position].itemType

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): HOLDER =
        createHolder(getItemView(layouts.get(viewType), parent), viewType)
}
