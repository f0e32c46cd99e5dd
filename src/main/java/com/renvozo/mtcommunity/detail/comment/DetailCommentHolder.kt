/*
 * Binds one comment row: avatar, the author's name and the comment text, with mention handling
 * delegated to AtMentionHelper.setAtText. When the comment has attached media, the text is trimmed
 * to fit alongside an icon and a label. A centered icon and a clickable link span are then added
 * over that label. Trimming needs the TextView's measured width, which is 0 before the first
 * layout. So bind also registers a one-shot layout-change listener that rebuilds the text once a
 * real width exists.
 */
package com.renvozo.mtcommunity.detail.comment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.download.UserDisplayHelper
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.widget.CenteredImageSpan
import com.renvozo.util.ImageThumbnailUtils
import kotlin.math.max
import link.LinkClickSpan
import linktext.LinkRange
import link.LinkSpan
import linktext.LinkTextBuilder
import mention.AtMentionHelper
import app.system.android.ResourceUtils

class DetailCommentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var comment: CommentBean? = null
    private var textClickListener: AtMentionHelper? = null

    private var clickListener: LinkSpan.ClickSpanListener? = null

    val avatarView: ImageView = itemView.findViewById<View>(R.id.iv_avatar) as ImageView
    val nameView: TextView = itemView.findViewById<View>(R.id.tv_name) as TextView
    val tvContent: TextView = itemView.findViewById<View>(R.id.tv_content) as TextView

    /**
     * Bounds are set to the intrinsic size, because the image span draws with them and the trim
     * loop reads their width.
     */
    val drawable: Drawable by lazy {
        BaseApplication.getApplication().resources
            .getDrawable(R.drawable.community_icon_img_link)
            .apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }
    }

    fun bind(
        context: Context, comment: CommentBean?, onClickListener: LinkSpan.ClickSpanListener,
        mTextClickListener: AtMentionHelper?
    ) {
        // On any null the method returns without changing the views, so a recycled holder keeps
        // showing its previous content.
        if (comment == null || mTextClickListener == null || comment.user == null) {
            return
        }
        if (avatarView.visibility != View.GONE) {
            val url = ImageThumbnailUtils.getThumbnailUrl(comment.user?.avatar_url, 45)
            UserDisplayHelper.loadAvatar(avatarView, url, comment.user?.identity_type ?: 0)
        }
        this.comment = comment
        this.clickListener = onClickListener
        this.textClickListener = mTextClickListener

        applyCommentText(context, comment, onClickListener, mTextClickListener)
        if (comment.feedMedia != null) {
            tvContent.addOnLayoutChangeListener(layoutChangeListener)
        }
    }

    private fun applyCommentText(
        context: Context, comment: CommentBean, onClickListener: LinkSpan.ClickSpanListener?,
        mTextClickListener: AtMentionHelper?
    ) {
        // Chooses one of two label resources depending on whether the media type is 4. The leading
        // space is later covered by the icon.
        val atSee = if (comment.feedMedia?.type == 4) {
            " " + ResourceUtils.getString(R.string.meitu_community_emoji)
        } else {
            " " + ResourceUtils.getString(R.string.mt_community_comment_see_pic)
        }
        nameView.text = comment.user.screen_name + ": "
        val commentText: CharSequence
        if (comment.feedMedia != null) {
            val text = comment.text
            // Width taken up by the icon plus the label, which must fit next to the trimmed text.
            val placeHolderWidth = drawable.bounds.width() + tvContent.paint.measureText(atSee)
            var sub = false
            var newText = text
            // Trim the comment until it fits on one line together with the icon and the label
            while (newText.isNotEmpty() && placeHolderWidth + tvContent.paint.measureText("$newText...") > tvContent.measuredWidth && tvContent.measuredWidth != 0) {
                newText = newText.substring(0, max(newText.length - 2, 0))
                sub = true
            }
            // The ellipsis is appended only when something was actually trimmed.
            val plainText = (if (sub) "$newText..." else newText) + atSee
            val spannable = SpannableString(plainText)
            val gifImageSpan = CenteredImageSpan(drawable)
            // The icon replaces exactly one character: the leading space of the label.
            spannable.setSpan(
                gifImageSpan,
                spannable.length - atSee.length,
                spannable.length - atSee.length + 1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // The click range covers the whole label, from the icon's character to the end of the
            // text.
            val builder = createTextBuilder(atSee, spannable.length - atSee.length, spannable.length, onClickListener)
            val gifClickSpan = LinkClickSpan(context, builder)
            val range = builder.range
            if (range != null) {
                spannable.setSpan(gifClickSpan, range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            commentText = spannable
        } else {
            commentText = comment.text
        }
        LinkTextBuilder.applyTo(tvContent, 1)
        if (mTextClickListener != null) {
            mTextClickListener.setAtText(tvContent, commentText, false, "2", 1)
        }
    }

    private fun createTextBuilder(
        content: String,
        start: Int,
        end: Int,
        listener: LinkSpan.ClickSpanListener?
    ): LinkSpan {
        // Builds a LinkSpan over [start, end) that uses one color for normal, pressed and
        // highlight states.
        val linkSpan = LinkSpan(content)
        linkSpan.range = LinkRange(start, end)
        linkSpan.textColor = Color.parseColor("#FF6187c6")
        linkSpan.pressedTextColor = Color.parseColor("#FF6187c6")
        linkSpan.highlightColor = Color.parseColor("#FF6187c6")
        linkSpan.setClickListener(listener)
        return linkSpan
    }

    /**
     * Rebuilds the text after layout, when measuredWidth is known. It then removes itself, so it
     * fires only once per registration.
     */
    private val layoutChangeListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            comment?.let {
                applyCommentText(tvContent.context, it, clickListener, textClickListener)
            }
            tvContent.removeOnLayoutChangeListener(this)
        }
    }

    companion object {

        private val simpleLayoutRes = R.layout.community_detail_comment_item_simple
        private val simpleBlackLayoutRes = R.layout.community_detail_comment_item_simple_black

        fun getSimpleLayoutRes() = simpleLayoutRes

        fun getSimpleBlackLayoutRes() = simpleBlackLayoutRes
    }
}
