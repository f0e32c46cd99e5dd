/*
 * Shows a paged emoji keyboard: four fixed code groups become four GridView pages in a ViewPager,
 * with the board height taken from a stored keyboard height or a 198dp default. Each cell is an
 * ImageView whose tag holds its code. One shared click listener turns that tag into either a
 * delete callback or a SpannableString carrying an image span for the select listener. Both
 * listeners are set from outside and may be null, and then clicks do nothing. The grid adapters
 * and pager adapter read the fragment's lists directly, so buildPages must run before the pager
 * adapter is attached.
 */
package com.renvozo.mtcommunity.emoji

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.emoji.util.EmojiKeyboardPrefs
import com.renvozo.mtcommunity.emoji.util.EmojiUtils
import display.DensityUtils
import feedback.ProgressFragment

class EmojiBoardFragment : ProgressFragment() {

    /**
     * Assigned in the init block at the end of the class, which runs at construction, so it is set
     * before onCreate clears and refills it.
     */
    private lateinit var emojiGroups: ArrayList<Array<String>>
    private var emojiSize = 0f
    private var selectListener: OnEmojiSelectedListener? = null
    private var boardListener: EmojiBoardListener? = null
    private var packageName: String? = null
    private val viewList = ArrayList<View>()
    private var dotViews: ArrayList<ImageView>? = null
    private var dotGroup: ViewGroup? = null
    private var closeButton: View? = null
    private var gridViewList = ArrayList<GridView>()
    private var gridAdapters = ArrayList<EmojiGridAdapter>()
    /**
     * Fires only when a board listener has been set, otherwise the close button does nothing.
     */
    private val closeClickListener = View.OnClickListener {
        if (boardListener != null) {
            boardListener!!.onClose()
        }
    }
    /**
     * The whole handler is skipped unless selectListener is set, so even the delete cell reaches
     * boardListener only when a select listener exists. The clicked view's tag is the code written
     * by EmojiGridAdapter.getView.
     */
    private val emojiClickListener = View.OnClickListener {
        if (selectListener != null) {
            val clickCode = it.tag as String
            if (DELETE_KEY == clickCode) {
                if (boardListener != null) {
                    boardListener!!.onDelete()
                }
            } else {
                val spannableString = EmojiUtils.createSpan(clickCode)
                // Relies on a drawable resource named "emoji_" plus the code in the application's
                // package.
                val emoji = resources.getIdentifier("emoji_$clickCode", "drawable", packageName)
                val drawable = resources.getDrawable(emoji)
                if (drawable != null) {
                    // A positive emojiSize gives a square, e.g. 40.6 rounds to 41 for bounds 0..41
                    // on both axes; otherwise the drawable keeps its intrinsic size.
                    if (emojiSize > 0) {
                        val size = Math.round(emojiSize)
                        drawable.setBounds(0, 0, size, size)
                    } else {
                        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                    }
                    // The image span covers the whole string and carries the code as passed
                    // through EmojiUtils.wrapCode.
                    spannableString.setSpan(
                        EmojiUtils.EmojiImageSpan(
                            drawable,
                            EmojiUtils.wrapCode(clickCode)
                        ), 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    if (selectListener != null) {
                        selectListener!!.onEmojiSelected(spannableString)
                    }
                }
            }
        }
    }
    /**
     * Starts at 0 and is filled lazily by resolveDefaultHeight; null and 0 are both treated as not
     * yet computed.
     */
    private var cachedHeight: Int? = 0

    fun setBoardListener(boardListener: EmojiBoardListener) {
        this.boardListener = boardListener
    }

    /**
     * Clearing first keeps exactly four groups in the order face, emotion, object, more, which is
     * also the page order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        emojiGroups.clear()
        emojiGroups.add(faceCodes)
        emojiGroups.add(emotionCodes)
        emojiGroups.add(objectCodes)
        emojiGroups.add(moreCodes)
        packageName = BaseApplication.getApplication().packageName
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = LayoutInflater.from(BaseApplication.getApplication()).inflate(
            R.layout.community_emoji_fragment_face, container, false
        )
        // Stored heights above 0 win. Otherwise max(stored, default) gives the default, e.g.
        // stored 0 and 198dp at density 3 give 594px.
        val persistHeight = EmojiKeyboardPrefs.getKeyboardHeight()
        val defaultHeight = resolveDefaultHeight()
        val evBoard = view.layoutParams
        // Any failure while resizing is caught and logged, leaving the inflated layout's own
        // height.
        try {
            if (persistHeight > 0) {
                evBoard?.height = persistHeight
            } else {
                evBoard?.height = Math.max(persistHeight, defaultHeight)
            }
            view.layoutParams = evBoard
        } catch (e: Exception) {
            e.printStackTrace()
        }
        dotGroup = view.findViewById<View>(R.id.vg_dot_group) as ViewGroup
        closeButton = view.findViewById<View>(R.id.btn_close_emoji_face_board)
        closeButton?.setOnClickListener(closeClickListener)
        // Pages must exist before the pager adapter is set, since its count and items come from
        // viewList.
        buildPages()
        // Created with a capacity only, so the list is empty.
        dotViews = ArrayList(viewList.size)
        val viewPager = view.findViewById<ViewPager>(R.id.viewpager)
        viewPager?.adapter = EmojiPagerAdapter(this)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 设置Emoji缩放后的高度
     */
    fun setEmojiSize(size: Float) {
        this.emojiSize = size
    }

    fun setSelectListener(selectListener: OnEmojiSelectedListener) {
        this.selectListener = selectListener
    }

    /**
     * Converts 198dp once per fragment and reuses it, both here and in every grid adapter's cell
     * sizing.
     */
    private fun resolveDefaultHeight(): Int {
        if (cachedHeight == null || cachedHeight == 0) {
            cachedHeight = DensityUtils.dpToPxInContext(BaseApplication.getApplication(), 198f)
        }
        return cachedHeight ?: 0
    }

    /**
     * Rebuilds three parallel lists where index i of viewList, gridViewList and gridAdapters all
     * belong to emojiGroups[i].
     */
    private fun buildPages() {
        viewList.clear()
        gridAdapters = ArrayList()
        gridViewList = ArrayList()
        for (i in emojiGroups.indices) {
            val emojiView = LayoutInflater.from(BaseApplication.getApplication())
                .inflate(R.layout.community_emoji_faces_board, null)
            val gradView = emojiView.findViewById<View>(R.id.gridview_faces) as GridView
            gradView.setPadding(0, 0, 0, 0)
            val gridAdapter = EmojiGridAdapter(emojiGroups[i], this)
            gridAdapters.add(gridAdapter)
            gradView.adapter = gridAdapter
            gridViewList.add(gradView)
            viewList.add(emojiView)
        }
    }

    /**
     * Serves the prebuilt page views: instantiateItem adds the stored view and destroyItem removes
     * that same view, so each page view is reused rather than inflated again.
     */
    internal class EmojiPagerAdapter(private val fragment: EmojiBoardFragment) :
        PagerAdapter() {

        override fun destroyItem(
            container: ViewGroup,
            position: Int,
            `object`: Any
        ) {
            container.removeView(fragment.viewList[position])
        }

        override fun getCount(): Int {
            return fragment.viewList.size
        }

        /**
         * A fresh grid adapter is attached every time a page is instantiated and replaces the
         * stored one at that index when the list is long enough.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = fragment.viewList[position]
            val grid = fragment.gridViewList[position]
            val gridAdapter = EmojiGridAdapter(fragment.emojiGroups[position], fragment)
            if (fragment.gridAdapters.size > position) {
                fragment.gridAdapters[position] = gridAdapter
            }
            grid.adapter = gridAdapter
            container.addView(view)
            return view
        }

        override fun getItemPosition(`object`: Any): Int {
            // POSITION_NONE makes the ViewPager drop and re-instantiate every page on
            // notifyDataSetChanged.
            return POSITION_NONE
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return null
        }

        override fun isViewFromObject(
            view: View,
            `object`: Any
        ): Boolean {
            // Each page's key object is the page view itself.
            return view === `object`
        }
    }

    /**
     * Backs one page's grid with two view types: 0 for an emoji code and 1 for the delete key.
     */
    internal class EmojiGridAdapter(private var emojis: Array<String>?, private val fragment: EmojiBoardFragment) :
        BaseAdapter() {
        private var cellHeight = 0
        private var topPadding = 0
        private var bottomPadding = 0
        override fun getCount(): Int {
            return if (emojis == null) 0 else emojis!!.size
        }

        override fun getItem(position: Int): Any? {
            // Returns null for a null array or an index past the end.
            return if (emojis == null || position >= emojis!!.size) null else emojis!![position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getItemViewType(position: Int): Int {
            return if (DELETE_KEY == getItem(position)) 1 else 0
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        /**
         * Cell height is worked out only when a new cell is inflated. Recycled cells keep their
         * height and click listener, and only the image and tag are rebound.
         */
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val type = getItemViewType(position)
            val cv: View
            if (convertView == null) {
                cv = LayoutInflater.from(BaseApplication.getApplication()).inflate(
                    R.layout.community_emoji_icon_view, parent, false
                )
                cv.setOnClickListener(fragment.emojiClickListener)
                val layoutParams = cv.layoutParams
                // Uses the larger of the default and stored heights, unlike onCreateView, which
                // prefers any positive stored height.
                val boardHeight = Math.max(
                    fragment.resolveDefaultHeight(),
                    EmojiKeyboardPrefs.getKeyboardHeight()
                )
                if (boardHeight > 0 && layoutParams != null) {
                    // Example at density 3 with a 594px board: paddings are 108 and 81, leaving
                    // 405, and 405 shr 2 gives 101px per cell.
                    val rowsHeight = boardHeight - topPadding - bottomPadding
                    if (rowsHeight > 0) {
                        // Four rows share the height left between the paddings
                        cellHeight = rowsHeight shr 2
                    }
                }
                // cellHeight persists across calls, so when no new value is computed it keeps its
                // last value, 0 at first.
                if (layoutParams != null) {
                    layoutParams.height = cellHeight
                }
            } else {
                cv = convertView
            }
            // The tag set here is what emojiClickListener reads to pick the code.
            if (type == 0) {
                val code = getItem(position) as String?
                val resId = BaseApplication.getApplication().resources.getIdentifier(
                    "emoji_$code", "drawable", fragment.packageName
                )
                val convertImage = cv as? ImageView
                convertImage?.setImageResource(resId)
                convertImage?.tag = code
            } else {
                // The delete cell gets its own icon and the DELETE_KEY tag that the click listener
                // routes to onDelete.
                val delImage = cv as? ImageView
                delImage?.setImageResource(R.drawable.ic_keyboard_del_selector)
                delImage?.tag = DELETE_KEY
            }
            return cv
        }

        /**
         * Paddings are fixed at 36dp top and 27dp bottom and are subtracted from the board height
         * in getView.
         */
        init {
            topPadding = DensityUtils.dpToPx(36f)
            bottomPadding = DensityUtils.dpToPx(27f)
        }
    }

    /**
     * onDelete is fired by the delete cell, onClose by the close button.
     */
    interface EmojiBoardListener {
        fun onDelete()
        fun onClose()
    }

    interface OnEmojiSelectedListener {
        fun onEmojiSelected(text: SpannableString)
    }

    companion object {
        /**
         * Used both as the last entry of every group and as the tag that marks the delete cell.
         */
        private const val DELETE_KEY = "DELETE"

        fun create(): EmojiBoardFragment {
            return EmojiBoardFragment()
        }

        /**
         * 27 codes plus the delete key give 28 cells; each code must match a drawable named
         * "emoji_" plus the code.
         */
        private val faceCodes = arrayOf(
            "263a",
            "1f603",
            "1f60a",
            "1f609",
            "1f60d",
            "1f618",
            "1f61a",
            "1f633",
            "1f614",
            "1f601",
            "1f61c",
            "1f61d",
            "1f612",
            "1f60f",
            "1f613",
            "1f60c",
            "1f61e",
            "1f616",
            "1f625",
            "1f630",
            "1f628",
            "1f623",
            "1f622",
            "1f62d",
            "1f602",
            "1f632",
            "1f631",
            DELETE_KEY
        )
        /**
         * 27 codes plus the delete key, 28 cells.
         */
        private val emotionCodes = arrayOf(
            "1f620",
            "1f621",
            "1f62a",
            "1f637",
            "1f47f",
            "1f47d",
            "2764",
            "1f494",
            "1f498",
            "1f4a2",
            "1f4a4",
            "1f4a8",
            "1f4a6",
            "1f525",
            "274c",
            "2b55",
            "1f44c",
            "1f44d",
            "1f44e",
            "270c",
            "1f44f",
            "1f64f",
            "1f48f",
            "1f491",
            "1f487",
            "1f486",
            "1f485",
            DELETE_KEY
        )
        /**
         * 27 codes plus the delete key, 28 cells.
         */
        private val objectCodes = arrayOf(
            "1f484",
            "1f444",
            "1f463",
            "26a1",
            "1f436",
            "1f42d",
            "1f437",
            "1f480",
            "1f47b",
            "1f385",
            "1f384",
            "1f4b0",
            "1f460",
            "1f6bd",
            "1f695",
            "1f3a7",
            "1f37b",
            "1f6ac",
            "1f48a",
            "1f339",
            "1f366",
            "1f48d",
            "1f382",
            "1f3c0",
            "1f3b1",
            "1f374",
            "2702",
            DELETE_KEY
        )
        /**
         * 13 codes plus the delete key, 14 cells.
         */
        private val moreCodes = arrayOf(
            "1f302",
            "1f6be",
            "1f4a3",
            "1f389",
            "1f457",
            "1f459",
            "1f3ca",
            "1f381",
            "1f52b",
            "1f35e",
            "1f35a",
            "1f35c",
            "1f349",
            DELETE_KEY
        )
    }

    init {
        emojiGroups = ArrayList(4)
    }
}
