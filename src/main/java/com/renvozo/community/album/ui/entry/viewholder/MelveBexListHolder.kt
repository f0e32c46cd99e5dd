/*
 * Binds one row of the album picker. Glide loads the cover into the cover image, and the album
 * name is shown; unlike the album list row, no counts are shown.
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
 * One album of the album picker: its cover and its name.
 */
class MelveBexListHolder(view: View) : RecyclerBaseHolder<AlbumBean>(view) {

    override fun onBindData() {
        // Glide ties the load to the row's view, and the placeholder drawable shows until the
        // cover arrives.
        Glide.with(itemView).load(bean.coverUrl)
            .placeholder(R.drawable.private_album_avatar_place_holder_bg)
            .into(itemView.findViewById<ImageView>(R.id.melveBexSelectItemCoverIv))
        itemView.findViewById<TextView>(R.id.melveBexSelectItemNameTv).text = bean.albumName
    }
}
