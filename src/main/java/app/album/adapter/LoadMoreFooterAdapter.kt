/*
 * Extends the shared load-more footer so that, when AlbumConfig.isLoadMorePromptShown is set, the
 * load-end row shows a formatted limits message, more vertical padding and no divider lines. When
 * the flag is off, the base binding is left as is.
 */
package app.album.adapter

import album3.MelveBexLoadMoreView
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.renvozo.community.album.R
import com.renvozo.community.album.util.AlbumConfig
import com.renvozo.community.album.util.DeviceUtils

class LoadMoreFooterAdapter : MelveBexLoadMoreView() {
    override fun convert(holder: BaseViewHolder) {
        // Calling super first lets the overrides below apply after whatever the base binding sets.
        super.convert(holder)
        bindLoadAllFooter(holder)
    }

    private fun bindLoadAllFooter(holder: BaseViewHolder) {
        if (AlbumConfig.isLoadMorePromptShown) {
            val template = holder.itemView.resources.getString(R.string.private_album_entry_load_more_count)
            // The template is filled in order, with the create limit first and then the member
            // limit.
            val text = String.format(template, AlbumConfig.albumCreateLimit, AlbumConfig.albumMemberLimit)
            val padding = DeviceUtils.dpToPx(18f)
            holder.getView<TextView>(R.id.melveBexLoadAllTv).setPadding(0, padding, 0, padding)
            holder.getView<View>(R.id.melveBexLoadMoreLoadEndView).setPadding(0, 0, 0, DeviceUtils.dpToPx(10f))
            holder.setText(R.id.melveBexLoadAllTv, text)
            holder.getView<View>(R.id.melveBexLoadMoreDivider1).visibility = View.GONE
            holder.getView<View>(R.id.melveBexLoadMoreDivider2).visibility = View.GONE
        }
    }
}
