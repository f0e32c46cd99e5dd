/*
 * Builds the third welcome page: a language-dependent title and confirm image above a three-column
 * grid of interest cards that the user toggles. The adapter starts with nine local interests (ids
 * 101 to 109), and setDataList can replace them. Each tap flips the bean's isSelected, refreshes
 * that card's checkbox and overlay, and re-evaluates the confirm button, which is enabled only
 * while something is selected. Tapping confirm hands the selected beans to logicListener, and all
 * spacing is scaled from a 375-wide design.
 */
package com.renvozo.mtcommunity.homepager.welcome

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.InterestBean
import com.renvozo.util.LanguageUtils
import app.community.util.getLastRowIndex
import app.community.util.getRowIndex
import app.community.util.setScaledPadding
import app.community.util.setScaledTextSize
import display.DensityUtils
import frame.GlideRequestsFactory

class ThirdPageView @JvmOverloads constructor(context: Context? = null, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Receives the confirm click; while it is null, the click does nothing.
     */
    var logicListener: ConfirmListener? = null
    private val interests = arrayListOf(
            InterestBean.obtainLocal("101", R.string.meitu_community_welcome_interest_101),
            InterestBean.obtainLocal("102", R.string.meitu_community_welcome_interest_102),
            InterestBean.obtainLocal("103", R.string.meitu_community_welcome_interest_103),
            InterestBean.obtainLocal("104", R.string.meitu_community_welcome_interest_104),
            InterestBean.obtainLocal("105", R.string.meitu_community_welcome_interest_105),
            InterestBean.obtainLocal("106", R.string.meitu_community_welcome_interest_106),
            InterestBean.obtainLocal("107", R.string.meitu_community_welcome_interest_107),
            InterestBean.obtainLocal("108", R.string.meitu_community_welcome_interest_108),
            InterestBean.obtainLocal("109", R.string.meitu_community_welcome_interest_109)
    )
    private val adapter = InterestAdapter(interests)
    private val screenWidth = DensityUtils.getScreenWidth()
    /**
     * Design-to-screen ratio; e.g. a 1080 px wide screen gives 2.88, so spacing = (24 *
     * 2.88).toInt() = 69 and verticalSpacing = 46.
     */
    private val scale = 1.0f * screenWidth / 375
    private val spacing = (24.0f * scale).toInt()
    private val verticalSpacing = (16.0f * scale).toInt()
    private val itemDecoration = GridSpacingDecoration()
    private var doneView: ImageView? = null
    private var interestRecycler: RecyclerView? = null

    fun setDataList(list: List<InterestBean>) {
        adapter.setNewData(list)
    }

    init {
        setBackgroundColor(Color.WHITE)
        val cfg = LanguageUtils.getLanguageCode()
        val confirmResId: Int
        val titleResId: Int
        // Any language code other than the two Chinese variants falls back to the English images.
        when (cfg) {
            "zh-Hans" -> {
                confirmResId = R.drawable.meitu_app__welcome_page3_confirm_cn
                titleResId = R.drawable.meitu_app__welcome_page3_title_cn
            }
            "zh-Hant" -> {
                confirmResId = R.drawable.meitu_app__welcome_page3_confirm_tw
                titleResId = R.drawable.meitu_app__welcome_page3_title_tw
            }
            else -> {
                confirmResId = R.drawable.meitu_app__welcome_page3_confirm_en
                titleResId = R.drawable.meitu_app__welcome_page3_title_en
            }
        }
        // Inflation must come before the findViewById calls below, or they return null and the !!
        // lookups throw.
        View.inflate(context, R.layout.meitu_app__layout_welcome_page3, this)
        doneView = findViewById(R.id.community_welcome_done_iv)
        GlideRequestsFactory.with(doneView!!.context).load(confirmResId).into(doneView!!)
        doneView!!.setOnClickListener {
            // Reads the selection at click time, so the list reflects every tap made so far.
            logicListener?.onConfirm(this, adapter.getSelectedInterests())
        }
        val titleView = findViewById<ImageView>(R.id.community_welcome_title_iv)
        GlideRequestsFactory.with(titleView.context).load(titleResId).into(titleView)
        interestRecycler = findViewById(R.id.community_welcome_interest_rcv)
        interestRecycler?.run {
            setHasFixedSize(true)
            // Half the gap as recycler padding plus half on each item side (see
            // GridSpacingDecoration) gives a full gap both between columns and at the outer edges.
            setPadding(spacing / 2, 0, spacing / 2, 0)
            layoutManager = GridLayoutManager(context, 3)
            // Removing first keeps the same decoration from being added twice.
            removeItemDecoration(itemDecoration)
            addItemDecoration(itemDecoration)
            adapter = this@ThirdPageView.adapter
        }
        // Enables confirm only when at least one interest is selected and dims it to 30% opacity
        // otherwise; the second block reads the isEnabled value the first one just set.
        val doneResetState: () -> Unit = {
            doneView?.run {
                isEnabled = adapter.getSelectedInterests().isNotEmpty()
            }
            doneView?.run {
                alpha = if (doneView?.isEnabled == true) 1.0f else 0.3f
            }
        }
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position)?.let {
                it.isSelected = !it.isSelected
                interestRecycler?.run {
                    // Only a card that is laid out has a holder; an off-screen card is skipped
                    // here, and convert applies the bean's flag when that card is bound again.
                    val holder = findViewHolderForAdapterPosition(position)
                    if (holder is BaseViewHolder) {
                        bindOrUpdateSelection(holder, it)
                    }
                }
            }
            doneResetState()
        }
        // Applies the button state before any tap happens.
        doneResetState()
    }

    /**
     * 更新按钮和遮罩状态
     */
    private fun bindOrUpdateSelection(holder: BaseViewHolder, bean: InterestBean) {
        // The checkbox and the cover both follow the bean's flag; the cover draws its dark overlay
        // while selected.
        val cover = holder.getView<ForegroundImageView>(R.id.community_welcome_cover_iv)
        val selected = holder.getView<ImageView>(R.id.community_welcome_checkbox_iv)
        selected.isSelected = bean.isSelected
        cover.isSelected = bean.isSelected
    }

    /**
     * Each item gets verticalSpacing above and half the column gap on each side; only last-row
     * items also get verticalSpacing below, so the grid ends with the gap it starts with.
     */
    private inner class GridSpacingDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Without a GridLayoutManager, the offsets stay as the superclass call left them.
            val layoutManager = parent.layoutManager as GridLayoutManager?
            if (layoutManager != null) {
                val position = parent.getChildAdapterPosition(view)
                val lastRowIndex = layoutManager.getLastRowIndex()
                val rowIndex = layoutManager.getRowIndex(position)
                outRect.top = verticalSpacing
                outRect.bottom = if (rowIndex == lastRowIndex) verticalSpacing else 0
                outRect.left = spacing / 2
                outRect.right = spacing / 2
            }
        }
    }

    private inner class InterestAdapter(dataList: List<InterestBean>) : BaseQuickAdapter<InterestBean, BaseViewHolder>(R.layout.community_welcome_item_interest, dataList) {

        /**
         * Corner radius scaled from 16 on a 750-wide design; e.g. 1080 px gives 23.04, which
         * RoundedCorners receives as 23.
         */
        private val cornerRadius = DensityUtils.getScreenWidth() * (16.0f / 750)
        /**
         * One drawable shared by every card, shown while loading and on failure.
         */
        private val placeholderBackground = GradientDrawable().apply {
            setCornerRadius(this@InterestAdapter.cornerRadius * 1.0f)
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor("#CED0D4"))
        }

        override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
            val holder = super.onCreateDefViewHolder(parent, viewType)
            // Set once when the holder is created, not on each bind.
            holder.getView<View>(R.id.community_welcome_name_tv).setScaledPadding(top = 8.0f, bottom = 8.0f)
            return holder
        }

        override fun convert(helper: BaseViewHolder, bean: InterestBean?) {
            if (bean != null) {
                val name = helper.getView<TextView>(R.id.community_welcome_name_tv)
                name.setScaledTextSize(14.0f)
                name.text = bean.name
                val cover = helper.getView<ForegroundImageView>(R.id.community_welcome_cover_iv)
                GlideRequestsFactory.with(helper.itemView.context).load(bean.url).transform(RoundedCorners(cornerRadius.toInt())).placeholder(placeholderBackground).error(placeholderBackground).into(cover)
                // Gives the selection overlay the same rounding as the loaded image.
                cover.radiusX = cornerRadius
                cover.radiusY = cornerRadius
                // Reapplies the bean's state, so a recycled holder does not keep another card's
                // selection.
                bindOrUpdateSelection(helper, bean)
            }
        }

        fun getSelectedInterests(): List<InterestBean> {
            // Stores each bean's index in the current data before filtering, so the returned beans
            // keep their place in the full list; e.g. picking the first and third cards yields
            // positions 0 and 2.
            this.data.forEachIndexed { index, bean ->
                bean.position = index
            }
            return this.data.filter {
                it.isSelected
            }

        }
    }

    /**
     * Receives the page view and the selected beans when confirm is tapped.
     */
    interface ConfirmListener {
        fun onConfirm(view: View, list: List<InterestBean>)
    }
}
