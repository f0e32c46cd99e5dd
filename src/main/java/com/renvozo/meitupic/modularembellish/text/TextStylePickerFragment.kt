/*
 * Fragment panel that shows and edits a text sticker's style through a color preview, an alpha
 * slider, a bold switch and a shadow switch. The selection callbacks onStickerPieceSelected and
 * onTextEntitySelected copy the chosen text's values into private fields and then call
 * refreshControls. refreshControls pushes those fields onto whichever views exist. User edits on
 * the slider and switches flow out through styleListener, which onAttach resolves. Views are
 * looked up in onCreateView, so a selection that arrives earlier is held in the fields and applied
 * by the refreshControls call at the end of onCreateView.
 */
package com.renvozo.meitupic.modularembellish.text

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.renvozo.meitupic.meltenor.core.entities.StickerEntity
import com.renvozo.meitupic.meltenor.core.entities.TextEntity
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.mtxx.views.ColorfulSeekBar

import java.util.LinkedHashMap

/**
 * 文字风格的Fragment ， 包括 加粗/阴影/透明处理
 */
class TextStylePickerFragment : TextPanelBase(), ColorfulSeekBar.OnSeekBarListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Cached style of the selected text; these fields outlive the views and are what
     * refreshControls copies onto them.
     */
    private var textColor: Int = Color.WHITE
    private var shadowEnabled: Boolean = false
    /**
     * Whether the selected text can carry a shadow at all; when false, refreshControls disables
     * and unchecks the shadow switch whatever shadowEnabled says.
     */
    private var shadowSupported: Boolean = false
    private var bold: Boolean = false
    /**
     * Starts at 100, the same value onCreateView first puts on the slider.
     */
    private var textAlpha = 100

    private var currentColorView: View? = null
    private var boldSwitch: SwitchCompat? = null
    private var shadowSwitch: SwitchCompat? = null

    private var styleListener: TextPanelBase.TextPanelListener? = null

    private var boldChangeCount = 0
    private var shadowChangeCount = 0

    private var alphaTextView: TextView? = null
    private var alphaSeekBar: ColorfulSeekBar? = null
    private var styleControlBar: View? = null
    /**
     * Read only in onCreateView, so a tab change sets the control bar's visibility the next time
     * the view is created, not on the view already shown.
     */
    private var controlBarVisible = true

    /**
     * 根据标签页索引决定控制栏是否显示
     */
    override fun onIndexChanged(index: Int) {
        // Only tab 0 shows the style control bar; every other index hides it.
        if (index == 0) {
            controlBarVisible = true
        } else {
            controlBarVisible = false
        }
    }

    override fun onStickerPieceSelected(textEntity: TextEntity, piece: StickerEntity.InnerPiece?) {
        // A null piece is ignored and the previous style stays on screen.
        if (piece != null) {
            textColor = piece.textColor
            bold = piece.isBold
            textAlpha = piece.textAlpha
            shadowEnabled = piece.showShadow
            // Shadow counts as supported only when an offset is present and the raw color is
            // nonzero; for example, rawShadowColor 0 leaves the shadow switch disabled and off.
            shadowSupported = piece.shadowOffset != null && piece.rawShadowColor != 0
            refreshControls()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Lookup order is the host context first, then the parent fragment; if neither implements
        // the listener, styleListener stays null and every forwarded change is dropped.
        if (context is TextPanelBase.TextPanelListener) {
            styleListener = context
        } else {
            val parent = parentFragment
            if (parent != null && parent is TextPanelBase.TextPanelListener) {
                styleListener = parent
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.meitu_text_video_style_menu, container, false)
        // Returning true consumes every touch on the panel's main layout, so taps on its empty
        // area do not reach views beneath it.
        rootView.findViewById<View>(R.id.main_layout).setOnTouchListener { v, event -> consumeTouch(v, event) }

        currentColorView = rootView.findViewById(R.id.view_current_color)

        alphaTextView = rootView.findViewById(R.id.textview_text_alpha)
        alphaSeekBar = rootView.findViewById(R.id.seekbar_text_alpha)
        alphaSeekBar?.setOnSeekBarListener(this)
        alphaSeekBar?.setProgress(100)

        boldSwitch = rootView.findViewById(R.id.btn_bold_text)
        shadowSwitch = rootView.findViewById(R.id.btn_shadow_text)

        styleControlBar = rootView.findViewById(R.id.text_style_control_bar)
        // INVISIBLE, unlike GONE, keeps the bar's space in the layout.
        if (controlBarVisible) {
            styleControlBar!!.visibility = View.VISIBLE
        } else {
            styleControlBar!!.visibility = View.INVISIBLE
        }

        boldSwitch!!.setOnCheckedChangeListener(this)
        shadowSwitch!!.setOnCheckedChangeListener(this)

        // Applies any selection received before the views existed.
        refreshControls()
        return rootView
    }

    override fun onPause() {
        super.onPause()
        onPauseCleanup()
    }

    override fun onSeekStart(seekBar: ColorfulSeekBar) {

    }

    override fun onSeekStop(seekBar: ColorfulSeekBar) {
    }

    override fun onProgressChanged(seekBar: ColorfulSeekBar, progress: Int, fromUser: Boolean) {
        // fromUser is not checked, so every change the seek bar reports is forwarded with its
        // progress value as is.
        styleListener?.onTextAlphaChanged(this@TextStylePickerFragment, progress)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Identity comparison picks which switch fired; a button matching neither is ignored.
        if (buttonView === boldSwitch) {
            //切换粗体
            styleListener?.onAlignmentChanged(this@TextStylePickerFragment, isChecked)
        } else if (buttonView === shadowSwitch) {
            styleListener?.onFontPanelToggled(this@TextStylePickerFragment, isChecked)
        }
    }

    /**
     * 刷新控件的样式
     */
    private fun refreshControls() {
        // Selection callbacks can run before onCreateView has found the views, so each view is
        // null-checked.
        if (currentColorView != null) {
            // White uses its own preview drawable; any other color reloads the shape drawable and
            // tints it, which requires that resource to inflate as a GradientDrawable or the cast
            // throws.
            if (textColor != Color.WHITE) {
                currentColorView!!.setBackgroundResource(R.drawable.shape_text_color_preview)
                val background = currentColorView!!.background
                (background as GradientDrawable).setColor(textColor)
            } else {
                currentColorView!!.setBackgroundResource(R.drawable.meitu_text__sticker_piece_editor__current_color_view_white)
            }
        }

        alphaSeekBar?.setProgress(textAlpha)

        if (boldSwitch != null) {
            if (boldSwitch!!.isChecked != bold) {
                ++boldChangeCount
            }
            // Setting isChecked fires onCheckedChanged when the state actually changes, so a
            // selection that flips the switch is also forwarded to styleListener.
            boldSwitch!!.isChecked = bold
        }
        // When shadow is unsupported, the switch is forced off and disabled so the user cannot
        // turn it on.
        if (shadowSupported) {
            if (shadowSwitch != null) {
                shadowSwitch!!.isEnabled = true
                if (shadowSwitch!!.isChecked != shadowEnabled) {
                    ++shadowChangeCount
                }
                shadowSwitch!!.isChecked = shadowEnabled
            }
        } else {
            if (shadowSwitch != null) {
                shadowSwitch!!.isEnabled = false
                shadowSwitch!!.isChecked = false
            }
        }

    }

    /**
     * 根据文字被选中的情况来更新控件状态
     */
    override fun onTextEntitySelected(entity: FragmentStickerPieceEditor.TextSimpleEntity?) {
        if (entity != null) {
            textColor = entity.color
            bold = entity.isBold
            textAlpha = entity.alpha
            shadowEnabled = entity.showShadow
            // Here support comes precomputed from the entity rather than being derived from offset
            // and color as in onStickerPieceSelected.
            shadowSupported = entity.isShadowSupported
            refreshControls()
        }
    }

    /**
     * 暂停时的处理，目前为空
     */
    private fun onPauseCleanup() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached view references so they are not held past the view's lifetime.
        clearCachedViews()
    }

    fun clearCachedViews() {
        cachedViews.clear()
    }

    val cachedViews: MutableMap<Int, View> = LinkedHashMap()

    companion object {
        private val TAG = "FragmentStylePicker"

        private fun consumeTouch(v: View, event: MotionEvent): Boolean {
            return true
        }
    }

}
