/*
 * Lets the user pick a cutout layer color, either from a preset grid loaded from a resource array
 * or from a hue slider paired with a brightness slider. Grid picks go through applyColor, which
 * moves both sliders, repaints the rounded preview swatch, posts a LayerConfig to the shared
 * MediatorLiveData and reports an analytics event. Slider changes go through onSliderColorChanged,
 * which posts the color and tries to match it to a preset. Posting and the event category read
 * cutoutLiveData and type, so setCutoutLiveData and setType should be called before the user
 * interacts. The first applyColor call only syncs the UI and does not post or report.
 */
package com.renvozo.meitupic.modularembellish.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.MediatorLiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.album2.colorpicker.CutoutBrightnessSliderView
import com.renvozo.album2.colorpicker.RainBowSliderView
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.community.album.widget.SecurePopupWindow
import com.renvozo.meitupic.modularembellish.IMGCutoutActivity
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.meitupic.modularembellish.beans.LayerConfig
import com.renvozo.meitupic.modularembellish.beans.RGB
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ColorUtils3
import com.renvozo.util.ContextUtils2
import com.renvozo.view.GridSpacingDecoration
import cutout.adapter.ColorPickerListAdapter
import utils.DeviceUtils2

/**
 * Popup window for choosing a cutout color from a preset grid or from the hue/brightness sliders.
 */
class ColorChoosePopWindow(private val context: Context) : SecurePopupWindow(context) {

    companion object {
        private const val TAG = "ColorChoosePopWindow"

        /**
         * Formats a color as an eight-digit ARGB hex string.
         */
        @JvmStatic
        fun formatColor(color: Int): String {
            // Each channel becomes lowercase hex padded to two digits, in alpha, red, green, blue
            // order; for example alpha 255 and red 10 give "ff" and "0a", so 0xFF0A0B0C formats as
            // "ff0a0b0c".
            val colorString = StringBuffer()
            var alpha = Integer.toHexString(Color.alpha(color))
            var red = Integer.toHexString(Color.red(color))
            var green = Integer.toHexString(Color.green(color))
            var blue = Integer.toHexString(Color.blue(color))

            if (alpha.length == 1) {
                alpha = "0$alpha"
            }

            if (red.length == 1) {
                red = "0$red"
            }

            if (green.length == 1) {
                green = "0$green"
            }

            if (blue.length == 1) {
                blue = "0$blue"
            }

            colorString.append(alpha)
            colorString.append(red)
            colorString.append(green)
            colorString.append(blue)
            return colorString.toString()
        }
    }

    /**
     * Screen width in pixels, read once and used only to compute xOffset.
     */
    private val screenWidth = ContextUtils2.getScreenWidth(context)

    private var xOffset = 0

    /**
     * Built on first use. Each array entry is reduced to its RGB channels, so alpha is dropped,
     * and an entry that cannot be read as a color falls back to 0, which becomes black. The
     * TypedArray is recycled once it has been read.
     */
    private val colorAdapter by lazy {
        ColorPickerListAdapter().apply {
            val colorList = arrayListOf<RGB>()
            val colorsTypedArray = BaseApplication.getApplication().resources.obtainTypedArray(R.array.cutout_canvas_color)
            for (i in 0 until colorsTypedArray.length()) {
                val colorValue = colorsTypedArray.getColor(i, 0)
                val red = Color.red(colorValue)
                val green = Color.green(colorValue)
                val blue = Color.blue(colorValue)
                colorList.add(RGB(red, green, blue))
            }
            colorsTypedArray.recycle()
            setColorList(colorList)
        }
    }

    private var type = ""
    /**
     * Stays true until the first applyColor call finishes, so that first call does not post or
     * report.
     */
    private var isFirstSet = true
    private var recyclerView: RecyclerView? = null
    private var colorShowView: ImageView? = null
    private var rainBowSliderView: RainBowSliderView? = null
    private var brightnessSliderView: CutoutBrightnessSliderView? = null
    /**
     * A single swatch drawable is reused for every preview; the code only posts when it is
     * non-null.
     */
    private var gradientDrawable: GradientDrawable? = null
    private var cutoutLiveData: MediatorLiveData<LayerConfig>? = null

