/*
 * Shows a list of RGB colours as 32dp swatches and keeps one selected index, where -1 means none.
 * A tap reads the position stored in the clicked view's tag and calls applySelection. selectItem
 * and clearSelection reach the same method with the user flag false. applySelection repaints the
 * old and new swatches directly when their holders are on screen, and otherwise asks the adapter
 * to rebind them. It then stores the new index and reports the change to the listener. The
 * RecyclerView reference held between attach and detach is what makes the on-screen lookups
 * possible.
 */
package cutout.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.meitupic.modularembellish.beans.RGB
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ContextUtils2
import com.renvozo.util.ViewAnimUtils

/** 颜色管理器的弹窗适配器 */
class ColorPickerListAdapter : RecyclerView.Adapter<ColorPickerListAdapter.ColorViewHolder>() {
    /** 颜色列表 */
    var colorList: List<RGB>? = null
        private set

    /** 选中位置 */
    var selectedPosition: Int = -1
        private set

    /** RecyclerView */
    private var recyclerView: RecyclerView? = null

    /** 选中回调 */
    private var pickListener: ColorPickListener? = null

    /** 返回列表数量 */
    override fun getItemCount(): Int {
        // Zero until setColorList has been called, so no rows are bound before a list exists.
        return colorList?.size?:0
    }

    /** 设置布局和内容 */
    override fun onBindViewHolder(colorVH: ColorViewHolder, position: Int) {
        // The non-null assertion holds because RecyclerView only binds positions below
        // getItemCount, which is zero while the list is null.
        colorVH.bind(colorList!![position], position)
    }

    /** 创建布局 */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cutout_pop_color_picker, parent, false)
        return ColorViewHolder(view)
    }

    /**
     * 选择指定位置的颜色
     *
     * @param position 指定位置的颜色
     */
    fun selectItem(position: Int) {
        applySelection(position, false)
    }

    /**
     * 执行选择
     *
     * @param position 指定位置的颜色
     * @param isUserSelected 是否用户选择
     */
    fun applySelection(position: Int, isUserSelected: Boolean) {
        // Rejects indexes past the end. -1 passes this check and clears the selection.
        if (position >= itemCount) {
            PugLog.recordLevel3Format(TAG, "position >= itemCount !!!")
            return
        }

        // Reselecting the current index does nothing, and the listener is not called.
        if (selectedPosition == position) {
            return
        }
        if (selectedPosition > -1) {
            // A holder is only found while the adapter is attached and the row is laid out.
            val selectedHolder = recyclerView?.findViewHolderForLayoutPosition(selectedPosition)
            if (selectedHolder is ColorViewHolder) {
                selectedHolder.itemView.isSelected = false
                selectedHolder.setSelectedState(false, true)
            } else {
                // An off-screen row is rebound later. By then selectedPosition holds the new
                // value, so bind draws it unselected.
                notifyItemChanged(selectedPosition)
            }
        }

        val newHolder = recyclerView?.findViewHolderForLayoutPosition(position)
        if (newHolder is ColorViewHolder) {
            val colorHolder = newHolder as ColorViewHolder?
            newHolder.itemView.isSelected = true
            colorHolder?.setSelectedState(true, true)

        } else if (position > -1) {
            // For -1 there is no row to refresh.
            notifyItemChanged(position)
        }

        val oldSelectedPosition = selectedPosition
        selectedPosition = position
        if (colorList != null) {
            // Example: with index 2 selected, a tap on 5 deselects row 2, selects row 5 and
            // reports (colorList[5], 2, 5, true). A clear from 5 reports (null, 5, -1, false).
            pickListener?.onColorPicked(if (position != -1) colorList!![position] else null, oldSelectedPosition, selectedPosition, isUserSelected)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // A zero change duration makes notifyItemChanged rebinds swap instantly instead of
        // cross-fading.
        recyclerView.itemAnimator?.changeDuration = 0
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    /**
     * 不选中
     */
    fun clearSelection() {
        // Has no effect, and calls no listener, when nothing is selected.
        selectItem(-1)
    }

    /**
     * 设置颜色列表
     */
    fun setColorList(colorList: List<RGB>) {
        this.colorList = colorList
        // Redraws every row, but the stored selection index is kept.
        super.notifyDataSetChanged()
    }

    /**
     * 设置颜色监听
     */
    fun setPickListener(pickListener: ColorPickListener) {
        this.pickListener = pickListener
    }

    /**
     * 颜色数据View
     */
    inner class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /** 选中图标 */
        private val selectIcon: ImageView? = itemView.findViewById(R.id.iv_select)

        /** 颜色图 */
        private val colorView: ImageView? = itemView.findViewById(R.id.iv_color)

        init {
            val context = itemView.context
            val size = ContextUtils2.dpToPx(context, 32f).toInt()
            ViewAnimUtils.setSize(itemView, size, ContextUtils2.dpToPx(context, 32f).toInt())
            // The click handler looks up the position from the view's tag at click time, not at
            // bind time.
            itemView.setOnClickListener { v -> onItemClick(this@ColorPickerListAdapter, v) }
        }

        /**
         * 绑定颜色
         *
         * @param rgb 颜色rgb的bean
         * @param position 位置
         */
        fun bind(rgb: RGB, position: Int) {
            // onItemClick reads this tag to learn which position was tapped. Recycled views get
            // their tag rewritten on each bind.
            itemView.tag = position

            // A new drawable per bind, filled with the swatch colour, becomes the colour view's
            // background.
            val cir = GradientDrawable()
            cir.setColor(Color.rgb(rgb.r, rgb.g, rgb.b))

            colorView?.background = cir
            // The selection is drawn from the adapter's current index, so recycled holders never
            // keep a stale check mark.
            setSelectedState(this@ColorPickerListAdapter.selectedPosition == position, false)
        }

        /**
         * 设置选中状态
         *
         * @param selected 是否选中
         * @param withAnim 是否执行动画
         */
        fun setSelectedState(selected: Boolean, withAnim: Boolean) {
            // Only itemView.isSelected and the check icon's visibility change; GONE removes the
            // icon from layout entirely.
            itemView.isSelected = selected
            if (selected) {
                selectIcon?.visibility = View.VISIBLE
            } else {
                selectIcon?.visibility = View.GONE
            }
        }
    }

    /**
     * 颜色块被点击
     */
    private fun onItemClick(adapter: ColorPickerListAdapter, view: View) {
        // Views without an Int tag, which means not yet bound, are ignored.
        if (view.tag is Int) {
            val position = view.tag as Int
            adapter.applySelection(position, true)
        }
    }

    /**
     * 颜色选中监听接口
     */
    interface ColorPickListener {
        /**
         * oldPosition and newPosition use -1 for no selection. rgb is null exactly when
         * newPosition is -1.
         */
        fun onColorPicked(rgb: RGB?, oldPosition: Int, newPosition: Int, isUserSelected: Boolean)
    }

    companion object {
        private const val TAG = "ColorPickerListAdapter"
    }
}
