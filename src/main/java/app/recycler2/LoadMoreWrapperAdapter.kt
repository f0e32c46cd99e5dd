/*
 * Wraps another RecyclerView adapter for a load-more pager. Item count, ids, view types, holder
 * creation and lifecycle callbacks all go straight to the wrapped adapter. After binding, the item
 * view is stretched to fill the pager along its scroll axis. Data observers and the stable-ids
 * flag are set on both adapters, so the wrapped adapter's notifications reach the RecyclerView
 * without being relayed.
 */
package app.recycler2

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerViewPager

class LoadMoreWrapperAdapter<VH : RecyclerView.ViewHolder>(
    private val viewPager: LoadMoreRecyclerViewPager,
    private var adapter: RecyclerView.Adapter<VH>
) : RecyclerView.Adapter<VH>() {

    /**
     * Copies the wrapped adapter's flag here; the override below writes the same value back to the
     * wrapped adapter.
     */
    init {
        this.setHasStableIds(adapter.hasStableIds())
    }

    override fun getItemCount(): Int = adapter.itemCount

    override fun getItemId(position: Int): Long = adapter.getItemId(position)
    override fun getItemViewType(position: Int): Int = adapter.getItemViewType(position)

    fun getWrappedAdapter(): RecyclerView.Adapter<VH> {
        return this.adapter
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        adapter.onAttachedToRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        adapter.onBindViewHolder(holder, position)
        val itemView = holder.itemView
        var layoutParams = itemView.layoutParams
        // A view with no params yet gets new ones that fill both width and height.
        if (null == layoutParams) {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            layoutParams = itemView.layoutParams
            // This throws if the pager has no layout manager. A horizontal pager sets only the
            // width, and a vertical one sets only the height.
            if (viewPager.layoutManager!!.canScrollHorizontally()) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
        // Assigning the params makes the view lay itself out again at the new size.
        itemView.layoutParams = layoutParams
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return adapter.onCreateViewHolder(parent, viewType)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        adapter.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onFailedToRecycleView(holder: VH): Boolean {
        return adapter.onFailedToRecycleView(holder)
    }

    override fun onViewAttachedToWindow(holder: VH) {
        super.onViewAttachedToWindow(holder)
        adapter.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: VH) {
        super.onViewDetachedFromWindow(holder)
        adapter.onViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        adapter.onViewRecycled(holder)
    }

    /**
     * Registering on the wrapped adapter too lets its notify calls reach the RecyclerView's
     * observer directly.
     */
    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.registerAdapterDataObserver(observer)
        adapter.registerAdapterDataObserver(observer)
    }

    override fun setHasStableIds(hasStableIds: Boolean) {
        super.setHasStableIds(hasStableIds)
        adapter.setHasStableIds(hasStableIds)
    }

    /**
     * Unregisters from both adapters, so the wrapped one stops reporting to a removed observer.
     */
    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.unregisterAdapterDataObserver(observer)
        adapter.unregisterAdapterDataObserver(observer)
    }

}