    /**
     * initViews must run before bindSliderListeners and the RecyclerView setup, because those
     * steps use view fields that stay null until then, and the null-safe calls would then skip
     * silently.
     */
    init {
        setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        val contentView = LayoutInflater.from(context).inflate(R.layout.popwindow_cutout_color_choose, null)
        initViews(contentView)
        setContentView(contentView)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT

        bindSliderListeners()

        // Center the 343dp wide popup horizontally on screen
        xOffset = (screenWidth - ContextUtils2.dpToPx(context, 343f)).toInt() / 2

        recyclerView?.apply {
            adapter = colorAdapter
            // A vertical grid with 10 presets per row.
            layoutManager = GridLayoutManager(context, 10).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            addItemDecoration(GridSpacingDecoration(10, 0, false))
        }
    }

    private fun bindSliderListeners() {
        colorAdapter.setPickListener(object : ColorPickerListAdapter.ColorPickListener {
            // Only picks flagged with showTip call applyColor; other picks change only the
            // adapter's selection state.
            override fun onColorPicked(rgb: RGB?, position: Int, oldSelection: Int, showTip: Boolean) {
                rgb?.let {
                    val color = Color.rgb(rgb.r, rgb.g, rgb.b)
                    if (showTip) {
                        applyColor(color)
                    }
                }
            }
        })

        // Links the two sliders in both directions, so a hue change reaches the brightness slider
        // and the brightness slider can read the hue.
        brightnessSliderView?.attachSliderView(rainBowSliderView)
        brightnessSliderView?.setRainBowSliderView(rainBowSliderView)
        brightnessSliderView?.addOnColorChangedListener { color, needClear, propagate ->
            onSliderColorChanged(color, needClear, propagate)
        }
        rainBowSliderView?.setSaturationSeekBar(brightnessSliderView)
    }

    private fun onSliderColorChanged(color: Int, needClear: Boolean, propagate: Boolean) {
        brightnessSliderView?.apply {
            this.color
            PugLog.recordLevel1Format(TAG, "shouldPropagate:$propagate")

            gradientDrawable?.setColor(color)
            colorShowView?.setImageDrawable(gradientDrawable)
            if (gradientDrawable != null) {
                // A propagated change clears the grid selection before posting. If the color
                // matches a preset, that preset is reselected further down.
                if (propagate) {
                    colorAdapter.clearSelection()
                    cutoutLiveData?.postValue(LayerConfig(color, true, type, true))
                }
            }
            if (propagate) {
                val colorList = colorAdapter.colorList
                // Color.rgb always yields an opaque color, so a slider color is matched only when
                // it is opaque and equals a preset exactly. When presets repeat, the first match
                // wins.
                colorList?.forEachIndexed { index, rgb ->
                    if (rgb.run { Color.rgb(r, g, b) } == color) {
                        colorAdapter.applySelection(index, false)
                        recyclerView?.smoothScrollToPosition(index)
                        // In the background type, the activity's background fragment is also moved
                        // to the matched index so both views agree.
                        if (type == "CutoutBackGroundFragment") {
                            (this@ColorChoosePopWindow.context as? IMGCutoutActivity)?.backgroundFragment?.apply {
                                selectColorAt(index, true, false)
                            }
                        }
                        // forEachIndexed is inline, so this return leaves onSliderColorChanged
                        // itself and stops the search at the first match.
                        return
                    }
                }
            }
        }
    }

    private fun initViews(contentView: View) {
        // The eight radii are x/y pairs for four corners, all 50dp, which gives the swatch a pill
        // or circle shape.
        val dpToPx = ContextUtils2.dpToPx(context, 50f)
        gradientDrawable = GradientDrawable().apply {
            val cornerRadii = floatArrayOf(dpToPx, dpToPx, dpToPx, dpToPx, dpToPx, dpToPx, dpToPx, dpToPx)
            this.cornerRadii = cornerRadii
        }

        contentView.apply {
            recyclerView = findViewById<RecyclerView>(R.id.rv_color)
            colorShowView = findViewById(R.id.iv_color_show)
            rainBowSliderView = findViewById(R.id.slide_view)
            brightnessSliderView = findViewById(R.id.slider_view2)
        }
    }

