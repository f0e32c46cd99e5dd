/*
 * Posts a full adapter refresh onto a RecyclerView's message queue, so the notify runs after the
 * current call returns instead of during it; a null view means nothing is posted.
 */
package dorroria

import androidx.recyclerview.widget.RecyclerView

object RecyclerViewNotifier {
    private fun notifyAdapter(adapter: RecyclerView.Adapter<*>?) {
        adapter?.notifyDataSetChanged()
    }

    fun notifyAdapterLater(recyclerView: RecyclerView?, adapter: RecyclerView.Adapter<*>?) {
        recyclerView?.post(Runnable { notifyAdapter(adapter) })
    }
}
