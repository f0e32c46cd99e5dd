/*
 * Renders one album feed entry in a RecyclerView: a date header, the author, the text, either a
 * single cover or a grid of images, and a list of comments. Taps lead to profile prefetch, media
 * previews, comment replies and owner menus. A full bind in onBindData goes through bindMedia,
 * which lays out the grid with inflateImageLayout and setChildViews, and through updateComments;
 * non-empty payloads only add or remove one comment view or show the year divider. Grid images
 * carry their width fraction as a view tag, written by setCurrentUserId and inflateImageLayout and
 * read by bindMedia to size thumbnails, so setCurrentUserId has to run before the first bind. The
 * companion holds the layout metrics and the comment text, menu and deletion helpers; deletions
 * update the bean and post events rather than touching views.
 */
package com.renvozo.community.album.ui.detail.viewholder

import com.renvozo.community.util.showToastText
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.flexbox.FlexboxLayout
import com.renvozo.community.album.R
import com.renvozo.community.album.base.util.ImageUtils
import com.renvozo.community.album.bean.AlbumFeedBean
import com.renvozo.community.album.bean.CommentBean
import com.renvozo.community.album.ui.detail.repository.DetailFeedRepository
import com.renvozo.community.album.ui.detail.view.NoFocusImageView
import com.renvozo.community.album.ui.preview.MelveBexMediaPreviewActivity
import com.renvozo.community.album.util.DeviceUtils
import com.renvozo.community.album.util.RelativeTimeUtils
import com.renvozo.community.album.util.findActivityFromView
import com.renvozo.community.album.widget.recyclerview.RecyclerBaseHolder
import com.whinc.widget.fontview.FontTextView
import album.share.AlbumFacade
import album.share.AlbumLoginCallback
import album.share.WeakCallback
import app.album.event.CommentDeletedEvent
import app.album.event.FeedDeletedEvent
import org.greenrobot.eventbus.EventBus
import span.ClickSpanListener
import span.SpanBuilder
import span.SpanOptions
import span.TextClickListener
import ui.popup.FixedPopupMenu
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlin.math.round

/**
 * ViewHolder for a single feed entry that is also the click listener for its own avatar, name,
 * more icon, video cover, add-comment field and every grid image; those listeners are attached
 * only by setCurrentUserId and inflateImageLayout.
 */
