/*
 * A row of share targets for a save-and-share page: one inflated icon-and-label item per platform,
 * followed by a final "more" item. Construction first fills the platform lists and then adds a
 * horizontal inner container. It reads the icon size, label color, spacing and fixed item width
 * from styled attributes, and inflates items in an order that depends on the app language. Each
 * item's tag holds its share id (or "more"). A click passes that string to the registered listener
 * unless the tap is too rapid or the view is disabled. Every label is kept in textViews so
 * setTextColor can recolor items already shown.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import clickutil.RapidActionGuard
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtxx.global.config.AppConfig
import com.renvozo.view.web.share.SharePlatform
import display.DensityUtils

class SaveAndSharePageShareLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle), View.OnClickListener {

    companion object {
        private const val TAG = "SaveAndSharePageShareDialog"
    }

    /**
     * All items go into this inner row; the outer layout holds only this row.
     */
    private val itemContainer: LinearLayout
    private var primaryPlatforms: MutableList<SharePlatform>? = null
    private var recommendedPlatforms: MutableList<SharePlatform>? = null
    private var textViews: MutableList<TextView>? = null
    private var shareItemClickListener: OnShareItemClickListener? = null
    private val itemSpacing: Int
    private val itemWidth: Int//设置固定子view大小
    private val iconSize: Int
    private var textColor: Int

    init {
        // Must run first: createItemView adds to textViews with !!, and the platform lists must be
        // non-null before addPlatforms.
        initPlatforms()
        itemContainer = LinearLayout(context)
        itemContainer.orientation = LinearLayout.HORIZONTAL
        addView(itemContainer)
        val a = context.obtainStyledAttributes(attrs, R.styleable.SaveAndSharePageShareLayout)
        iconSize = a.getDimensionPixelSize(R.styleable.SaveAndSharePageShareLayout_iconSize, DensityUtils.dp2px(40f))
        textColor = a.getColor(R.styleable.SaveAndSharePageShareLayout_textColor, context.resources.getColor(R.color.color_2c2e30))
        // The space attribute is split across both sides of each item. A space of 20px gives 10px
        // left and right, so adjacent items end up 20px apart and the row ends get 10px.
        itemSpacing = a.getDimensionPixelSize(R.styleable.SaveAndSharePageShareLayout_space, 0) / 2
        // A value of 0 keeps the width from the item layout.
        itemWidth = a.getDimensionPixelSize(R.styleable.SaveAndSharePageShareLayout_itemWidth, 0)
        a.recycle()

        val language = AppConfig.getInstance().getAppLanguage(BaseApplication.getApplication(), true)
        // Language 1 puts the recommended list first. With the lists as filled in initPlatforms,
        // the recommended list is empty, so both branches produce Instagram then Line.
        if (language == 1) {
            addPlatforms(recommendedPlatforms!!)
            addPlatforms(primaryPlatforms!!)
        } else {
            addPlatforms(primaryPlatforms!!)
            addPlatforms(recommendedPlatforms!!)
        }

        overScrollMode = View.OVER_SCROLL_NEVER
        val iconId = R.drawable.save_and_share__btn_more_selector
        val titleId = R.string.share_to_more
        val inflater = LayoutInflater.from(getContext())
        val itemView = createItemView(iconId, titleId, inflater)
        // The string tag lets onClick report "more" through the same listener call as a platform
        // id.
        itemView.tag = "more"
        itemView.setOnClickListener(this)
        itemContainer.addView(itemView)
        clipToPadding = false
    }

    private fun addPlatforms(platforms: List<SharePlatform>) {
        val inflater = LayoutInflater.from(getContext())
        for (platform in platforms) {
            val itemView = createItemView(platform.shareIcon, platform.platformNameId, inflater)
            // onClick forwards only String tags, so the share id reaches the listener only when it
            // is a String.
            itemView.tag = platform.shareId
            itemView.setOnClickListener(this)
            itemContainer.addView(itemView)
        }
    }

    private fun createItemView(iconId: Int, titleId: Int, inflater: LayoutInflater): View {
        // Inflating against itemContainer without attaching gives the item that container's layout
        // params type, so the margin cast below applies. The item is added by the caller.
        val v = inflater.inflate(R.layout.meitu_community_save_and_share_page_share_item, itemContainer, false)
        if (v.layoutParams != null) {
            if (itemSpacing > 0) {
                (v.layoutParams as MarginLayoutParams).leftMargin = itemSpacing
                (v.layoutParams as MarginLayoutParams).rightMargin = itemSpacing
            }
            // A fixed width overrides the layout width only when itemWidth is set (greater than
            // 0).
            if (itemWidth > 0) {
                v.layoutParams.width = itemWidth
            }
        }

        val iconView = v.findViewById<ImageView>(R.id.share_icon)
        // The icon is forced to a square of iconSize (40dp by default), whatever the item layout
        // specifies.
        iconView.layoutParams.width = iconSize
        iconView.layoutParams.height = iconSize
        iconView.setImageResource(iconId)

        val textView = v.findViewById<TextView>(R.id.share_text)
        textView.setText(titleId)
        textView.setTextColor(textColor)
        textViews!!.add(textView)
        return v
    }

    private fun initPlatforms() {
        primaryPlatforms = mutableListOf(

        )

        recommendedPlatforms = mutableListOf(

        )
        // Order here is the order items appear in the row: Instagram, then Line.
        primaryPlatforms!!.add(SharePlatform.INSTAGRAM)
        primaryPlatforms!!.add(SharePlatform.LINE)
        textViews = mutableListOf<TextView>()
        // Centers the inner row within this layout.
        gravity = Gravity.CENTER
    }

    override fun onClick(v: View) {
        // Rapid taps are dropped before any other check.
        if (RapidActionGuard.isRapidTap()) return
        val listener = shareItemClickListener
        if (isEnabled && listener != null && v.tag is String) {
            val shareId = v.tag as String
            listener.onShareItemSelected(shareId)
        }
    }

    fun setOnShareItemClick(onShareItemClick: OnShareItemClickListener) {
        shareItemClickListener = onShareItemClick
    }

    fun setTextColor(@ColorInt color: Int) {
        this.textColor = color
        // Recolors every label created so far, and keeps the color in textColor as well.
        this.textViews?.let {sx->
            sx.forEach {
                it.setTextColor(color)
            }
        }
    }

    interface OnShareItemClickListener {
        fun onShareItemSelected(shareId: String)
    }
}
