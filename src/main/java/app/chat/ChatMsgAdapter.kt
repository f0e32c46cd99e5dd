/*
 * Renders a chat conversation as RecyclerView rows: the user's own text messages, the other side's
 * text messages, image-and-text cards, topic cards, and an optional trailing "no more" footer.
 * Binding turns each ChatMsgBean into a view type, a time label, a send status, rendered text and
 * Glide-loaded avatars and images. The adapter itself is the click and long-click listener for
 * every row. It finds the row from position tags written during binding, or from the avatar's
 * grandparent, and forwards actions to the host's MessageListener. Long presses open a
 * ChatMsgLongTouchPopWindow placed around the bubble within the listener's anchor rect, and its
 * copy and delete choices return through LongClickMenuListener. Until a listener is set and the
 * adapter is attached, clicks and menus do nothing.
 */
package app.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.ChatMsgBean
import com.renvozo.mtcommunity.common.bean.StatisticsChatMsgBean
import com.renvozo.mtcommunity.emoji.widget.EmojTextView
import com.renvozo.mtcommunity.privatechat.ChatMsgLongTouchPopWindow
import com.renvozo.mtcommunity.widget.ScaleImageView
import com.renvozo.util.ImageThumbnailUtils

import app.ads.download.TimeFormatter
import app.net.params.NumberFormatter
import app.textlink.AlbumLinkHelper
import display.DensityUtils
import frame.GlideRequestsFactory
import mention.AtMentionHelper
import toast.ToastUtil