class DetailFeedSingleViewHolder(view: View) :
    RecyclerBaseHolder<AlbumFeedBean>(view),
    View.OnClickListener {

    /**
     * These metrics are computed once, when the companion is first used, and stay fixed afterwards
     * for every holder.
     */
    companion object {

        /**
         * Horizontal space taken on the left of the media area: the content margin plus the outer
         * image margin; contentRightInset mirrors it on the right.
         */
        private val contentLeftInset: Int = DeviceUtils.getDimenPixelSize(
            R.dimen.private_album_detail_item_content_margin_left
        ) + DeviceUtils.getDimenPixelSize(R.dimen.private_album_detail_item_image_outer_margin)

        private val contentRightInset: Int = DeviceUtils.getDimenPixelSize(
            R.dimen.private_album_detail_item_content_margin_right
        ) + DeviceUtils.getDimenPixelSize(R.dimen.private_album_detail_item_image_outer_margin)

        /**
         * Gap between neighbouring images, used both as the left margin of non-first images in a
         * row and inside the column fractions below.
         */
        private val dividerSize: Int = DeviceUtils.getDimenPixelSize(
            R.dimen.private_album_detail_item_image_divider_size
        )

        /**
         * Width available to media: the row width for grid fractions, the target thumbnail width,
         * and the long side of a single cover in resizeVideoCover.
         */
        private val contentWidth: Int =
            DeviceUtils.getMinScreenSize() - contentLeftInset - contentRightInset

        // Flex basis of one image when two or three images share a row
        private val twoColumnPercent =
            ((contentWidth - dividerSize).toFloat() / 2 - 0.5f) / contentWidth
        /**
         * Worked example with contentWidth 1000 and dividerSize 10: two columns give (990 / 2 -
         * 0.5) / 1000 = 0.4945 and three give (980 / 3 - 0.5) / 1000 ≈ 0.3262. Then 2 × 494.5 + 10
         * = 999 and 3 × 326.17 + 20 ≈ 998.5 stay just under the row width, so the images of one
         * row fit on one flex line.
         */
        private val threeColumnPercent =
            ((contentWidth - dividerSize * 2).toFloat() / 3 - 0.5f) / contentWidth

        /**
         * Does nothing when the context is null or the service is not a ClipboardManager; a null
         * text is passed on as the clip content.
         */
        private fun copyToClipboard(context: Context?, text: String?) {
            (context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                ?.setPrimaryClip(ClipData.newPlainText("mtxx", text))
        }

        /**
         * Asks the repository to delete the comment and observes the result with the activity
         * found from the view as lifecycle owner; if no activity is found nothing observes the
         * result. On success the comment leaves the bean's list and a CommentDeletedEvent carries
         * the feed and comment ids to subscribers, which are left to update any views. On failure
         * the server message is shown as a toast.
         */
        private fun deleteComment(feedBean: AlbumFeedBean, view: View, deleteComment: CommentBean) {
            val data = DetailFeedRepository.destroyComment(deleteComment.feedId, deleteComment.commentId)
            view.findActivityFromView()?.let { activity ->
                data.observe(activity) { result ->
                    if (result?.isSuccess == true) {
                        removeComment(feedBean, deleteComment.commentId)
                        EventBus.getDefault().post(CommentDeletedEvent(feedBean.feedId, deleteComment.commentId))
                    } else {
                        showToastText(result?.message)
                    }
                }
            }
        }

        /**
         * Removes only the first comment with the given id, then sets commentCount to the
         * remaining list size, so the count follows the loaded list rather than being decremented.
         * An id that is not present leaves the bean unchanged.
         */
        fun removeComment(feedBean: AlbumFeedBean, commentId: Long) {
            val index = feedBean.comments.indexOfFirst { it.commentId == commentId }
            if (index != -1) {
                feedBean.comments.removeAt(index)
                feedBean.commentCount = feedBean.comments.size
            }
        }

        /**
         * Builds a popup anchored on the comment view; both items return true so the click counts
         * as handled, and any other id returns false. Delete goes through deleteComment, to which
         * the comment view only supplies the activity for observing the result.
         */
        fun showCommentMenu(feedBean: AlbumFeedBean, commentBean: CommentBean, commentView: View) {
            FixedPopupMenu(commentView.context, commentView).apply {
                menu.add(0, R.id.melveBexMenuCopy, 0, R.string.private_album_copy)
                // Only the author of a comment may delete it
                if (commentBean.user.uid == AlbumFacade.getUserId()) {
                    menu.add(0, R.id.melveBexMenuDelete, 0, R.string.private_album_delete)
                }
                setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.melveBexMenuCopy -> {
                            copyToClipboard(commentView.context, commentBean.text)
                            true
                        }
                        R.id.melveBexMenuDelete -> {
                            deleteComment(feedBean, commentView, commentBean)
                            true
                        }
                        else -> false
                    }
                }
            }.show()
        }

        /**
         * Single-item copy menu used for long presses on names, the description and comment names;
         * the text to copy is captured when the menu is built.
         */
        fun showCopyMenu(anchorView: View, copyText: String) {
            FixedPopupMenu(anchorView.context, anchorView).apply {
                menu.add(0, R.id.melveBexMenuCopy, 0, R.string.private_album_copy)
                setOnMenuItemClickListener {
                    if (it.itemId == R.id.melveBexMenuCopy) {
                        copyToClipboard(anchorView.context, copyText)
                        true
                    } else {
                        false
                    }
                }
            }.show()
        }

        /**
         * Writes "name: text" into the view, where name is the author alone or, for a reply, the
         * localized reply string built from author and reply target. It then asks SpanBuilder to
         * make the names clickable in that text. Tapping a name prefetches that user's album and
         * long-pressing it opens the copy menu for the clicked text. The two colors are the normal
         * and pressed span colors supplied by the caller.
         */
        @SuppressLint("SetTextI18n")
        fun bindCommentText(commentTv: TextView, commentBean: CommentBean, textColor: Int, pressedColor: Int) {
            val name = if (commentBean.replyUser == null) {
                commentBean.user.screenName
            } else {
                commentTv.context.getString(
                    R.string.private_album_reply,
                    commentBean.user.screenName,
                    commentBean.replyUser!!.screenName
                )
            }
            commentTv.text = "$name: ${commentBean.text}"
            val replyUser = commentBean.replyUser
            // A reply to oneself shows the same name twice, so both occurrences get the span
            val builder = SpanBuilder.from(commentTv)
                .matchCount(if (replyUser != null && commentBean.user.uid == replyUser.uid) 2 else 1)
                .addSpans(
                    listOf(
                        SpanOptions(
                            commentBean.user.screenName,
                            textColor = textColor,
                            pressedColor = pressedColor,
                            clickListener = object : ClickSpanListener {
                                override fun onClick(clickedText: String) {
                                    AlbumFacade.prefetchAlbum(commentTv.context, commentBean.user.uid)
                                }
                            },
                            longClickListener = object : TextClickListener {
                                override fun onLongClick(clickedText: String) {
                                    showCopyMenu(commentTv, clickedText)
                                }
                            }
                        )
                    )
                )
            // The reply target gets its own span only when it is a different user; for a reply to
            // oneself the author span above already covers both names.
            if (commentBean.replyUser != null && commentBean.user.uid != commentBean.replyUser?.uid) {
                builder.addSpan(
                    SpanOptions(
                        commentBean.replyUser!!.screenName,
                        textColor = textColor,
                        pressedColor = pressedColor,
                        clickListener = object : ClickSpanListener {
                            override fun onClick(clickedText: String) {
                                AlbumFacade.prefetchAlbum(commentTv.context, commentBean.replyUser!!.uid)
                            }
                        },
                        longClickListener = object : TextClickListener {
                            override fun onLongClick(clickedText: String) {
                                showCopyMenu(commentTv, clickedText)
                            }
                        }
                    )
                )
            }
            builder.build()
        }
    }

    /**
     * Shows one newly added comment without rebinding the whole list: the container is made
     * visible, a hidden child is reused or a new one inflated, and the view is tagged and given
     * its text. Reuse happens only when the container is non-empty and its last child is hidden,
     * and the first hidden child is taken, so with two visible and two hidden children the new
     * comment lands at index 2 and visible comments stay ahead of hidden ones. Inflated views get
     * their listeners here; reused ones already have them.
     */
    private fun addCommentView(bean: CommentBean) {
        itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt).visibility =
            View.VISIBLE
        // Reuse the first hidden comment view if there is one, otherwise inflate a new one
        val tv = if (itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt)
                .findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt).childCount !=
            0 && itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt)
                .getChildAt(itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt)
                    .childCount - 1).visibility != View.VISIBLE
        ) {
            itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt)
                .getChildAt((0 until itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt).childCount).first {
                    itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt).getChildAt(
                        it
                    ).visibility != View.VISIBLE
                }).apply { visibility = View.VISIBLE }
        } else {
            LayoutInflater.from(itemView.context).inflate(
                R.layout.private_album_detail_item_comment,
                itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt),
                false
            ).apply {
                itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt)
                    .addView(this)
                setCommentClickListeners(this)
            }
        }
        // The tag is what the click, long-click and removeCommentView read to find the comment, so
        // it must be set on every reused or new view.
        tv.tag = bean
        bindCommentText(
            tv as TextView,
            bean,
            primaryColor,
            lightColor
        )
    }

    /**
     * Looks up the child whose tagged CommentBean has the given id and removes that view from the
     * container rather than hiding it; children without a CommentBean tag never match and an
     * unknown id changes nothing.
     */
    private fun removeCommentView(commentId: Long) {
        val removeIndex =
            (0 until itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt).childCount)
                .indexOfFirst {
                    commentId == (itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt)
                        .getChildAt(it).tag as? CommentBean)
                        ?.commentId
                }
        if (removeIndex != -1) {
            itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt)
                .removeViewAt(removeIndex)
            // Because visible comments are kept in front, an empty container or a hidden first
            // child means no comment is shown, so the whole comment area is hidden.
            if (itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt).childCount == 0 ||
                itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt)
                    .getChildAt(0).visibility == View.GONE
            ) {
                itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt).visibility =
                    View.GONE
            }
        }
    }

    /**
     * Chinese-language locales get 年 after the year; other languages show the bare year.
     */
    private val yearSuffix =
        if (Locale.getDefault().language == Locale.CHINA.language) "年" else ""
    /**
     * Date formats are built per holder with the default locale at construction time and serve the
     * year divider, month name, day of month and the time passed to RelativeTimeUtils.
     */
    private val yearFormat = SimpleDateFormat("yyyy$yearSuffix", Locale.getDefault())
    private val monthFormat = SimpleDateFormat("MMM", Locale.getDefault())
    private val dayFormat = SimpleDateFormat("dd", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Light grey set as background on each flexbox image so the cell is visible before Glide loads
     * into it.
     */
    private val placeholderColor = Color.parseColor("#f4f4f4")
    /**
     * Shared request settings: a cross-fade on every load, center crop for grid images, and circle
     * crop with a placeholder for the avatar.
     */
    private val transitionOptions = DrawableTransitionOptions.withCrossFade()
    private val imageOptions = RequestOptions().centerCrop()
    private val avatarOptions = RequestOptions().circleCrop()
        .placeholder(R.drawable.private_album_avatar_place_holder_bg)
    /**
     * Compared with AlbumFacade.getUserId() in onBindData and onClick; when they match, the more
     * menu is offered even on feeds by other authors. It is also passed to the image preview, and
     * stays 0 until setCurrentUserId runs.
     */
    private var currentUserId = 0L

    /**
     * Asks for confirmation before deleting the whole feed. The result is observed with the
     * activity as lifecycle owner; success is announced through a FeedDeletedEvent carrying the
     * bean and failure shows the server message. The holder itself never hides or removes its
     * item, and without an activity no dialog is shown.
     */
    private fun showDeleteConfirm() {
        itemView.findActivityFromView()
            ?.let { activity ->
                AlertDialog.Builder(activity)
                    .setMessage(R.string.private_album_confirm_to_delete_feed)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        DetailFeedRepository.destroyFeed(bean).observe(activity) { result ->
                            if (result?.isSuccess == true) {
                                EventBus.getDefault().post(FeedDeletedEvent(bean))
                            } else {
                                showToastText(result?.message)
                            }
                        }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
    }

    /**
     * Reads the fraction of contentWidth an image occupies; the cast throws when the tag was never
     * set, so every image bindMedia loads must first pass through setWidthPercent.
     */
    private fun getWidthPercent(view: View): Float {
        return view.getTag(R.id.melveBexWidthPercent) as Float
    }

    /**
     * Stores the fraction under a dedicated tag key, leaving the view's plain tag free.
     */
    private fun setWidthPercent(view: View, percent: Float) {
        view.setTag(R.id.melveBexWidthPercent, percent)
    }

    /**
     * Decides how many images go into the two fixed rows of three and sizes the rest in the
     * flexbox. Counts below 9 that are not a multiple of three use only the flexbox (5 → 5 flex
     * images). A multiple of three below 9 fills the first row and leaves the rest to the flexbox
     * (6 → 3). Nine or more fill both rows and leave count - 6 (9 → 3, 11 → 5). A flexbox left
     * with no images is hidden.
     */
    @Suppress("UselessCallOnNotNull")
    private fun inflateImageLayout() {
        val count = bean.medias.count()
        // The fixed rows of three take the first images, the rest go into the flexbox
        val newCount = when {
            count < 9 && count % 3 != 0 -> {
                itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree1).visibility =
                    View.GONE
                itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree2).visibility =
                    View.GONE
                count
            }
            else -> {
                itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree1).visibility =
                    View.VISIBLE
                if (count >= 9) {
                    itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree2).visibility =
                        View.VISIBLE
                    count - 6
                } else {
                    itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree2).visibility =
                        View.GONE
                    count - 3
                }
            }
        }
        itemView.findViewById<FlexboxLayout>(R.id.melveBexDetailSingleImageFbl).visibility =
            if (newCount == 0) View.GONE else View.VISIBLE
        // Each flexbox image, reused or inflated, gets the placeholder background, the holder as
        // click listener, and a flex basis and left margin for its index; hideExist is true, so
        // reused children are reconfigured as well.
        setChildViews(
            itemView.findViewById<FlexboxLayout>(R.id.melveBexDetailSingleImageFbl),
            newCount,
            R.layout.private_album_detail_item_image,
            true
        ) { view, index ->
            view.setBackgroundColor(placeholderColor)
            view.setOnClickListener(this@DetailFeedSingleViewHolder)
            // Inflating with the flexbox as root gives FlexboxLayout.LayoutParams, which this cast
            // depends on.
            val params = view.layoutParams as FlexboxLayout.LayoutParams
            // The layout is chosen by the total count, not the flexbox count. With 5 images,
            // indices 0 and 1 form a half-width row and 2 to 4 a third-width row. With 7, indices
            // 0 to 3 form two half-width rows and 4 to 6 a third-width row. With 8, one half-width
            // pair is followed by two rows of three. A zero left margin marks the first image of
            // each row; every other image is pushed right by dividerSize.
            when (count) {
                2, 4 -> {
                    params.flexBasisPercent =
                        twoColumnPercent
                    params.leftMargin =
                        if (index % 2 == 0) 0
                        else dividerSize
                }
                5 -> {
                    params.flexBasisPercent =
                        if (index < 2) twoColumnPercent
                        else threeColumnPercent
                    params.leftMargin =
                        if (index == 0 || index == 2) 0
                        else dividerSize
                }
                7 -> {
                    params.flexBasisPercent =
                        if (index < 4) twoColumnPercent
                        else threeColumnPercent
                    params.leftMargin =
                        if (index == 0 || index == 2 || index == 4) 0
                        else dividerSize
                }
                8 -> {
                    params.flexBasisPercent =
                        if (index < 2) twoColumnPercent
                        else threeColumnPercent
                    params.leftMargin =
                        if (index == 0 || index == 2 || index == 5) 0
                        else dividerSize
                }
                else -> {
                    // Any other count, such as a remainder after the fixed rows (6 → 3 flex
                    // images, 12 → 6), gets rows of three, and a new row starts at every index
                    // divisible by 3.
                    params.flexBasisPercent = threeColumnPercent
                    params.leftMargin = if (index % 3 == 0) 0 else dividerSize
                }
            }
            // Recorded so bindMedia can request a thumbnail of round(percent × contentWidth)
            // pixels for this image.
            setWidthPercent(view, params.flexBasisPercent)
        }
    }

    /**
     * Makes the parent show exactly count children of the given layout, reusing existing ones
     * before inflating. The first min(childCount, count) children are made visible and are passed
     * to itemFun only when hideExist is true. Surplus children have their Glide request cleared
     * and are hidden, not removed. Missing ones are inflated with the parent as root, passed to
     * itemFun with their final index and appended. Example: 4 children and count 2 hides indices 2
     * and 3; 1 child and count 3 inflates indices 1 and 2.
     */
    private fun setChildViews(
        parent: ViewGroup,
        count: Int,
        layout: Int,
        hideExist: Boolean,
        itemFun: ((View, Int) -> Unit)?
    ) {
        val childCount = parent.childCount
        val min = min(childCount, count)
        repeat(min) {
            val child = parent.getChildAt(it)
            child.visibility = View.VISIBLE
            if (hideExist) {
                itemFun?.invoke(child, it)
            }
        }
        when {
            childCount > count -> {
                repeat(childCount - count) {
                    // Clearing cancels any pending load into the view, so a hidden view does not
                    // later receive a picture meant for an earlier item.
                    Glide.with(itemView)
                        .clear(parent.getChildAt(count + it))
                    parent.getChildAt(count + it).visibility = View.GONE
                }
            }
            childCount < count -> {
                repeat(count - childCount) {
                    val newView = LayoutInflater.from(itemView.context).inflate(
                        layout,
                        parent,
                        false
                    )
                    // itemFun runs before addView, so configuration such as layout params is in
                    // place when the view is attached.
                    itemFun?.invoke(newView, childCount + it)
                    parent.addView(newView)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Both listeners read the comment from the view's tag at click time, so a reused view always
     * acts on the comment it currently shows. A tap opens a reply to that comment; a long press
     * opens the copy/delete menu for the holder's current bean.
     */
    private fun setCommentClickListeners(view: View) {
        view.setOnClickListener {
            view.tag.let { it as CommentBean }.let {
                openCommentReply(it)
            }
        }
        view.setOnLongClickListener {
            showCommentMenu(bean, view.tag as CommentBean, view)
            true
        }
    }

    /**
     * Runs the reply flow only after login, using the activity found from the item view; the
     * add-comment field passes null, a tapped comment passes its CommentBean. Without an activity
     * nothing happens.
     */
    private fun openCommentReply(comment: CommentBean?) {
        itemView.findActivityFromView()?.let { activity ->
            AlbumFacade.runAfterLogin(activity, ShareToCommunityTask(activity, bean, comment))
        }
    }

    /**
     * Starts the media preview at the given position of bean.medias together with currentUserId;
     * the view event is reported even when no activity is found.
     */
    private fun openImagePreview(index: Int) {
        itemView.findActivityFromView()?.let {
            MelveBexMediaPreviewActivity.startWithFeed(it, bean, index, currentUserId)
        }
        AlbumFacade.reportEvent(
            "private_album_content_picture_view",
            mapOf(
                "album_id" to bean.albumId.toString(),
                "user_id" to bean.user.uid.toString(),
                "content_id" to bean.feedId.toString(),
                "show_type" to "1"
            )
        )
    }

    /**
     * Starts the preview with only the feed, without a position or user id, then reports a view
     * event.
     */
    private fun openVideoPreview() {
        itemView.findActivityFromView()?.let {
            MelveBexMediaPreviewActivity.startWithFeed(it, bean)
        }
        AlbumFacade.reportEvent(
            "private_album_content_picture_view",
            mapOf(
                "album_id" to bean.albumId.toString(),
                "user_id" to bean.user.uid.toString(),
                "content_id" to bean.feedId.toString(),
                "show_type" to "1"
            )
        )
    }

    /**
     * Rebinds the whole comment area from bean.comments. The area is hidden when either the count
     * or the loaded list is empty, so a feed with a positive count but no loaded comments shows
     * none. Otherwise setChildViews brings the container to one visible child per comment and
     * gives new children their listeners; because hideExist is false, reused children keep the
     * listeners set earlier.
     */
    private fun updateComments() {
        if (bean.commentCount == 0 || bean.comments.isEmpty()) {
            itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt).visibility =
                View.GONE
        } else {
            itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt).visibility =
                View.VISIBLE
            setChildViews(
                itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt),
                bean.comments.size,
                R.layout.private_album_detail_item_comment,
                false
            ) { view, _ ->
                setCommentClickListeners(view)
            }
            // Children are bound and retagged in list order, so index i of the container shows
            // bean.comments[i]; the cast expects each comment layout's root to be a TextView.
            repeat(bean.comments.size) {
                (
                    itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt).getChildAt(
                        it
                    ) as TextView
                    ).apply {
                    tag = bean.comments[it]
                    bindCommentText(
                        this,
                        bean.comments[it],
                        primaryColor,
                        lightColor
                    )
                }
            }
        }
    }

    /**
     * Sizes the single cover so its longer side equals contentWidth, keeping the aspect ratio with
     * integer division. For 720×1280 with contentWidth 1000, the height is 1000 and the width 1000
     * × 720 / 1280 = 562; for 1920×1080 the width is 1000 and the height 562. A zero width or
     * height falls back to wrap_content, which also avoids dividing by zero.
     */
    private fun resizeVideoCover() {
        if (bean.media.width == 0 || bean.media.height == 0) {
            itemView.findViewById<ImageView>(R.id.melveBexDetailSingleVideoCoverIv).layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            itemView.findViewById<ImageView>(R.id.melveBexDetailSingleVideoCoverIv).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else if (bean.media.width <= bean.media.height) {
            itemView.findViewById<ImageView>(R.id.melveBexDetailSingleVideoCoverIv).layoutParams.height = contentWidth
            itemView.findViewById<ImageView>(R.id.melveBexDetailSingleVideoCoverIv).layoutParams.width = contentWidth * bean.media.width / bean.media.height
        } else {
            itemView.findViewById<ImageView>(R.id.melveBexDetailSingleVideoCoverIv).layoutParams.width = contentWidth
            itemView.findViewById<ImageView>(R.id.melveBexDetailSingleVideoCoverIv).layoutParams.height = contentWidth * bean.media.height / bean.media.width
        }
    }

    /**
     * Picks the presentation from bean.media.type: 1 shows images, 2 shows a cover with the mark
     * view, and any other type hides the media card. The card is made visible first, so each
     * branch only has to hide it where needed.
     */
    private fun bindMedia() {
        itemView.findViewById<CardView>(R.id.melveBexDetailSingleMediaLyt).visibility = View.VISIBLE
        when (bean.media.type) {
            1 -> {
                when (bean.medias.size) {
                    0 -> {
                        itemView.findViewById<CardView>(R.id.melveBexDetailSingleMediaLyt).visibility = View.GONE
                    }
                    // A single image reuses the cover view, sized by resizeVideoCover and without
                    // the mark, and loads a thumbnail of bean.media at contentWidth.
                    1 -> {
                        itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleImageLyt).visibility = View.GONE
                        itemView.findViewById<CardView>(R.id.melveBexDetailSingleVideoLyt).visibility = View.VISIBLE
                        itemView.findViewById<ImageView>(R.id.melveBexDetailSingleVideoMarkIv).visibility = View.GONE
                        resizeVideoCover()
                        Glide.with(itemView)
                            .load(
                                ImageUtils.appendThumbSuffix(
                                    bean.media.url,
                                    contentWidth
                                )
                            )
                            .transition(transitionOptions)
                            .into(itemView.findViewById<ImageView>(R.id.melveBexDetailSingleVideoCoverIv))
                    }
                    else -> {
                        itemView.findViewById<CardView>(R.id.melveBexDetailSingleVideoLyt).visibility = View.GONE
                        itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleImageLyt).visibility = View.VISIBLE
                        inflateImageLayout()
                        // Images are matched to views in child order: each visible group inside
                        // the image container, and each visible ImageView in it, takes the next
                        // entry of bean.medias. onClick rebuilds a position by counting three per
                        // visible fixed row before the flexbox, so the two agree only while the
                        // container lists the rows before the flexbox.
                        var mediaIndex = 0
                        repeat(
                            itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleImageLyt).childCount
                        ) {
                            (
                                itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleImageLyt).getChildAt(
                                    it
                                ) as ViewGroup
                                ).let { group ->
                                if (group.visibility == View.VISIBLE) {
                                    repeat(group.childCount) { index ->
                                        group.getChildAt(index).let { child ->
                                            if (child is ImageView && child.visibility == View.VISIBLE) {
                                                // Thumbnail edge in pixels from the stored fraction:
                                                // a three-column image at about 0.3262 of a
                                                // 1000-pixel row requests round(326.17) = 326.
                                                val widthSize = round(
                                                    getWidthPercent(child).times(
                                                        contentWidth.toFloat()
                                                    )
                                                ).toInt()
                                                Glide.with(itemView)
                                                    .load(
                                                        ImageUtils.appendSquareThumbSuffix(
                                                            bean.medias[mediaIndex].url,
                                                            widthSize
                                                        )
                                                    )
                                                    .apply(imageOptions)
                                                    .transition(transitionOptions)
                                                    .into(child)
                                                // Advancing only on visible images keeps mediaIndex
                                                // aligned with bean.medias, because
                                                // inflateImageLayout makes the visible image count
                                                // equal the media count.
                                                mediaIndex++
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Type 2 always shows the cover from getCoverUrl with the mark, whatever bean.medias
            // holds.
            2 -> {
                itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleImageLyt).visibility = View.GONE
                itemView.findViewById<CardView>(R.id.melveBexDetailSingleVideoLyt).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.melveBexDetailSingleVideoMarkIv).visibility = View.VISIBLE
                resizeVideoCover()
                Glide.with(itemView)
                    .load(bean.media.getCoverUrl())
                    .transition(transitionOptions)
                    .into(itemView.findViewById<ImageView>(R.id.melveBexDetailSingleVideoCoverIv))
            }
            else -> {
                itemView.findViewById<CardView>(R.id.melveBexDetailSingleMediaLyt).visibility = View.GONE
            }
        }
    }

    /**
     * Single dispatcher for every view that setCurrentUserId or inflateImageLayout registered with
     * the holder.
     */
    @Suppress("UselessCallOnNotNull")
    override fun onClick(v: View) {
        when (v.id) {
            R.id.melveBexDetailSingleNameTv, R.id.melveBexDetailSingleAvatarIv -> {
                AlbumFacade.run { prefetchAlbum(itemView.context, bean.user.uid) }
            }
            R.id.melveBexDetailSingleMoreIv -> {
                // The same condition decides whether the more icon is visible: the feed's author,
                // or a viewer whose currentUserId matches the logged-in id, gets the menu; anyone
                // else gets nothing.
                if (bean.user.uid == AlbumFacade.getUserId() || currentUserId == AlbumFacade.getUserId()) {
                    itemView.context?.let { context ->
                        PopupMenu(
                            context, itemView.findViewById<NoFocusImageView>(R.id.melveBexDetailSingleMoreIv)
                        ).apply {
                            // Delete is offered to everyone who passes the check above; sharing to
                            // the community is offered only to the feed's author.
                            menu.add(0, R.id.melveBexMenuDelete, 0, R.string.private_album_delete)
                            if (bean.user.uid == AlbumFacade.getUserId()) {
                                menu.add(
                                    0,
                                    R.id.melveBexMenuShareToCommunity,
                                    0,
                                    R.string.private_album_share_to_community
                                )
                            }
                            setOnMenuItemClickListener {
                                return@setOnMenuItemClickListener when (it.itemId) {
                                    R.id.melveBexMenuDelete -> {
                                        showDeleteConfirm()
                                        true
                                    }
                                    R.id.melveBexMenuShareToCommunity -> {
                                        // The cast expects the item view's context to be an
                                        // Activity itself.
                                        AlbumFacade.openAlbumFeed(
                                            itemView.context as Activity,
                                            bean
                                        )
                                        AlbumFacade.reportEvent("private_album_album_publish_click", mapOf("album_id" to bean.albumId.toString()))
                                        true
                                    }
                                    else -> false
                                }
                            }
                        }.show()
                    }
                }
            }
            // Type 1 uses this view for the single-image layout, so a tap opens the image preview
            // at position 0; any other type opens the video preview.
            R.id.melveBexDetailSingleVideoCoverIv -> {
                if (bean.media.type == 1) {
                    openImagePreview(0)
                } else {
                    openVideoPreview()
                }
            }
            R.id.melveBexDetailSingleAddCommentTv -> {
                openCommentReply(null)
            }
            // Fixed-row images share their ids across both rows, so the row is told apart by the
            // parent's id.
            R.id.imageView1, R.id.imageView2, R.id.imageView3 -> {
                // Images in the second row of three come after the first three
                val index =
                    (v.parent as? ViewGroup)?.indexOfChild(v)!!.let {
                        if ((v.parent as? View)?.id == R.id.melveBexDetailSingleImageThree2) {
                            it + 3
                        } else {
                            it
                        }
                    }
                openImagePreview(index)
            }
            else -> {
                // Remaining taps are treated as flexbox images; a view not in the flexbox gives -1
                // and is ignored. Otherwise three positions are added per visible fixed row, so
                // with 12 images flex index 1 becomes 7, and with 7 images, where no row is shown,
                // flex index 4 stays 4.
                itemView.findViewById<FlexboxLayout>(R.id.melveBexDetailSingleImageFbl).indexOfChild(
                    v
                ).let {
                    if (it != -1) {
                        var handledIndex = it
                        if (itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree1).visibility == View.VISIBLE) {
                            handledIndex += 3
                        }
                        if (itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree2).visibility == View.VISIBLE) {
                            handledIndex += 3
                        }
                        openImagePreview(handledIndex)
                    }
                }
            }
        }
    }

    /**
     * Full bind when payloads are empty, partial update otherwise; createTime is in seconds and is
     * multiplied by 1000 for Date and DateUtils.
     */
    override fun onBindData() {
        if (payloads.isEmpty()) {
            Date(bean.createTime * 1000L).let {
                itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleYearDividerLyt).visibility =
                    if (bean.showYearDivider) View.VISIBLE else View.GONE
                if (bean.showYearDivider) {
                    itemView.findViewById<TextView>(R.id.melveBexDetailSingleYearTv).text = yearFormat.format(it)
                }
                // Today and yesterday replace month and day with one word in the month view;
                // yesterday is detected by moving the timestamp one day forward and checking
                // whether that lands today.
                if (DateUtils.isToday(bean.createTime * 1000L)) {
                    itemView.findViewById<TextView>(R.id.melveBexDetailSingleMonthTv).visibility = View.VISIBLE
                    itemView.findViewById<FontTextView>(R.id.melveBexDetailSingleDayTv).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.melveBexDetailSingleMonthTv).text =
                        itemView.resources.getString(R.string.private_album_today)
                } else if (DateUtils.isToday(bean.createTime * 1000L + DateUtils.DAY_IN_MILLIS)) {
                    itemView.findViewById<TextView>(R.id.melveBexDetailSingleMonthTv).visibility = View.VISIBLE
                    itemView.findViewById<FontTextView>(R.id.melveBexDetailSingleDayTv).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.melveBexDetailSingleMonthTv).text =
                        itemView.resources.getString(R.string.private_album_yesterday)
                } else {
                    itemView.findViewById<TextView>(R.id.melveBexDetailSingleMonthTv).visibility = View.VISIBLE
                    itemView.findViewById<FontTextView>(R.id.melveBexDetailSingleDayTv).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.melveBexDetailSingleMonthTv).text = monthFormat.format(it)
                    itemView.findViewById<FontTextView>(R.id.melveBexDetailSingleDayTv).text = dayFormat.format(it)
                }
            }
            // All three formatter arguments of formatRelativeTime get the same HH:mm format.
            itemView.findViewById<TextView>(R.id.melveBexDetailSingleTimeTv).text =
                RelativeTimeUtils.formatRelativeTime(
                    bean.createTime,
                    false,
                    timeFormat,
                    timeFormat,
                    timeFormat
                )
            // Avatar thumbnail requested at 32 dp and circle-cropped.
            Glide.with(itemView)
                .load(
                    ImageUtils.appendDpThumbSuffix(
                        bean.user.avatarUrl,
                        32
                    )
                )
                .apply(avatarOptions)
                .transition(transitionOptions)
                .into(itemView.findViewById<ImageView>(R.id.melveBexDetailSingleAvatarIv))
            itemView.findViewById<TextView>(R.id.melveBexDetailSingleNameTv).text = bean.user.screenName
            itemView.findViewById<TextView>(R.id.melveBexDetailSingleDescTv).text = bean.text
            // An empty or null text hides the description.
            itemView.findViewById<TextView>(R.id.melveBexDetailSingleDescTv).visibility =
                if (bean.text.isNullOrEmpty()) View.GONE
                else View.VISIBLE
            itemView.findViewById<NoFocusImageView>(R.id.melveBexDetailSingleMoreIv).visibility =
                if (bean.user.uid == AlbumFacade.getUserId() || currentUserId == AlbumFacade.getUserId()) View.VISIBLE
                else View.GONE
            // bindMedia reads the width tags on the fixed-row images, so this full bind depends on
            // setCurrentUserId having run.
            bindMedia()
            updateComments()
        } else {
            // Payloads are applied in order. A CommentItem appends one comment view; a
            // PlaceholderItem turns the year divider on and marks it in the bean, so later full
            // binds keep it; a TimestampItem removes the comment view whose id equals its value.
            // None of them change bean.comments.
            repeat(payloads.size) {
                when (val item = payloads[it]) {
                    is CommentItem -> {
                        addCommentView(item.comment)
                    }
                    is PlaceholderItem -> {
                        bean.showYearDivider = true
                        itemView.findViewById<TextView>(R.id.melveBexDetailSingleYearTv).text =
                            yearFormat.format(Date(bean.createTime * 1000L))
                        itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleYearDividerLyt).visibility =
                            View.VISIBLE
                    }
                    is TimestampItem -> {
                        removeCommentView(item.timestamp)
                    }
                }
            }
        }
    }

    /**
     * Stores the id used in the more-menu checks and performs the wiring the binds depend on. This
     * covers click listeners on header, cover, add-comment field and the six fixed-row images,
     * long-press copy on name and description, width tags on the fixed-row images, and listeners
     * plus hidden state on comment views already in the container. It must run before the first
     * bind.
     */
    @Suppress("UselessCallOnNotNull")
    fun setCurrentUserId(currentUserId: Long) {
        this.currentUserId = currentUserId
        itemView.findViewById<TextView>(R.id.melveBexDetailSingleNameTv).setOnClickListener(this)
        itemView.findViewById<ImageView>(R.id.melveBexDetailSingleAvatarIv).setOnClickListener(this)
        itemView.findViewById<NoFocusImageView>(R.id.melveBexDetailSingleMoreIv).setOnClickListener(this)
        itemView.findViewById<ImageView>(R.id.melveBexDetailSingleVideoCoverIv).setOnClickListener(this)
        itemView.findViewById<TextView>(R.id.melveBexDetailSingleAddCommentTv).setOnClickListener(this)
        itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree1).findViewById<ImageView>(R.id.imageView1).setOnClickListener(this)
        itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree1).findViewById<ImageView>(R.id.imageView2).setOnClickListener(this)
        itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree1).findViewById<ImageView>(R.id.imageView3).setOnClickListener(this)
        itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree2).findViewById<ImageView>(R.id.imageView1).setOnClickListener(this)
        itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree2).findViewById<ImageView>(R.id.imageView2).setOnClickListener(this)
        itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree2).findViewById<ImageView>(R.id.imageView3).setOnClickListener(this)
        itemView.findViewById<TextView>(R.id.melveBexDetailSingleNameTv).setOnLongClickListener {
            showCopyMenu(itemView.findViewById<TextView>(R.id.melveBexDetailSingleNameTv), itemView.findViewById<TextView>(R.id.melveBexDetailSingleNameTv).text.toString())
            true
        }
        itemView.findViewById<TextView>(R.id.melveBexDetailSingleDescTv).setOnLongClickListener {
            showCopyMenu(it, (it as TextView).text.toString())
            true
        }
        // Each fixed row's first image is given 0.666f and the other two threeColumnPercent;
        // bindMedia turns these into thumbnail widths.
        itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree1).let {
            it.findViewById<ImageView>(R.id.imageView1).let { iv ->
                setWidthPercent(iv, 0.666f)
            }
            it.findViewById<ImageView>(R.id.imageView2).let { iv ->
                setWidthPercent(iv, threeColumnPercent)
            }
            it.findViewById<ImageView>(R.id.imageView3).let { iv ->
                setWidthPercent(iv, threeColumnPercent)
            }
        }
        itemView.findViewById<View>(R.id.melveBexDetailSingleImageThree2).let {
            it.findViewById<ImageView>(R.id.imageView1).let { iv ->
                setWidthPercent(iv, 0.666f)
            }
            it.findViewById<ImageView>(R.id.imageView2).let { iv ->
                setWidthPercent(iv, threeColumnPercent)
            }
            it.findViewById<ImageView>(R.id.imageView3).let { iv ->
                setWidthPercent(iv, threeColumnPercent)
            }
        }
        // Comment views already present get listeners and are hidden, so updateComments and
        // addCommentView start from views they can reuse.
        repeat(itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt).childCount) {
            setCommentClickListeners(itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt).getChildAt(it))
            itemView.findViewById<LinearLayout>(R.id.melveBexDetailSingleCommentLyt).getChildAt(it).visibility =
                View.GONE
        }
    }

    /**
     * Callback handed to AlbumFacade.runAfterLogin; the activity goes to WeakCallback and comes
     * back as the argument of onTargetReady.
     */
    class ShareToCommunityTask(
        ref: FragmentActivity,
        private val bean: AlbumFeedBean,
        private val comment: CommentBean?
    ) : WeakCallback<FragmentActivity>(ref) {
        /**
         * When the target is ready, a login is started with an empty callback.
         */
        override fun onTargetReady(ref: FragmentActivity) {
            AlbumFacade.login(ref, object : AlbumLoginCallback {})
        }
    }
}
