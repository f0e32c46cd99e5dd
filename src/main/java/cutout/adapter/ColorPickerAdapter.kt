/*
 * Shows a row of colour swatches built from a list of RGB values and tracks which index is
 * selected, with -1 meaning none. A tap reads the position stored in the item view's tag and calls
 * updateSelection. That call forwards the index to the attached ScaleRecyclerView, rebinds every
 * item, and restyles the old and new holders that are on screen. It then reports the change to the
 * PickListener. The recyclerView reference exists only between attach and detach; while it is
 * null, only the stored index and the listener are updated.
 */
package cutout.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.meitupic.modularembellish.beans.RGB
import com.renvozo.meitupic.modularembellish.widget.ScaleRecyclerView
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ContextUtils2
import com.renvozo.util.ViewAnimUtils

class ColorPickerAdapter : RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder>() {
    var colors: List<RGB>? = null
        private set

    /**
     * A value of -1 means no swatch is selected; clearSelection passes -1, and no bound position
     * can ever equal it.
     */
    var selectedPosition = -1
        private set

    private var pickListener: PickListener? = null

    /**
     * Set in onAttachedToRecyclerView and cleared on detach; updateSelection needs it to find
     * visible holders and to reach the ScaleRecyclerView.
     */
    private var recyclerView: RecyclerView? = null

    override fun getItemCount(): Int {
        return colors?.size ?: 0
    }

    override fun onBindViewHolder(colorVH: ColorViewHolder, position: Int) {
        colorVH.bind(colors!![position], position)
        // handleClick reads this tag back. It is rewritten on every bind, so a recycled view
        // always reports its current index.
        colorVH.itemView.tag = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_cutout_color_picker, parent, false)
        return ColorViewHolder(view)
    }

    /**
     * Programmatic selection: both fromUser and animate reach the listener as false.
     */
    fun selectPosition(position: Int) {
        updateSelection(position, false, false)
    }

    fun updateSelection(position: Int, fromUser: Boolean, animate: Boolean) {
        // Rejects indices past the end, for example 5 when there are 5 colours; -1 always passes
        // this check and clears the selection.
        if (position >= itemCount) {
            PugLog.recordLevel3Format("ColorPickerListAdapter", "position >= itemCount !!!")
            return
        }
        // This runs even when the position is unchanged. notifyDataSetChanged only schedules
        // rebinding, so bind later reads the selectedPosition assigned below.
        recyclerView?.let { recyclerView ->
            (recyclerView as ScaleRecyclerView).let {
                it.setSelectPosition(position)
                it.requestLayout()
                it.invalidate()
                notifyDataSetChanged()
            }
        }
        // A repeat tap on the selected swatch stops here, and the listener is not called again.
        if(selectedPosition != position) {
            var oldPosition = selectedPosition
            if (oldPosition > -1) {
                // A holder is found only if the old item is laid out; otherwise a change
                // notification restyles it when it is next bound.
                val viewHolder = recyclerView?.findViewHolderForLayoutPosition(oldPosition)
                if (viewHolder is ColorViewHolder) {
                    (viewHolder.itemView).isSelected = false
                    viewHolder.updateState(false, true)
                } else {
                    notifyItemChanged(selectedPosition)
                }
            }
            val viewHolder = recyclerView?.findViewHolderForLayoutPosition(position)
            if (viewHolder is ColorViewHolder) {
                (viewHolder.itemView).isSelected = true
                viewHolder.updateState(true, true)
            } else {
                notifyItemChanged(selectedPosition)
            }
            oldPosition = selectedPosition
            // Example: with 3 selected and a tap on 5, the listener receives colors[5], 3, 5,
            // true, true. For -1 it receives a null colour.
            selectedPosition = position
            colors?.let { colors ->
                pickListener?.onColorPicked(
                        if (position != -1) colors[position] else null,
                        oldPosition, selectedPosition, fromUser, animate)
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // A change duration of zero makes item-change notifications redraw at once instead of
        // cross-fading.
        recyclerView.itemAnimator?.changeDuration = 0
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    fun clearSelection() {
        selectPosition(-1)
    }

    fun setColors(colorList: List<RGB>) {
        colors = colorList
        notifyDataSetChanged()
    }

    fun setPickListener(pickListener: PickListener) {
        this.pickListener = pickListener
    }

    interface PickListener {
        fun onColorPicked(color: RGB?,
                          oldPosition: Int, newPosition: Int,
                          fromUser: Boolean, animate: Boolean)
    }

    inner class ColorViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var strokeView: View? = null

        init {
            strokeView = itemView.findViewById(R.id.v_stroke)
            // Forces each swatch to 32dp square, whatever size the layout gives it.
            ViewAnimUtils.setSize(itemView,
                    ContextUtils2.dpToPx(itemView.context, 32f).toInt(),
                    ContextUtils2.dpToPx(itemView.context, 32f).toInt())
            itemView.setOnClickListener { v -> handleClick(this@ColorPickerAdapter, v) }
        }

        private fun handleClick(adapter: ColorPickerAdapter, v: View) {
            // Views that have not been bound have no Int tag, so a click on them is ignored.
            if (v.tag is Int) {
                adapter.updateSelection(v.tag as Int, true, true)
            }
        }

        fun bind(color: RGB, position: Int) {
            val shape = GradientDrawable()
            shape.setColor(Color.rgb(color.r, color.g, color.b))
            itemView.background = shape
            // Rebuilds the state from selectedPosition on every bind, so a recycled view does not
            // keep the scale or stroke of its earlier item.
            updateState(selectedPosition == position, false)
        }

        fun updateState(select: Boolean, animating: Boolean) {
            if (select) {
                // A selected swatch is drawn 15% larger: a 32dp view appears at about 36.8dp.
                val viewScale = 1.15f
                itemView.scaleX = viewScale
                itemView.scaleY = viewScale
                // The Int overload of setFocusable exists only from API 26 (O), so older devices
                // keep their default focus state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    itemView.setFocusable(View.FOCUSABLE)
                }
                strokeView?.visibility = View.VISIBLE
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    itemView.setFocusable(View.NOT_FOCUSABLE)
                }
                strokeView?.visibility = View.INVISIBLE
                itemView.scaleX = 1f
                itemView.scaleY = 1f
            }
        }
    }
}
