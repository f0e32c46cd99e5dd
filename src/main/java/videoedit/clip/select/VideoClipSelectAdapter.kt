/*
 * Lists video clips as rounded thumbnails, each labeled with its duration or filter name, and
 * tracks a single selected position. A selection comes from an item click, which reads the
 * position stored in the view tag, or from selectItem. Both go through updateSelection. That
 * method sets the border on visible holders directly, notifies the changed rows, stores
 * selectedPosition, and then calls either onSelectionChanged or onSelectionRepeated on the
 * listener. bind applies the selection again from selectedPosition, so recycled rows match the
 * stored state. The RecyclerView reference is held only while the adapter is attached, and it is
 * used to find on-screen holders.
 */
package videoedit.clip.select

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renvozo.pug.core.PugLog
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.widget.ColorfulBorderLayout
import app.datepicker.DateTimeUtils
import frame.FrameDataModel
import frame.GlideRequestsFactory
import display.DensityUtils

/**
 * Mode 1 shows filter names in a smaller 8dp text, and every other mode shows durations.
 */
class VideoClipSelectAdapter(val displayMode: Int = 0) :
    RecyclerView.Adapter<VideoClipSelectAdapter.ClipViewHolder>() {
    private var recyclerView: RecyclerView? = null
    /**
     * Null until updateClips is first called, and while it is null the count is 0.
     */
    var clips: List<VideoClip>? = null
        private set
    override fun getItemCount(): Int {
        return clips?.size ?: 0
    }

    private var listener: OnClipSelectedListener? = null
    private val placeholderDrawable: ColorDrawable = ColorDrawable(Color.WHITE)
    /**
     * NO_POSITION is -1, which means nothing is selected at start.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    /**
     * selectedPosition is not reset, so the same index stays highlighted in the new list.
     */
    fun updateClips(colorList: List<VideoClip>) {
        this.clips = colorList
        notifyDataSetChanged()
    }

    fun setOnClipSelectedListener(selectedListener: OnClipSelectedListener) {
        this.listener = selectedListener
    }

    fun selectItem(position: Int) {
        // A programmatic selection passes doCallback false, while a tap passes true, so the
        // listener can tell the two apart.
        updateSelection(position, false)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        val itemAnimator: RecyclerView.ItemAnimator? = recyclerView.getItemAnimator()
        // A zero change duration makes the notifyItemChanged calls from selection redraw without a
        // fade.
        itemAnimator?.setChangeDuration(0L)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClipViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_video_clip_selected, parent, false)
        return ClipViewHolder(view)
    }

    override fun onBindViewHolder(colorVH: ClipViewHolder, position: Int) {
        // Binding happens only when the count is above 0, which means clips is set.
        colorVH.bind(clips!![position], position)
    }

    private fun updateSelection(newPosition: Int, doCallback: Boolean) {
        // Positions at or past the count are logged and dropped, for example position 5 with 5
        // clips.
        if (newPosition >= itemCount) {
            PugLog.recordLevel3Format(TAG, "position >= itemCount !!!")
            return
        }
        val oldPosition = selectedPosition
        if (oldPosition != newPosition) {
            var selectedHolder: RecyclerView.ViewHolder?
            if (oldPosition > -1) {
                // The holder is null when the row is off screen or the adapter is detached. In
                // that case only the notify below updates the row when it is rebound.
                selectedHolder =
                    if (recyclerView == null) null else recyclerView!!.findViewHolderForLayoutPosition(
                        oldPosition
                    )
                if (selectedHolder is ClipViewHolder) {
                    selectedHolder.setSelectedState(false)
                }
                // selectedPosition still equals oldPosition at this point.
                notifyItemChanged(selectedPosition)
            }
            selectedHolder =
                if (recyclerView == null) null else recyclerView!!.findViewHolderForLayoutPosition(
                    newPosition
                )
            if (selectedHolder is ClipViewHolder) {
                selectedHolder.setSelectedState(true)
            }
            notifyItemChanged(newPosition)
            // For example, moving from 0 to 2 reports prevPosition 0 and curPosition 2.
            val prevSelected: Int = selectedPosition
            selectedPosition = newPosition
            // The stored position updates even when no listener is set.
            if (clips != null && listener != null) {
                listener?.onSelectionChanged(
                    clips!![newPosition],
                    prevSelected,
                    selectedPosition,
                    doCallback
                )
            }
        } else if (clips != null && listener != null) {
            // Selecting the current position again changes nothing and only reports the repeat.
            listener!!.onSelectionRepeated(selectedPosition)
        }
    }

    interface OnClipSelectedListener {
        /**
         * Carries the clip at the new position, along with the old and new indices and the
         * caller's doCallback flag.
         */
        fun onSelectionChanged(
            clip: VideoClip,
            prevPosition: Int,
            curPosition: Int,
            doCallback: Boolean
        )

        fun onSelectionRepeated(position: Int)
    }

    inner class ClipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val borderLayout: ColorfulBorderLayout = itemView.findViewById(R.id.root)
        private val coverImage: ImageView = itemView.findViewById(R.id.iv_video_cover)
        private val durationText: TextView = itemView.findViewById(R.id.tv_duration)

        fun setSelectedState(selected: Boolean) {
            this.borderLayout.selectedState = selected
        }

        fun bind(videoClip: VideoClip, position: Int) {
            // The click handler reads this tag, so it holds the position from the most recent
            // bind.
            itemView.tag = position
            var coverUrl = ""
            // Video files decode the frame at startAtMs through FrameDataModel and are sized to
            // 40dp. Other files load as RGB_565 bitmaps with a listener that adjusts the
            // background.
            if (videoClip.isVideoFile) {
                coverUrl = videoClip.originalFilePath
                GlideRequestsFactory.with(coverImage)
                    ?.load(FrameDataModel(coverUrl, videoClip.startAtMs))
                    ?.override(DensityUtils.dp2px(40f))
                    ?.placeholder(R.drawable.shape_video_edit_filter_place_bg)
                    ?.transform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCorners(
                                DensityUtils.dp2px(4.0f)
                            )
                        )
                    )
                    ?.into(coverImage)
            } else {
                coverUrl = videoClip.originalFilePath
                GlideRequestsFactory.with(coverImage.context)
                    ?.asBitmap()
                    ?.load(coverUrl)
                    ?.format(DecodeFormat.PREFER_RGB_565)
                    ?.transform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCorners(
                                DensityUtils.dp2px(4.0f)
                            )
                        )
                    )
                    ?.listener(ClipImageLoadListener(videoClip))
                    ?.into(coverImage)
            }

            // Mode 1 shows the clip's filter name instead of its duration.
            if (displayMode == 1) {
                // A clip with no filter shows an empty label.
                val filter = videoClip.filter?.name ?: ""
                durationText.setText(filter)
            } else {
                durationText.setText(
                    DateTimeUtils.formatDurationRounded(videoClip.durationMs, false, true)
                )
            }
            // Applying this on every bind clears any border left on a recycled holder from another
            // position.
            setSelectedState(selectedPosition == position)
        }

        init {
            if (displayMode == 1) {
                durationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8f)
            }
            itemView.setOnClickListener { view ->
                val position = view.getTag()
                // A tag that is not an Int, as on a view that was never bound, is ignored.
                if (position is Int) {
                    updateSelection(position as Int, true)
                }
            }
        }

        private inner class ClipImageLoadListener(private val clip: VideoClip) :
            RequestListener<Bitmap?> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap?>?,
                isFirstResource: Boolean
            ): Boolean {
                // Returning false lets Glide handle the failure in its usual way.
                return false
            }

            override fun onResourceReady(
                resource: Bitmap?,
                model: Any?,
                target: Target<Bitmap?>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // Because this returns false, Glide still sets the bitmap on coverImage afterward.
                // What remains is the background, white behind GIF clips and none for other clips.
                if (clip.isGif) {
                    coverImage.setImageDrawable(placeholderDrawable)
                    coverImage.setBackground(placeholderDrawable)
                } else {
                    coverImage.setImageDrawable(null)
                    coverImage.setBackground(null)
                }
                return false
            }
        }
    }

    companion object {
        /**
         * Log tag passed to PugLog when an out-of-range position is dropped.
         */
        private const val TAG = "SelectVideoClipAdapter"
    }
}