    /**
     * An exact match only selects and scrolls the grid; a color that is not among the presets goes
     * straight to applyColor, which syncs the sliders and the swatch.
     */
    fun selectColor(color: Int) {
        val colorList = colorAdapter.colorList ?: return
        colorList.forEachIndexed { index, rgb ->
            if (rgb.run { Color.rgb(r, g, b) } == color) {
                colorAdapter.applySelection(index, true)
                recyclerView?.smoothScrollToPosition(index)
                return
            }
        }
        applyColor(color)
    }

    fun setCutoutLiveData(cutoutLiveData: MediatorLiveData<LayerConfig>) {
        this.cutoutLiveData = cutoutLiveData
    }

    @SuppressLint("HashMapInitialCapacity")
    fun applyColor(color: Int) {
        // The hue at index 0 is in degrees and is scaled to 0..1 for the rainbow slider, so 180
        // becomes 0.5. The brightness slider gets one minus the third component.
        val colorHsv = FloatArray(3)
        Color.colorToHSV(color, colorHsv)
        val hsvToHsl = ColorUtils3.hsvToHsl(colorHsv)
        val hue3 = hsvToHsl[2]
        val hue = hsvToHsl[0]
        PugLog.recordLevel1Format(TAG, "hsv0:${hsvToHsl[0]} hsv1:${hsvToHsl[1]} hsv2:${hsvToHsl[2]}")
        rainBowSliderView?.setCurValue(hue / 360)
        brightnessSliderView?.setCurValue(1 - hue3)
        brightnessSliderView?.updateColor(color, true, false)
        gradientDrawable?.setColor(color)
        colorShowView?.setImageDrawable(gradientDrawable)
        if (gradientDrawable != null) {
            // Unlike the slider path, this config is built without the fourth argument.
            val config = LayerConfig(color, true, type)
            if (!isFirstSet) {
                cutoutLiveData?.postValue(config)
            }
        }
        // The category entry is set only for the background and stroke types; any other type
        // reports just the formatted color.
        if (!isFirstSet) {
            HashMap<String, String>().apply {
                if (type == "CutoutBackGroundFragment") {
                    this["分类"] = "背景"
                } else if (type == "CutoutStrokeFragment") {
                    this["分类"] = "描边"
                }
                this["颜色"] = "${formatColor(color)}"
                EventReporter.onEvent("mh_cutout_colortry", this)
            }
        }
        // Set after the checks above, so only calls after the first post and report.
        isFirstSet = false
    }

    fun setType(type: String) {
        this.type = type
    }

    fun showAboveView(anchor: View, offestX: Int, offsetY: Int) {
        PugLog.recordLevel1Format(TAG, "x:${anchor.x} y:${anchor.y} height:$height")

        // The system status_bar_height dimension is looked up by name; if the identifier or the
        // resources are missing, the height stays 0.
        val statusBarHeightId = context.applicationContext.resources?.getIdentifier("status_bar_height", "dimen", "android") ?: 0
        var statusBarHeight = 0
        if (statusBarHeightId > 0) {
            statusBarHeight = context.applicationContext.resources?.getDimensionPixelSize(statusBarHeightId) ?: 0
        }

        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        PugLog.recordLevel1Format(TAG, "含statusBarx坐标:${anchor.left} y坐标:${anchor.top}")
        // The popup is placed 244dp plus 14dp above the anchor's screen top, then moved down by
        // the status bar height. For example, a top of 1800 px at density 3 gives 1800 - 732 + 72
        // - 42 = 1098.
        showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, (location[1] - DeviceUtils2.dpToPx(context, 244f) + statusBarHeight - DeviceUtils2.dpToPx(context, 14f)))
    }
}
