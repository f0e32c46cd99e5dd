/*
 * Base adapter for lists of Identifiable beans. It turns on stable ids and gives header, footer,
 * empty and loading rows fixed negative ids. Binding of normal rows goes to bindHolder, which by
 * default hands the bean and payloads to the holder. Subclasses build holders through
 * createHolder. Failures during holder creation or binding are logged, reported through
 * AlbumFacade and rethrown.
 */
package com.renvozo.community.album.widget.recyclerview

import album.share.AlbumFacade
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.renvozo.community.album.util.AlbumLogger
import response.Identifiable

abstract class QuickAdapter<BEAN : Identifiable, HOLDER : RecyclerBaseHolder<BEAN>> : BaseQuickAdapter<BEAN, HOLDER> {

    constructor(list: List<BEAN>?) : super(list) {
        setHasStableIds(true)
    }

    constructor(@LayoutRes layoutResId: Int) : super(layoutResId) {
        setHasStableIds(true)
    }

    /**
     * 增加空白header/footer 占位itemId
     */
    final override fun getItemId(position: Int): Long = when (getItemViewType(position)) {
        // Special rows get fixed negative ids. Normal rows use bean.id, so bean ids must not
        // repeat or equal these values for stable ids to hold.
        HEADER_VIEW -> -1
        FOOTER_VIEW -> -3
        EMPTY_VIEW -> -2
        LOADING_VIEW -> -4
        else -> {
            // Adapter positions count header rows first; with one header, position 3 reads
            // data[2].
            val bean = data[position - headerLayoutCount]
            bean.id
        }
    }

    /**
     * 绑定普通 item 数据时调用
     */
    open fun bindHolder(holder: RecyclerBaseHolder<BEAN>, bean: BEAN, payloads: List<Any>) {
        holder.bindData(bean, payloads)
    }

    /**
     * Empty and final so subclasses bind in bindHolder, which gets the payloads, instead of here.
     */
    final override fun convert(helper: HOLDER, item: BEAN) {

    }

    override fun onBindViewHolder(holder: HOLDER, position: Int, payloads: MutableList<Any>) {
        try {
            // Calls the two-argument base bind without payloads, then passes the payloads to
            // bindHolder itself for normal rows.
            super.onBindViewHolder(holder, position)
            when (holder.itemViewType) {
                HEADER_VIEW -> {
                }
                FOOTER_VIEW -> {
                }
                EMPTY_VIEW -> {
                }
                LOADING_VIEW -> {
                }

                else -> {
                    getItem(position - headerLayoutCount)!!.let {
                        bindHolder(holder, it, payloads)
                    }
                }
            }
        } catch (th: Throwable) {
            AlbumLogger.logException("QuickAdapter", th)
            AlbumFacade.reportError(th)
            // Rethrown after reporting, so the failure still reaches the caller and is not hidden.
            throw th
        }
    }

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): HOLDER {
        try {
            val view = getItemView(mLayoutResId, parent)
            return createHolder(view, viewType)
        } catch (th: Throwable) {
            AlbumLogger.logException("QuickAdapter", th)
            AlbumFacade.reportError(th)
            throw th
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HOLDER {
        try {
            val holder = super.onCreateViewHolder(parent, viewType)
            return holder as HOLDER
        } catch (th: Throwable) {
            AlbumLogger.logException("QuickAdapter", th)
            AlbumFacade.reportError(th)
            throw th
        }
    }

    /**
     * 子类在这里初始化 holder
     */
    abstract fun createHolder(view: View, viewType: Int): HOLDER

    companion object {
        private const val EMPTY_VIEW = 0x222
        private const val HEADER_VIEW = 0x111
        private const val FOOTER_VIEW = 0x333
        private const val LOADING_VIEW = 0x555
    }
}
