/*
 * Binds one row of the album list. Glide loads the cover into the cover image, the album name is
 * shown, and the picture and video counts are formatted into one string resource.
 */
package com.renvozo.community.album.ui.entry.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.renvozo.community.album.R
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.widget.recyclerview.RecyclerBaseHolder

/**
 * One album of the user's album list: its cover, its name and how many photos and videos it holds.
 */
class MelveBexEntryListHolder(view: View) : RecyclerBaseHolder<AlbumBean>(view) {

    override fun onBindData() {
        // The placeholder drawable shows while the cover is loading.
        Glide.with(itemView).load(bean.coverUrl)
            .placeholder(R.drawable.private_album_avatar_place_holder_bg)
            .into(itemView.findViewById<ImageView>(R.id.melveBexEntryItemCoverIv))
        itemView.findViewById<TextView>(R.id.melveBexEntryItemNameTv).text = bean.albumName
        // A null counter gives 0 for both counts, so the count text is still filled in rather than
        // left empty.
        val counter = bean.albumCounter
        itemView.findViewById<TextView>(R.id.melveBexEntryItemCountTv).text = itemView.context.getString(
            R.string.private_album_entry_item_count, counter?.albumPictureCount ?: 0, counter?.albumVideoCount ?: 0
        )
    }
}
