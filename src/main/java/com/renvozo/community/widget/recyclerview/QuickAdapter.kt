/*
 * Base RecyclerView adapter that gives each row a stable id and passes each data row to the
 * holder's bindData together with its payloads. The four view types listed in getItemId get fixed
 * negative ids and no binding. Failures while creating or binding holders are logged, reported and
 * rethrown, so crashes still surface.
 */
package com.renvozo.community.widget.recyclerview

import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import app.net.params.MelveBexLog
import app.network2.Identifiable
import com.chad.library.adapter.base.BaseQuickAdapter
import crash.CrashReporter

abstract class QuickAdapter<BEAN : Identifiable, HOLDER : RecyclerBaseHolder<BEAN>>
@JvmOverloads
constructor(@LayoutRes layoutResId: Int) : BaseQuickAdapter<BEAN, HOLDER>(layoutResId) {

    init {
        // With stable ids, RecyclerView keys rows by getItemId, so item ids should be unique and
        // must not collide with -1 to -4.
        setHasStableIds(true)
    }

    /**
     * 必须由子类实现
     * 创建viewHolder
     */
    abstract fun createHolder(itemView: View, viewType: Int): HOLDER

    final override fun getItemId(position: Int): Long {
        // view types that are not data items get fixed ids
        return when (getItemViewType(position)) {
            273 -> -1
            819 -> -2
            546 -> -3
            1365 -> -4
            else -> {
                // The data index is shifted by the header count: with one header, position 3 reads
                // data[2].
                val item = data[position - headerLayoutCount]
                return item.id
            }
        }
    }

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): HOLDER {
        try {
            return createHolder(getItemView(mLayoutResId, parent), viewType)
        } catch (ex: Throwable) {
            MelveBexLog.logError(TAG, ex)
            CrashReporter.report(ex)
            throw ex
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HOLDER {
        try {
            return super.onCreateViewHolder(parent, viewType)
        } catch (ex: Throwable) {
            MelveBexLog.logError(TAG, ex)
            CrashReporter.report(ex)
            throw ex
        }
    }

    /**
     * Subclasses may override this to handle payloads differently; the default passes the item and
     * payloads to the holder.
     */
    open fun convertWithPayloads(holder: RecyclerBaseHolder<BEAN>, bean: BEAN, payloads: List<Any>) {
        holder.bindData(bean, payloads)
    }

    override fun onBindViewHolder(holder: HOLDER, position: Int, payloads: MutableList<Any>) {
        try {
            // This superclass call takes no payloads and runs the library's default binding, whose
            // convert hook is empty here, so data rows are bound only by convertWithPayloads
            // below.
            super.onBindViewHolder(holder, position)
            when (holder.itemViewType) {
                273 -> {
                }
                819 -> {
                }
                546 -> {
                }
                1365 -> {
                }
                else -> {
                    convertWithPayloads(holder, getItem(position - headerLayoutCount)!!, payloads)
                }
            }
        } catch (ex: Throwable) {
            MelveBexLog.logError(TAG, ex)
            CrashReporter.report(ex)
            throw ex
        }
    }

    final override fun convert(helper: HOLDER, item: BEAN) {
        // binding is done in convertWithPayloads
    }

    companion object {
        private const val TAG = "QuickAdapter"
    }
}
