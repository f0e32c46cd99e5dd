/*
 * Binds a grid media cell like the detail screen does, then dims it to 0.3 opacity unless its
 * media is type 1, including when the media is null, so the visual state marks which items stand
 * apart.
 */
package com.renvozo.community.album.ui.manage.background.viewholder

import android.view.View
import com.renvozo.community.album.R
import com.renvozo.community.album.ui.detail.viewholder.DetailFeedThreeMediaViewHolder
import com.renvozo.mtcommunity.widget.SquareImageView

class ChangeBgFeedThreeViewHolder(view: View) : DetailFeedThreeMediaViewHolder(view) {

    override fun onBindData() {
        super.onBindData()
        itemView.findViewById<SquareImageView>(R.id.melveBexDetailThreeMainIv).alpha = if (bean.media?.type == 1) {
            1.0f
        } else {
            0.3f
        }
    }
}
