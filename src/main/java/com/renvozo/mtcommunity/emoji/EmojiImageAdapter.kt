/*
 * Displays image emoticons in a RecyclerView by loading each bean's image_url with Glide, 1dp
 * rounded corners and a placeholder color chosen by darkMode. Each item view is itself an
 * ImageView. A click reports the item's current adapter position to the optional listener.
 * Contents change only through setItems and clearItems, which send range notifications matching
 * the change.
 */
package com.renvozo.mtcommunity.emoji

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.renvozo.mtcommunity.R
import display.DensityUtils
import frame.GlideRequestsFactory

internal class EmojiImageAdapter(
    private val context: Context,
    private val clickListener: OnImageClickListener?,
    private val darkMode: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val roundedCorners = RoundedCorners(DensityUtils.dpToPx(1f))
    private val emoticons = ArrayList<ImageEmoticonBean>()

    /**
     * Returns the backing list itself, so it reflects later setItems and clearItems calls.
     */
    fun getItems(): List<ImageEmoticonBean> {
        return emoticons
    }

    /**
     * Sends removal of the whole old range, then insertion from 0 of the new items; an empty input
     * just leaves the list empty.
     */
    fun setItems(items: List<ImageEmoticonBean>) {
        if (emoticons.isNotEmpty()) {
            val size = emoticons.size
            emoticons.clear()
            notifyItemRangeRemoved(0, size)
        }
        emoticons.addAll(items)
        notifyItemRangeInserted(0, emoticons.size)
    }


    fun clearItems() {
        if (emoticons.isNotEmpty()) {
            val size = emoticons.size
            emoticons.clear()
            notifyItemRangeRemoved(0, size)
        }
    }


    override fun getItemCount(): Int {
        return emoticons.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.community_item_image_emoticon, parent, false)
        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ImageViewHolder) {
            holder.bindImage(emoticons[position].image_url)
        }
    }

    interface OnImageClickListener {
        fun onItemSelected(position: Int)
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView
        /**
         * Reads adapterPosition at click time so the position matches the current data, and
         * ignores NO_POSITION for holders no longer bound.
         */
        fun bindImage(image_url: String?) {
            imageView.setOnClickListener { v ->
                val i = adapterPosition
                if (clickListener != null && i != RecyclerView.NO_POSITION) {
                    clickListener.onItemSelected(i)
                }
            }
            GlideRequestsFactory.with(context)
                .load(image_url)
                .transform(roundedCorners)
                .placeholder(if (darkMode) R.color.color_343537 else R.color.color_f4f4f4)
                .dontAnimate()
                .into(imageView)
        }

        init {
            // The item layout's root must be an ImageView, or this cast throws.
            imageView = itemView as ImageView
        }
    }
}
