/*
 * Draws a small transition icon over the gap between adjacent video clips in a horizontal strip,
 * and reserves that gap as item spacing. For each gap, onDrawOver draws either a transition
 * thumbnail loaded through Glide into an in-memory cache, or a default or disabled cover chosen
 * through TimelineMath. A finished load stores the bitmap and invalidates recyclerView, so the
 * next draw finds it in the cache. findGapPosition maps a touch point to these gaps, and
 * getFirstItemRightEdge gives an anchor half a spacing past the first clip.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoClip
import videoedit.core.TimelineMath

class VideoClipThumbnailDecoration(private val context: Context, val recyclerView: RecyclerView) :
    RecyclerView.ItemDecoration() {
    var clips: List<VideoClip>? = null

    private val clipSpacing = ContextUtils2.dpToPx(context, 8f).toInt()
    private val thumbnailSize = ContextUtils2.dpToPx(context, 24f)
    private val defaultCover =
        BitmapFactory.decodeResource(context.resources, R.drawable.meitu_video_cover_duration_default)
    private val disabledCover =
        BitmapFactory.decodeResource(context.resources, R.drawable.meitu_video_cover_duration_disable)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
    }
    private val thumbnailCache = HashMap<String, Bitmap>()

    /**
     * Returns the cached bitmap. On a miss it starts an asynchronous load and returns null, so the
     * caller draws a cover for that frame instead.
     */
    private fun loadThumbnail(path: String): Bitmap? {
        var bitmap = thumbnailCache[path]
        if (bitmap == null) {
            val size = thumbnailSize.toInt()
            Glide.with(context)
                .asBitmap()
                .load(path)
                .into(object : SimpleTarget<Bitmap>(size, size) {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        thumbnailCache[path] = resource
                        recyclerView.invalidate()
                    }
                })
        }
        return bitmap
    }


    /**
     * A gap is shown as disabled whenever TimelineMath reports that no crossfade is needed at that
     * position.
     */
    fun isPositionDisabled(position: Int) = !TimelineMath.needsCrossfade(position, clips)

    fun findGapPosition(parent: RecyclerView, x: Float, y: Float): Int {
        parent.adapter?.run {
            val itemCount = this.itemCount
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                // A touch outside the vertical span of any child ends the search with -1.
                if (y < child.top || y > child.bottom) return -1
                val position = parent.getChildAdapterPosition(child)
                // The hit zone reaches twice the spacing into the gap and one spacing into the
                // clip. For example, with clipSpacing 16px and a left edge at 200, any x between
                // 168 and 216 selects position - 1.
                if (position > 0 && x > child.left - clipSpacing * 2 && x < child.left + clipSpacing) {
                    return position - 1
                } else if (position < itemCount - 1 && x > child.right - clipSpacing && x < child.right + clipSpacing * 2) {
                    return position
                }
            }
        }
        return -1
    }

    /**
     * 第一个素材右边的锚定位置
     */
    fun getFirstItemRightEdge(parent: RecyclerView): Int? {
        return parent.findViewHolderForAdapterPosition(0)?.itemView?.right?.plus(clipSpacing / 2)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Every item except the last gets clipSpacing on its right, which forms the gaps the icons
        // sit in.
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.set(0, 0, 0, 0)
        } else {
            outRect.set(0, 0, clipSpacing, 0)
        }
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)
        parent.adapter?.run {
            val itemCount = this.itemCount
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)
                // Reaching the last item stops drawing for all remaining children, because no gap
                // follows it.
                if (position == itemCount - 1) return
                if (position == RecyclerView.NO_POSITION) continue
                // The icon starts clipSpacing inside the clip's right edge and is thumbnailSize
                // wide, so it overlaps the clip, the gap and beyond. Its top sits thumbnailSize
                // below the canvas top.
                val startX = (child.right - clipSpacing).toFloat()
                val startY = thumbnailSize

                val thumbnail = clips?.getOrNull(position)?.endTransition?.thumbnailPath ?: ""
                if (!TextUtils.isEmpty(thumbnail)) {
                    val bitmap = loadThumbnail(thumbnail)
                    if (bitmap != null) {
                        // A white circle drawn under the thumbnail forms a round backdrop.
                        canvas.drawCircle(startX + thumbnailSize / 2, startY + thumbnailSize / 2, thumbnailSize / 2, paint)
                        canvas.drawBitmap(bitmap, startX, startY, paint)
                        continue
                    }
                }

                if (isPositionDisabled(position)) {
                    canvas.drawBitmap(disabledCover, startX, startY, paint)
                } else {
                    canvas.drawBitmap(defaultCover, startX, startY, paint)
                }
            }
        }
    }
}
