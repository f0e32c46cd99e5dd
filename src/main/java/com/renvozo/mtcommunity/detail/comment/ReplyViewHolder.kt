/*
 * Holds one reply row and caches its reply_content text view, which the adapter fills with spanned
 * reply text and tints.
 */
package com.renvozo.mtcommunity.detail.comment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.widget.linkBuilder.ClickInterceptTextView

class ReplyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val contentView: ClickInterceptTextView = itemView.findViewById(R.id.reply_content)
}