class ChatMsgAdapter(private val context: Context, val dataList: ArrayList<ChatMsgBean>?) :
    RecyclerView.Adapter<ChatMsgAdapter.BaseViewHolder2>(), View.OnLongClickListener,
    View.OnClickListener {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Thumbnail URLs built by setMeAvatarUrl and setHeAvatarUrl; every row of one side loads the
     * same URL.
     */
    private var meAvatarUrl: String? = null
    private var heAvatarUrl: String? = null
    /**
     * Receives every forwarded click and menu action; while it is null, onClick, long-press menus
     * and delete do nothing.
     */
    private var messageListener: MessageListener? = null
    /**
     * Held only between onAttachedToRecyclerView and onDetachedFromRecyclerView; avatar clicks
     * need it to resolve positions, and the copy action uses it to find a view's holder.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * When true, one footer row follows the last message; it changes only through showNoMore and
     * hideNoMore.
     */
    private var hasNoMore: Boolean = false
    /**
     * One transformation instance shared by all avatar loads.
     */
    private val circleCrop: CircleCrop = CircleCrop()
    private val textRenderer: AtMentionHelper = AtMentionHelper()
    /**
     * Menu currently on screen, or null once it is dismissed; lets dismissPopup close it from
     * outside.
     */
    private var popupWindow: PopupWindow? = null
    private val textLinkRenderer: AlbumLinkHelper = AlbumLinkHelper()

    init {
        // Mention rendering gets a listener that adds nothing to AtMentionHelper.AtClickListener.
        textRenderer.setAtClickListener(EmptyTextListener())
    }

    /**
     * Converts using the application's display density rather than the adapter's context.
     */
    private fun dpToPx(dp: Int): Int = DensityUtils.dip2px(BaseApplication.getApplication(), dp.toFloat())

    // Places the menu above the bubble if there is room, else below it, else over its top edge.
    // Returns [showAbove, x, y].
    private fun computePopupLayout(view: View?, anchorRect: Rect?): Array<Any?>? {
        // A missing view or anchor gives null, and showLongTouchMenu then shows nothing.
        if (view == null || anchorRect == null) {
            return null
        }
        val bubbleRect = Rect()
        view.getGlobalVisibleRect(bubbleRect)

        // Both rects are in global screen coordinates: spaceAbove is the gap from the anchor's top
        // to the bubble's top, and spaceBelow is the gap from the bubble's bottom to the anchor's
        // bottom.
        val spaceAbove = bubbleRect.top - anchorRect.top
        val spaceBelow = anchorRect.bottom - bubbleRect.bottom

        // Menu footprint is 55 by 116 dp, e.g. 110 by 232 px at density 2; every placement centres
        // the menu on the bubble by subtracting half the width from the bubble's centre x.
        val needHeight = dpToPx(55)
        val needWidth = dpToPx(116)

        var showAbove = true
        val popupYPos: Int
        val popupXPos: Int

        // Example with needHeight 110: bubble top 500 and anchor top 300 give spaceAbove 200, so y
        // = 390; with only 50 px above but enough below, y = bubble bottom + 9 dp; otherwise the
        // menu overlaps the bubble 9 dp below its top, flagged as not above.
        when {
            spaceAbove >= needHeight -> {
                popupYPos = bubbleRect.top - needHeight
                popupXPos = bubbleRect.centerX() - needWidth / 2
            }

            spaceBelow >= needHeight -> {
                showAbove = false
                popupYPos = bubbleRect.bottom + dpToPx(9)
                popupXPos = bubbleRect.centerX() - needWidth / 2
            }

            else -> {
                showAbove = false
                popupYPos = bubbleRect.top + dpToPx(9)
                popupXPos = bubbleRect.centerX() - needWidth / 2
            }
        }

        // Keep the menu inside the right edge of the screen
        val screenWidth = DensityUtils.getScreenWidth(BaseApplication.getApplication())
        // With a screen 1080 wide and x = 900, only 180 px remain, which is less than 232, so x
        // becomes 848.
        val finalXPos =
            if (screenWidth - popupXPos < needWidth) screenWidth - needWidth else popupXPos

        // Mixed-type triple, read back in showLongTouchMenu by index and cast to Boolean and Int.
        return arrayOf<Any?>(showAbove, finalXPos, popupYPos)
    }

    /**
     * Needs both a listener and its anchor rect. The row's view type is looked up from the
     * position in view.tag, and type 0 (own message) is passed to the menu along with the
     * above/below flag.
     */
    private fun showLongTouchMenu(view: View) {
        val listener = messageListener ?: return
        val layoutInfo = computePopupLayout(view, listener.getAnchorRect()) ?: return
        // computePopupLayout always returns three entries; this check guards the indexed casts
        // below.
        if (layoutInfo.size != 3) {
            return
        }

        val isMsgOfMine = getItemViewType(view.tag as Int) == 0
        val popupWindow = ChatMsgLongTouchPopWindow(
            context,
            layoutInfo[0] as Boolean,
            isMsgOfMine,
            false
        )
        // The menu listener keeps the pressed view so copy and delete can resolve its text and tag
        // position later.
        popupWindow.setListener(LongClickMenuListener(view, this))
        // Clearing the field on dismiss keeps dismissPopup from acting on a menu that is already
        // closed.
        popupWindow.setOnDismissListener { onPopupDismissed() }
        popupWindow.showAt(view, layoutInfo[1] as Int, layoutInfo[2] as Int)
        this.popupWindow = popupWindow
    }

    private fun onPopupDismissed() {
        popupWindow = null
    }

    override fun getItemCount(): Int {
        val dataCount = dataList?.size ?: 0
        // The footer adds one row after the data; e.g. 20 messages with hasNoMore give 21 rows,
        // the footer at position 20.
        return if (hasNoMore) dataCount + 1 else dataCount
    }

    override fun getItemViewType(position: Int): Int {
        // Checked before touching dataList, because the footer position has no bean.
        if (hasNoMore && position == itemCount - 1) {
            return TYPE_NO_MORE
        }
        val msgBean = dataList!![position]
        // Own messages (flow_type 0) are always plain text rows. For the other side, type 1 gives
        // an image card, or a topic card when message_code is 2000, type 0 gives plain text, and
        // anything else gives -1, which onCreateViewHolder turns into a blank row.
        return when {
            msgBean.flow_type == 0 -> TYPE_ME_TEXT
            msgBean.type == 1 -> if (msgBean.message_code == 2000) TYPE_HE_IMAGE_TEXT_TOPIC else TYPE_HE_IMAGE_TEXT
            msgBean.type == 0 -> TYPE_HE_TEXT
            else -> -1
        }
    }

    /**
     * Closes the open menu, if any; its dismiss listener then clears the field.
     */
    fun dismissPopup() {
        val popupWindow = popupWindow
        popupWindow?.dismiss()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(baseViewHolder2: BaseViewHolder2, position: Int) {
        // Positions are rewritten into tags on every bind, so recycled views report their current
        // row to onClick, onLongClick and the menu listener; the footer binds nothing.
        if (hasNoMore && position == itemCount - 1) {
            return
        }
        baseViewHolder2.itemView.tag = position
        baseViewHolder2.contentText?.tag = position
        val msgBean = dataList!![position]
        // The last message always shows its time; its top padding is 10 dp unless the footer
        // follows it.
        if (position == dataList.size - 1) {
            baseViewHolder2.timeText?.setPadding(0, if (hasNoMore) 0 else DensityUtils.dp2px(10f), 0, 0)
            baseViewHolder2.timeText?.visibility = View.VISIBLE
            baseViewHolder2.timeText?.text = TimeFormatter.formatRelativeTime(msgBean.create_time!!)
        } else {
            baseViewHolder2.timeText?.setPadding(0, 0, 0, 0)
            // Other rows hide their time when isWithinDuration accepts the next message's
            // create_time and this one's with a limit of 5 * 60 (300); both create_time values
            // must be non-null or !! throws.
            if (TimeFormatter.isWithinDuration(
                    dataList[position + 1].create_time!!,
                    msgBean.create_time!!,
                    5 * 60.toLong()
                )
            ) {
                baseViewHolder2.timeText?.visibility = View.GONE
            } else {
                baseViewHolder2.timeText?.visibility = View.VISIBLE
                baseViewHolder2.timeText?.text =
                    TimeFormatter.formatRelativeTime(msgBean.create_time!!)
            }
        }

        // Own messages: status 0 shows the failure icon, status 1 or 3 shows the progress bar, and
        // null or any other value hides both.
        if (baseViewHolder2 is MeTextHolder) {
            textRenderer.setAtText(baseViewHolder2.contentText, msgBean.text, true, "3", 3)
            // The failure icon carries the position that onClick passes to onSendFailClick.
            baseViewHolder2.sendFailView.tag = position
            baseViewHolder2.sendFailView.visibility =
                if (msgBean.status != null && msgBean.status == 0) View.VISIBLE else View.GONE
            if (msgBean.status != null && msgBean.status == 1) {
                baseViewHolder2.sendingProgress.visibility = View.VISIBLE
            } else {
                baseViewHolder2.sendingProgress.visibility =
                    if (msgBean.status != null && msgBean.status == 3) View.VISIBLE else View.GONE
            }
            GlideRequestsFactory.with(context)
                .load(meAvatarUrl)
                .transform(circleCrop)
                .placeholder(R.drawable.icon_default_header)
                .into(baseViewHolder2.avatarView!!)
        } else if (baseViewHolder2 is HeTextHolder) {
            val heText = msgBean.text
            val textLinkParams = msgBean.text_link_params
            // Non-empty text_link_params switch the text to album-link rendering; otherwise it
            // goes through mention rendering as own messages do, but with false instead of true.
            if (textLinkParams != null && !textLinkParams.isEmpty()) {
                textLinkRenderer.applyAlbumLinks(
                    baseViewHolder2.contentText,
                    heText,
                    false,
                    "3",
                    3,
                    textLinkParams
                )
            } else {
                textRenderer.setAtText(baseViewHolder2.contentText, heText, false, "3", 3)
            }
            GlideRequestsFactory.with(context)
                .load(heAvatarUrl)
                .transform(circleCrop)
                .placeholder(R.drawable.icon_default_header)
                .into(baseViewHolder2.avatarView!!)
        } else if (baseViewHolder2 is ImageTextHolder) {
            val heText = msgBean.text
            val textLinkParams = msgBean.text_link_params
            if (textLinkParams != null && !textLinkParams.isEmpty()) {
                textLinkRenderer.applyAlbumLinks(
                    baseViewHolder2.contentText,
                    heText,
                    false,
                    "3",
                    3,
                    textLinkParams
                )
            } else {
                textRenderer.setAtText(baseViewHolder2.contentText, heText, false, "3", 3)
            }
            // Each clickable part of the card gets the position, because onClick reads it from
            // whichever view was tapped.
            baseViewHolder2.contentView.tag = position
            baseViewHolder2.seeDetailText.tag = position
            baseViewHolder2.shareHotText.tag = position
            GlideRequestsFactory.with(context)
                .load(heAvatarUrl)
                .transform(circleCrop)
                .placeholder(R.drawable.icon_default_header)
                .into(baseViewHolder2.avatarView!!)
            // Without a pic_url the image is hidden; otherwise height and width must be numeric
            // strings, because Integer.parseInt throws on anything else.
            if (TextUtils.isEmpty(msgBean.pic_url)) {
                baseViewHolder2.mediaView.visibility = View.GONE
            } else {
                baseViewHolder2.mediaView.visibility = View.VISIBLE
                var imageHeight = Integer.parseInt(msgBean.height)
                val imageWidth = Integer.parseInt(msgBean.width)
                // Keep the height between 9:16 and 1:1 of the width
                val ratio = imageHeight * 1.0f / imageWidth
                // Example: width 400 with height 800 (ratio 2) becomes 400 high; height 100 (ratio
                // 0.25) becomes 225; height 300 (ratio 0.75) is kept.
                if (ratio > 1.0f) {
                    imageHeight = imageWidth
                } else if (ratio < 0.5625f) {
                    imageHeight = (imageWidth * 0.5625f).toInt()
                }
                // The clamped size is set and a layout pass requested before the image load
                // starts.
                baseViewHolder2.mediaView.setImageWidth(imageWidth)
                baseViewHolder2.mediaView.setImageHeight(imageHeight)
                baseViewHolder2.mediaView.requestLayout()
                var imageUrl = msgBean.pic_url
                // URLs that already contain "thumb" are used as they are; all others get the
                // thumbnail suffix for 480.
                if (!imageUrl.contains("thumb")) {
                    imageUrl = ImageThumbnailUtils.appendThumbSuffix(imageUrl, 480)
                }
                GlideRequestsFactory.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.community_bg_chat_image)
                    .centerCrop()
                    .into(DrawableImageViewTarget(baseViewHolder2.mediaView, true))
            }
            // Without a scheme the card has no action area. With one, message_code 1000 shows the
            // share-hot row, and every other code shows the click-to-see label.
            if (TextUtils.isEmpty(msgBean.scheme)) {
                baseViewHolder2.cutLineView.visibility = View.GONE
                baseViewHolder2.clickToSeeView.visibility = View.GONE
                baseViewHolder2.shareHotLayout.visibility = View.GONE
            } else {
                baseViewHolder2.cutLineView.visibility = View.VISIBLE
                if (msgBean.message_code == 1000) {
                    baseViewHolder2.clickToSeeView.visibility = View.GONE
                    baseViewHolder2.shareHotLayout.visibility = View.VISIBLE
                } else {
                    baseViewHolder2.clickToSeeView.visibility = View.VISIBLE
                    baseViewHolder2.shareHotLayout.visibility = View.GONE
                }
            }
        } else if (baseViewHolder2 is TopicHolder) {
            // Topic text is set plainly, without mention or album-link rendering, and the count
            // line is rewritten only when ext_info is present.
            baseViewHolder2.contentText?.text = msgBean.text
            baseViewHolder2.contentView.tag = position
            baseViewHolder2.seeDetailText.tag = position
            if (msgBean.ext_info != null) {
                // feed_count and display_view_count each pass through NumberFormatter.formatCount
                // into the format string.
                baseViewHolder2.clickToSeeText.text = context.getString(
                    R.string.meitu_community_message_topic_info_format,
                    NumberFormatter.formatCount(msgBean.ext_info.feed_count),
                    NumberFormatter.formatCount(msgBean.ext_info.display_view_count)
                )
            }
            GlideRequestsFactory.with(context)
                .load(heAvatarUrl)
                .transform(circleCrop)
                .placeholder(R.drawable.icon_default_header)
                .into(baseViewHolder2.avatarView!!)
            if (TextUtils.isEmpty(msgBean.pic_url)) {
                baseViewHolder2.mediaView.visibility = View.GONE
            } else {
                baseViewHolder2.mediaView.visibility = View.VISIBLE
                // Same parsing, 9:16 to 1:1 height clamp and thumbnail rule as the image-text
                // card.
                var imageHeight = Integer.parseInt(msgBean.height)
                val imageWidth = Integer.parseInt(msgBean.width)
                val ratio = imageHeight * 1.0f / imageWidth
                if (ratio > 1.0f) {
                    imageHeight = imageWidth
                } else if (ratio < 0.5625f) {
                    imageHeight = (imageWidth * 0.5625f).toInt()
                }
                baseViewHolder2.mediaView.setImageWidth(imageWidth)
                baseViewHolder2.mediaView.setImageHeight(imageHeight)
                baseViewHolder2.mediaView.requestLayout()
                var imageUrl = msgBean.pic_url
                if (!imageUrl.contains("thumb")) {
                    imageUrl = ImageThumbnailUtils.appendThumbSuffix(imageUrl, 480)
                }
                GlideRequestsFactory.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.community_bg_chat_image)
                    .centerCrop()
                    .into(DrawableImageViewTarget(baseViewHolder2.mediaView, true))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, defaultType: Int): BaseViewHolder2 {
        // The adapter itself is the listener for every interactive view; the holders differ only
        // in which views get wired.
        val baseViewHolder2 = when (defaultType) {
            TYPE_ME_TEXT -> {
                MeTextHolder(
                    inflater.inflate(
                        R.layout.chat_msg_item_me_text,
                        parent,
                        false
                    )
                ).also {
                    it.sendFailView.setOnClickListener(this)
                }
            }
            TYPE_HE_TEXT -> {
                HeTextHolder(
                    inflater.inflate(
                        R.layout.chat_msg_item_he_text,
                        parent,
                        false
                    )
                )
            }
            TYPE_HE_IMAGE_TEXT -> {
                ImageTextHolder(
                    inflater.inflate(
                        R.layout.chat_msg_item_he_image_text,
                        parent,
                        false
                    )
                ).also {
                    it.shareHotText.setOnClickListener(this)
                    it.seeDetailText.setOnClickListener(this)
                    it.contentView.setOnClickListener(this)
                }
            }
            TYPE_HE_IMAGE_TEXT_TOPIC -> {
                TopicHolder(
                    inflater.inflate(
                        R.layout.chat_msg_item_he_image_text_topic,
                        parent,
                        false
                    )
                ).also {
                    it.seeDetailText.setOnClickListener(this)
                    it.contentView.setOnClickListener(this)
                }
            }
            // Footer and unknown types return early and skip the listeners below; an unknown type
            // gets a bare View, so all its base holder fields are null.
            TYPE_NO_MORE -> {
                return BaseViewHolder2(
                    inflater.inflate(
                        R.layout.chat_msg_item_no_more,
                        parent,
                        false
                    )
                )
            }
            else -> {
                return BaseViewHolder2(View(parent.context))
            }
        }
        // Avatar clicks are wired for every holder built by the branches above.
        baseViewHolder2.avatarView?.setOnClickListener(this)
        // Image-text cards take long presses on the whole content block, which already has the
        // click listener; other rows take both click and long press on their text view, if
        // present.
        if (baseViewHolder2 is ImageTextHolder) {
            baseViewHolder2.contentView.setOnLongClickListener(this)
        } else {
            baseViewHolder2.contentText?.setOnClickListener(this)
            baseViewHolder2.contentText?.setOnLongClickListener(this)
        }
        return baseViewHolder2
    }

    override fun onClick(v: View) {
        val recyclerView = recyclerView
        val messageListener = messageListener
        // Nothing happens until both the RecyclerView and the listener are set.
        if (recyclerView != null && messageListener != null) {
            var position = -1
            // The avatar's position comes from the RecyclerView with the avatar's grandparent as
            // the row view, so the avatar must sit two levels below the item root; every other
            // view uses the tag set in onBindViewHolder.
            if (v.id == R.id.iv_chat_item_avatar) {
                position = recyclerView.getChildAdapterPosition(v.parent.parent as View)
            } else {
                // A missing or non-Int tag throws inside the try; the error is printed and
                // position stays -1, which the range check drops.
                try {
                    position = v.tag as Int
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
            // The upper bound also rejects the footer position, which equals dataList.size.
            if (position >= 0 && position < dataList!!.size) {
                if (v.id == R.id.iv_chat_item_avatar) {
                    messageListener.onAvatarClick(position)
                } else if (v.id == R.id.iv_chat_item_send_fail) {
                    messageListener.onSendFailClick(position)
                } else if (v.id == R.id.tv_see_detail) {
                    val chatMsgBean = dataList[position]
                    if (!TextUtils.isEmpty(chatMsgBean.scheme)) {
                        StatisticsChatMsgBean.statisticClickEvent(chatMsgBean)
                        messageListener.onSeeDetailClick(position, chatMsgBean.scheme, chatMsgBean)
                    }
                } else if (v.id == R.id.tv_share_hot) {
                    val chatMsgBean = dataList[position]
                    if (!TextUtils.isEmpty(chatMsgBean.scheme)) {
                        // Share-hot needs an id query parameter in the scheme: a scheme ending in
                        // ?id=42 forwards "42", and a scheme without id returns without any
                        // callback.
                        val parameterValue =
                            Uri.parse(chatMsgBean.scheme).getQueryParameter("id") ?: return
                        messageListener.onShareHotClick(
                            position,
                            chatMsgBean.scheme,
                            parameterValue
                        )
                    }
                } else {
                    // Taps on the content block or the text act like see-detail: the click is
                    // reported to StatisticsChatMsgBean and forwarded only when the message has a
                    // scheme.
                    val chatMsgBean = dataList[position]
                    if (!TextUtils.isEmpty(chatMsgBean.scheme)) {
                        StatisticsChatMsgBean.statisticClickEvent(chatMsgBean)
                        messageListener.onSeeDetailClick(position, chatMsgBean.scheme, chatMsgBean)
                    }
                }
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Dropping the reference makes avatar clicks and the holder-based copy path do nothing
        // until the adapter is attached again.
        this.recyclerView = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onLongClick(v: View): Boolean {
        // findViewById also matches v itself, so a long-pressed text view finds itself and a
        // content block finds its inner text. Views without that text return false and leave the
        // press unconsumed. The position tag is then copied onto the text view.
        val contentView = v.findViewById<View>(R.id.tv_chat_item_text) ?: return false
        contentView.tag = v.tag
        showLongTouchMenu(v)
        return true
    }

    fun setHeAvatarUrl(avatarHeUrl: String) {
        // Stored as a 40-size thumbnail URL; the setter does not refresh rows that are already
        // bound, so they keep their old avatar until they rebind.
        this.heAvatarUrl = ImageThumbnailUtils.getThumbnailUrl(avatarHeUrl, 40)
    }

    fun setMeAvatarUrl(avatarMeUrl: String?) {
        this.meAvatarUrl = ImageThumbnailUtils.getThumbnailUrl(avatarMeUrl, 40)
    }

    fun setMessageListener(messageListener: MessageListener) {
        this.messageListener = messageListener
    }

    fun showNoMore() {
        // Adds the footer with a full refresh; repeated calls do nothing until hideNoMore runs.
        if (!hasNoMore) {
            hasNoMore = true
            notifyDataSetChanged()
        }
    }

    fun hideNoMore() {
        // Removes the footer with a full refresh; does nothing when no footer is shown.
        if (hasNoMore) {
            hasNoMore = false
            notifyDataSetChanged()
        }
    }

    /**
     * Fields are nullable so the same base holder serves the footer and the blank fallback row;
     * bind and click code reaches them through safe calls.
     */
    open class BaseViewHolder2(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: ImageView? = itemView.findViewById(R.id.iv_chat_item_avatar)
        val contentText: EmojTextView? = itemView.findViewById(R.id.tv_chat_item_text)
        val timeText: TextView? = itemView.findViewById(R.id.tv_chat_item_time)
    }

    /**
     * Subclass fields are non-null, so a layout that lacks one of these ids fails with a
     * NullPointerException when the holder is constructed.
     */
    class MeTextHolder(itemView: View) : BaseViewHolder2(itemView) {
        val sendingProgress: ProgressBar = itemView.findViewById(R.id.progressbar_chat_item_sending)
        val sendFailView: ImageView = itemView.findViewById(R.id.iv_chat_item_send_fail)
    }

    class HeTextHolder(itemView: View) : BaseViewHolder2(itemView)

    /**
     * Built for type 2; its clickable parts get positions in onBindViewHolder and listeners in
     * onCreateViewHolder.
     */
    class ImageTextHolder(itemView: View) : BaseViewHolder2(itemView) {
        val mediaView: ScaleImageView = itemView.findViewById(R.id.iv_media)
        val contentView: View = itemView.findViewById(R.id.ll_content)
        val shareHotText: TextView = itemView.findViewById(R.id.tv_share_hot)
        val seeDetailText: TextView = itemView.findViewById(R.id.tv_see_detail)
        val shareHotLayout: LinearLayout = itemView.findViewById(R.id.ll_share_hot)
        val clickToSeeView: View = itemView.findViewById(R.id.tv_click_to_see)
        val cutLineView: View = itemView.findViewById(R.id.cut_line_view)
    }

    /**
     * Topic card for message_code 2000: it has no share-hot row, and tv_click_to_see here is a
     * text view that holds the formatted counts.
     */
    class TopicHolder(itemView: View) : BaseViewHolder2(itemView) {
        val mediaView: ScaleImageView = itemView.findViewById(R.id.iv_media)
        val contentView: View = itemView.findViewById(R.id.ll_content)
        val seeDetailText: TextView = itemView.findViewById(R.id.tv_see_detail)
        val clickToSeeText: TextView = itemView.findViewById(R.id.tv_click_to_see)
    }

    interface MessageListener {
        /**
         * getAnchorRect must use the same global coordinates as getGlobalVisibleRect; returning
         * null suppresses the menu. Positions passed to the click callbacks are range-checked data
         * indexes, while onDeleteClick receives the pressed view's bound tag.
         */
        fun getAnchorRect(): Rect?

        fun onAvatarClick(position: Int)

        fun onDeleteClick(position: Int)

        fun onSeeDetailClick(position: Int, scheme: String, chatMsgBean: ChatMsgBean)

        fun onSendFailClick(position: Int)

        fun onShareHotClick(position: Int, scheme: String, id: String)
    }

    private class EmptyTextListener : AtMentionHelper.AtClickListener()

    /**
     * Holds the long-pressed view; its tag is the bound position used for delete.
     */
    private class LongClickMenuListener(private val view: View, private val adapter: ChatMsgAdapter) :
        ChatMsgLongTouchPopWindow.OnOperationListener {
        override fun onOperation(operation: Int) {
            // A text view is copied directly. For a content block, the text comes from the holder
            // that contains it, found through the attached RecyclerView, so nothing is copied
            // while the adapter is detached. "clipboard" is the value of
            // Context.CLIPBOARD_SERVICE.
            if (operation == ChatMsgLongTouchPopWindow.OnOperationListener.copy) {
                if (view is EmojTextView) {
                    val clipboardManager =
                        BaseApplication.getApplication()
                            .getSystemService("clipboard") as ClipboardManager
                    clipboardManager.setPrimaryClip(
                        ClipData.newPlainText(
                            "sampleapp",
                            view.emojText
                        )
                    )
                    ToastUtil.showResToast(R.string.copy_success)
                    return
                }
                val viewHolder = adapter.recyclerView?.findContainingViewHolder(view) as BaseViewHolder2?
                if (viewHolder?.contentText != null) {
                    val clipboardManager =
                        BaseApplication.getApplication()
                            .getSystemService("clipboard") as ClipboardManager
                    clipboardManager.setPrimaryClip(
                        ClipData.newPlainText(
                            "sampleapp",
                            viewHolder.contentText?.emojText ?: ""
                        )
                    )
                    ToastUtil.showResToast(R.string.copy_success)
                }
            } else if (operation == ChatMsgLongTouchPopWindow.OnOperationListener.delete) {
                // Delete only reaches the host; this adapter neither removes the bean nor notifies
                // any change itself.
                if (adapter.messageListener != null) {
                    adapter.messageListener!!.onDeleteClick(view.tag as Int)
                }
            }
        }
    }

    companion object {
        /**
         * Values returned by getItemViewType and matched in onCreateViewHolder; showLongTouchMenu
         * compares against the literal 0 of TYPE_ME_TEXT, and -1 marks unknown messages.
         */
        private const val TYPE_ME_TEXT = 0
        private const val TYPE_HE_IMAGE_TEXT = 2
        private const val TYPE_HE_TEXT = 1
        private const val TYPE_HE_IMAGE_TEXT_TOPIC = 21
        private const val TYPE_NO_MORE = 3
    }
}
