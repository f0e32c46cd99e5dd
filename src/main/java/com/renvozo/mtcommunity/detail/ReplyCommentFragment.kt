/*
 * Shows a comment composer over the host screen and sends either a top-level comment on a feed or
 * a reply to a comment or reply. The companion launcher adds the fragment to comment_container
 * under one tag, passing the feed, target ids and reply user as arguments. onCreate keeps the
 * target ids and an unsent draft in companion fields that outlive each instance. A hosted
 * CommentEmojiFragment collects input, and its submit passes a login and phone-binding gate, then
 * sendImageOrEmoticon, which uploads or shrinks images as needed, then sendMedia. sendMedia calls
 * CommentApi with CommentSendCallback or ReplySendCallback, which clear the draft, post events and
 * remove the fragment.
 */
package com.renvozo.mtcommunity.detail

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import app.async.BackgroundExecutor
import app.bitmap.BitmapUtil
import app.image2.ImageUtils
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.common.bean.ReplyBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.CommentEvent
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.emoji.CommentEmojiFragment
import com.renvozo.mtcommunity.emoji.EmojiActionBarFragment
import com.renvozo.mtcommunity.emoji.ImageEmoticonBean
import com.renvozo.mtcommunity.emoji.widget.EmojiEditText
import com.renvozo.mtcommunity.emoji.widget.EmojiRelativeLayout
import com.renvozo.mtcommunity.publish.PuffUploader
import com.renvozo.puff.PuffBean
import com.renvozo.puff.PuffFileType
import com.renvozo.puff.PuffModels
import com.renvozo.puff.meitu.UploadReportUtils
import com.renvozo.pug.core.PugLog
import com.renvozo.util.BindPhoneUtil
import device.puff.PuffStatistics
import feedback.ProgressFragment
import api.requests.CommentApi
import events.EventDispatcher
import toast.ToastUtil
import files.FileUtils
import util.UriPathResolver

class ReplyCommentFragment : ProgressFragment() {
    /**
     * Feed being commented on, read from the "KEY_FEED" argument; sendMedia sends nothing while it
     * is null, and increaseCommentCount changes its comment_count in place.
     */
    protected var feedBean: FeedBean? = null
        private set
    /**
     * Set by onBoardHide and reset by onStop; onBoardShow saves the draft and dismisses only while
     * it is true, so a show callback before the first hide does not close the fragment.
     */
    private var keyboardShown = false
    /**
     * Origin code from "KEY_FROM" (0 when absent), passed unchanged to every create-comment
     * request.
     */
    private var from = 0
    protected var emojiFragment: CommentEmojiFragment? = null
        private set
    protected var keyboardContainer: View? = null
        private set
    /**
     * When true, the next onResume opens the emoji board after 150 ms instead of on the next
     * posted frame; set by onStop and when login is required.
     */
    private var needsDelayedLayout = false
    /**
     * Target user from "KEY_REPLY_USER"; non-null means the input hint names this user and the
     * entry is reported as not top-level.
     */
    private var replyUser: UserBean? = null
    private var emojiLayout: EmojiRelativeLayout? = null
    /**
     * Outside listener told about board hide and show; the launcher sets it, and it may be null.
     */
    private var emojiListener: EmojiActionBarFragment.EmojiBoardListener? = null

    fun setBoardListener(listener: EmojiActionBarFragment.EmojiBoardListener?) {
        emojiListener = listener
    }

    /**
     * False when the fragment has no arguments or the flag was never put.
     */
    private fun isBlackMode(): Boolean {
        val bundle = arguments
        return bundle != null && bundle.getBoolean("KEY_BLACK_MODE")
    }

    /**
     * Both empty ids and the "-1" that CommentSendCallback receives count as invalid, so reporting
     * for a top-level comment passes true here.
     */
    private fun isInvalidId(id: String?): Boolean {
        return TextUtils.isEmpty(id) || "-1" == id
    }

    /**
     * Precondition: emojiLayout is set and sits in a FrameLayout, otherwise the cast fails. The
     * params are reassigned only when the margin changes, so repeated inset dispatches with the
     * same bottom value do not request a new layout.
     */
    private fun applyBottomMargin(bottomMargin: Int) {
        val layoutParams = emojiLayout?.layoutParams as FrameLayout.LayoutParams

        if (layoutParams.bottomMargin != bottomMargin) {
            layoutParams.bottomMargin = bottomMargin
            emojiLayout?.layoutParams = layoutParams
        }
    }

    /**
     * Uploads a local image with the current user's uid and session key, then sends the resulting
     * remote URL through sendMedia. deleteAfterUpload is true only for temporary scaled copies, so
     * the user's original file is never deleted here.
     */
    private fun uploadImage(text: String, path: String, deleteAfterUpload: Boolean) {
        val sessionKey = AccountLoginHelper.getSessionKey()
        PuffUploader.startUpload(
            "xiuxiu",
            path,
            PuffFileType.PHOTO,
            AccountLoginHelper.getCurrentUid().toString(),
            sessionKey
        ).execute(object : PuffModels.UploadCallback {
            override fun onStart(puffBean: PuffBean) {
            }

            override fun onProgress(key: String, progress: Long, speed: Double) {
            }

            // Upload report data is handed to dispatchResult on both success and failure; progress
            // is hidden before the comment request starts, and sendMedia shows its own progress
            // again.
            override fun onComplete(uploadResult: PuffModels.UploadResult?, statistics: PuffStatistics) {
                val isSuccess = uploadResult?.isSuccess() == true
                if (!isSuccess) {
                    if (deleteAfterUpload) {
                        FileUtils.delete(path)
                    }
                    hideProgress()
                    // Code -2 is only logged with the "cancel by user" message; no other failure
                    // is logged here, and no toast is shown for any failure.
                    if (uploadResult?.error != null && uploadResult.error.code == -2) {
                        PugLog.recordLevel1Format(
                            "ReplyCommentFragemnt",
                            "cancel by user " + uploadResult.error.message
                        )
                    }
                } else {
                    hideProgress()
                    // Type 1 marks an uploaded photo; resolveMediaType maps any type other than 4
                    // to the photo codes 1 or 3.
                    val feedMedia = FeedMedia()
                    feedMedia.setUrl(uploadResult?.response?.toString())
                    feedMedia.setType(1)
                    // Dimensions must be read before the temporary file is deleted a few lines
                    // below; if they cannot be read, the media is sent without width and height.
                    val imageSizeWithExif = BitmapUtil.getImageSizeWithExif(path)
                    if (imageSizeWithExif != null) {
                        feedMedia.setWidth(imageSizeWithExif[0])
                        feedMedia.setHeight(imageSizeWithExif[1])
                    }
                    if (deleteAfterUpload) {
                        FileUtils.delete(path)
                    }
                    sendMedia(text, feedMedia, false)
                }
                PuffUploader.dispatchResult(path, UploadReportUtils.toReportJson(statistics))
            }
        })
    }

    /**
     * Broadcasts the feed's new total comment count so other screens showing the same feed can
     * update; the value is the absolute total, not a delta.
     */
    protected fun postFeedCommentCountEvent(feedId: String, commentCount: Long) {
        val feedEvent = FeedEvent(3)
        feedEvent.feedId = feedId
        feedEvent.comment_count = commentCount
        EventDispatcher.getDefault().post(feedEvent)
    }

    /**
     * Wraps a created comment in a CommentEvent of the given type for app-wide listeners.
     */
    protected fun postCommentEvent(type: Int, commentBean: CommentBean) {
        var commentEvent = CommentEvent(type)
        commentEvent.commentBean = commentBean
        EventDispatcher.getDefault().post(commentEvent)
    }

    /**
     * Same as postCommentEvent, but carries a reply so listeners can insert it under its parent.
     */
    protected fun postReplyEvent(type: Int, replyBean: ReplyBean) {
        var commentEvent = CommentEvent(type)
        commentEvent.replyBean = replyBean
        EventDispatcher.getDefault().post(commentEvent)
    }

    /**
     * Chooses the request target from the companion cache. With no cachedCommentId it creates a
     * top-level comment with a null parent. With only cachedCommentId it replies to that comment.
     * With cachedReplyId too it replies to that reply. Nothing is sent when the text is empty and
     * there is no media, or when the fragment is not attached.
     */
    protected fun sendMedia(text: String?, feedMedia: FeedMedia?, isEmoticon: Boolean) {
        getActivitySafely() ?: return
        val isTextEmpty = TextUtils.isEmpty(text)
        if (!isTextEmpty || feedMedia != null) {
            if (!(getActivitySafely() == null || !isAdded)) {
                showProcessing()
                val commentApi = CommentApi()
                val resolveMediaType = resolveMediaType(text, feedMedia)
                feedBean?.let {
                    if (TextUtils.isEmpty(cachedCommentId)) {
                        // The second argument is true only for a top-level comment, matching the
                        // isInvalidId flag later reported by CommentSendCallback.
                        FeedEventReporter.reportCommentPublishClick(it, true, resolveMediaType)
                        commentApi.createCommentWithMedia(
                            it.feed_id,
                            text,
                            null,
                            feedMedia,
                            it.code,
                            it.feed_distance,
                            from,
                            false,
                            it.medias.size,
                            isEmoticon,
                            CommentSendCallback("-1", it.feed_id, resolveMediaType)
                        )
                    } else {
                        FeedEventReporter.reportCommentPublishClick(it, false, resolveMediaType)
                        // A cached reply id takes priority over the comment id as the request
                        // parent, so replying to a reply targets that reply directly.
                        if (TextUtils.isEmpty(cachedReplyId)) {
                            commentApi.createCommentWithMedia(
                                it.feed_id,
                                text,
                                cachedCommentId,
                                feedMedia,
                                it.code,
                                it.feed_distance,
                                from,
                                false,
                                it.medias.size,
                                isEmoticon,
                                ReplySendCallback(
                                    cachedCommentId,
                                    it.feed_id,
                                    resolveMediaType
                                )
                            )
                        } else {
                            commentApi.createCommentWithMedia(
                                it.feed_id,
                                text,
                                cachedReplyId,
                                feedMedia,
                                it.code,
                                it.feed_distance,
                                from,
                                false,
                                it.medias.size,
                                isEmoticon,
                                ReplySendCallback(cachedReplyId, it.feed_id, resolveMediaType)
                            )
                        }
                    }
                }
            }
        } else {
            return
        }
    }

    /**
     * Example: comment_count 12 with delta 1 stores 13 on the shared FeedBean and posts 13 for its
     * feed id, or for an empty id when feed_id is null.
     */
    private fun increaseCommentCount(delta: Int) {
        val feedBean = feedBean ?: return
        val newCount = feedBean.comment_count + delta
        feedBean.comment_count = newCount
        postFeedCommentCountEvent(feedBean.feed_id.orEmpty(), newCount)
    }

    /**
     * Source code for failure reports, built from raw input before upload. Text with image gives
     * 1, text with emoticon 2, image alone 3, emoticon alone 4, and text only or nothing gives 0.
     * Image wins when both are present, e.g. text "hi", a uri and an emoticon give 1.
     */
    private fun resolveSourceType(text: String?, uri: Uri?, imageEmoticonBean: ImageEmoticonBean?): Int {
        return if (TextUtils.isEmpty(text)) {
            if (uri != null) {
                3
            } else if (imageEmoticonBean == null) {
                0
            } else {
                4
            }
        } else if (uri != null) {
            1
        } else if (imageEmoticonBean == null) {
            0
        } else {
            2
        }
    }

    /**
     * Same codes as resolveSourceType, but from the built media: type 4 (emoticon) gives 2 with
     * text or 4 without, any other type gives 1 with text or 3 without. Text only or no media
     * gives 0, e.g. empty text with a type 1 photo gives 3.
     */
    private fun resolveMediaType(text: String?, feedMedia: FeedMedia?): Int {
        return if (TextUtils.isEmpty(text) && feedMedia != null) {
            if (feedMedia.type == 4) 4 else 3
        } else if (TextUtils.isEmpty(text) || feedMedia == null) {
            0
        } else if (feedMedia.type == 4) 2 else 1
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // getHostActivity() must be non-null at creation, otherwise this line throws.
        getHostActivity()!!.window.setSoftInputMode(32)
        val arguments = arguments
        if (arguments != null) {
            if (arguments.containsKey("KEY_FEED")) {
                feedBean = arguments.getParcelable("KEY_FEED")
            }
            replyUser = arguments.getParcelable("KEY_REPLY_USER")
            val commentId: String? = arguments.getString("KEY_COMMENT_ID")
            val replyId: String? = arguments.getString("KEY_REPLY_ID")
            // Example: cached comment "c1" and a new opening for a top-level comment (no
            // "KEY_COMMENT_ID") clears the draft, because the target changed from c1 to the feed
            // itself.
            val currentFeed = feedBean
            // The cached draft only belongs to the same feed, comment and reply target
            if (currentFeed == null) {
                draftText = null
                draftImageUri = null
                draftEmoticon = null
            } else if (currentFeed.feed_id != cachedFeedId
                || (commentId != null && commentId != cachedCommentId) || ((replyId != null && replyId != cachedReplyId) || ((commentId == null && cachedCommentId != null) || (replyId == null && cachedReplyId != null)))
            ) {
                draftText = null
                draftImageUri = null
                draftEmoticon = null
            }
            // The ids are cached after the comparison so the next opening compares against this
            // target; sendMedia and the send callbacks also read them as the current target.
            cachedFeedId = feedBean!!.feed_id
            cachedCommentId = commentId
            cachedReplyId = replyId
            from = arguments.getInt("KEY_FROM", 0)
        }
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_reply_detail, viewGroup, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Nothing to show until onViewCreated has created the emoji fragment.
        emojiFragment ?: return
        if (keyboardContainer != null) {
            if (needsDelayedLayout) {
                needsDelayedLayout = false
                // Delayed path after onStop or a login redirect; the flag is cleared first so
                // later resumes use the plain post.
                keyboardContainer?.postDelayed({
                    emojiFragment!!.showEmojiBoard()
                }, 150)
            } else {
                keyboardContainer?.post {
                    emojiFragment!!.showEmojiBoard()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Resetting keyboardShown means returning to the screen must go through onBoardHide again
        // before onBoardShow can dismiss the composer.
        keyboardShown = false
        needsDelayedLayout = true
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        emojiLayout = view.findViewById(R.id.emojiLayout)
        // Only with a navigation bar does the layout follow the window's bottom inset; the insets
        // are returned unconsumed so children still receive them.
        if (hasNavigationBar()) {
            emojiLayout!!.setOnApplyWindowInsetsListener { _, insets ->
                applyBottomMargin(insets.systemWindowInsetBottom)
                insets
            }
        }
        keyboardContainer = view.findViewById(R.id.keyboardContainer)
        // The hint also decides the entry report: true for a top-level comment, false when
        // replying to a named user.
        val hint = if (replyUser == null) {
            val defaultHint = CommonConfigUtil.getCommentHint(R.string.publish_info_default_text)
            FeedEventReporter.reportCommentEntry(feedBean, true)
            defaultHint
        } else {
            val replyHint = getString(R.string.comment_reply_hint) + ":" + replyUser!!.screen_name
            FeedEventReporter.reportCommentEntry(feedBean, false)
            replyHint
        }
        emojiLayout = view.findViewById<EmojiRelativeLayout?>(R.id.emojiLayout)
        // The saved draft (text, emoticon and image uri, an empty string when none) is restored
        // into the new input, so text typed before the last dismissal for the same target
        // reappears.
        emojiFragment = CommentEmojiFragment.newInstance(
            emojiLayout!!,
            keyboardContainer!!,
            draftImageUri ?: "",
            draftEmoticon,
            draftText,
            hint,
            300,
            isBlackMode()
        )
        // State-loss-tolerant commit, so adding the input fragment does not throw if the host has
        // already saved its state.
        childFragmentManager.beginTransaction().add(
            R.id.keyboardContainer,
            emojiFragment!!,
            "EmojiEditTextFragment"
        ).commitAllowingStateLoss()
        emojiFragment
            ?.setEmojiBoardListener(object : EmojiActionBarFragment.EmojiBoardListener {
                // Forwards the event, marks the composer as armed for dismissal and moves focus
                // back to the text field.
                override fun onBoardHide() {
                    getActivitySafely() ?: return
                    emojiListener?.onBoardHide()
                    keyboardShown = true
                    val emojiFragment = emojiFragment ?: return
                    val editEmojiContent = emojiFragment.view
                        ?.findViewById<EmojiEditText>(R.id.editEmojiContent)
                    editEmojiContent?.requestFocus()
                }

                // Before closing, the current text, emoticon and image uri are stored in the
                // companion draft so the next opening for the same target restores them.
                override fun onBoardShow() {
                    if (keyboardShown) {
                        emojiListener?.onBoardShow()
                        draftText = emojiFragment?.view
                            ?.findViewById<EmojiEditText>(R.id.editEmojiContent)?.text?.toString()
                        draftEmoticon = emojiFragment?.getSelectedEmoticon()
                        draftImageUri = emojiFragment?.getImageUri()?.toString() ?: ""
                        dismissReplyFragment(getHostActivity())
                    }
                }
            })
        // Touches above the top edge of keyboardContainer are consumed and close the composer.
        // Example: with the container top at 900 px, a touch at y = 400 closes it, while a touch
        // at y = 950 passes through to the input.
        emojiLayout?.setInterceptListener(object : EmojiRelativeLayout.InterceptListener {
            override fun onIntercept(motionEvent: MotionEvent): Boolean {
                val intercept = motionEvent.y < (keyboardContainer?.top ?: 0)
                if (intercept) {
                    emojiFragment?.handleBackPressed()
                    dismissReplyFragment(getHostActivity())
                }
                return intercept
            }
        })
        emojiFragment
            ?.setSubmitListener(object : EmojiActionBarFragment.OnSubmitListener {
                override fun onSubmit(content: String, uri: Uri?, imageEmoticon: ImageEmoticonBean?) {
                    // A null result from the formatter becomes an empty string, so text-only
                    // sending then relies on an image or emoticon being present.
                    val formattedContent: String = ContentFormatter.formatContent(content) ?: ""
                    ContinueActionAfterLoginHelper.getInstance()
                        .action(
                            this@ReplyCommentFragment,
                            "ReplyCommentFragemnt",
                            object : ContinueActionAfterLoginHelper.LoginActionCallback() {
                                // Sending runs only after the phone-binding check calls back, and
                                // the input is reset right after the send is started, not after it
                                // succeeds.
                                override fun onLoggedIn() {
                                    BindPhoneUtil.checkBindPhoneOnce(getActivitySafely(), 1, {
                                        sendImageOrEmoticon(formattedContent, uri, imageEmoticon)
                                        emojiFragment?.reset()
                                    }, true)
                                }

                                override fun onNotLoggedIn() {
                                    // Opens login and resets the board; the delayed-layout flag
                                    // makes the later onResume reopen the board after 150 ms.
                                    AccountLoginHelper.loginWithDefaultTag(getHostActivity(), 3)
                                    if (emojiFragment != null) {
                                        emojiFragment?.resetEmojiBoard()
                                        needsDelayedLayout = true
                                    }
                                }
                            })
                    // The draft is cleared right after the login gate is invoked, whichever branch
                    // it takes, so a submitted message is not restored on the next opening.
                    draftText = null
                    draftImageUri = null
                    draftEmoticon = null
                }
            })
        emojiLayout = view.findViewById(R.id.emojiLayout)
    }

    inner class CommentSendCallback(
        private val commentId: String,
        private val feedId: String,
        private val sourceType: Int
    ) :
        BaseResponseCallback<CommentBean>() {
        /**
         * The failure report and progress hiding run on the UI thread; the draft and the composer
         * stay in place so the user can retry.
         */
        override fun handleResponseFailure(responseBean: ResponseBean) {
            super.handleResponseFailure(responseBean)
            showResponse(responseBean)
            runOnUi {
                FeedEventReporter.reportCommentPublishFail(
                    feedBean,
                    isInvalidId(commentId),
                    responseBean.error_code,
                    sourceType
                )
                hideProgress()
            }
        }

        override fun handleResponseSuccess(commentBean: CommentBean, fromCache: Boolean) {
            super.handleResponseSuccess(commentBean, fromCache)
            // commentId is always "-1" from sendMedia, so this reports the comment as top-level.
            val isInvalidId = isInvalidId(commentId)
            FeedEventReporter.reportCommentPublishSuccess(
                feedBean,
                isInvalidId,
                sourceType,
                commentBean.comment_id
            )
            // Order matters for listeners: the draft is cleared and the created event posted
            // before the count event from increaseCommentCount.
            draftText = null
            draftImageUri = null
            draftEmoticon = null
            postCommentEvent(CommentEvent.commentCreated, commentBean)
            increaseCommentCount(1)
            // UI work is posted to the handler and skipped when the activity is gone; otherwise it
            // empties the field, closes the board and removes this fragment.
            handler.post {
                if (isActivityUnavailable()) return@post
                hideProgress()
                val editText =
                    emojiFragment?.view?.findViewById<EmojiEditText>(R.id.editEmojiContent)
                editText!!.setText("")
                emojiFragment?.handleBackPressed()
                dismissReplyFragment(getHostActivity())
            }
        }
    }

    inner class ReplySendCallback(
        private val replyCommentId: String?,
        private val feedId: String,
        private val sourceType: Int
    ) :
        BaseResponseCallback<ReplyBean>() {
        override fun handleResponseFailure(responseBean: ResponseBean) {
            super.handleResponseFailure(responseBean)
            showResponse(responseBean)
            runOnUi {
                FeedEventReporter.reportCommentPublishFail(
                    feedBean,
                    isInvalidId(replyCommentId),
                    responseBean.error_code,
                    sourceType
                )
                hideProgress()
            }
        }

        override fun handleResponseSuccess(replyBean: ReplyBean, fromCache: Boolean) {
            super.handleResponseSuccess(replyBean, fromCache)
            draftText = null
            draftImageUri = null
            draftEmoticon = null
            val isInvalidId = isInvalidId(replyCommentId)
            // The parent is always the cached top-level comment id, even when the request targeted
            // a reply. Example: replying to reply r9 under comment c1 sends parent r9 but stores
            // c1 here, so listeners can place the reply under c1.
            replyBean.parentCommentId = cachedCommentId
            FeedEventReporter.reportCommentPublishSuccessDetail(
                feedBean,
                isInvalidId,
                sourceType,
                replyBean.comment_id,
                replyCommentId, cachedCommentId
            )
            postReplyEvent(CommentEvent.commentCreated, replyBean)
            increaseCommentCount(1)
            // Mirrors CommentSendCallback, but a missing text field is skipped rather than
            // failing.
            handler.post {
                if (isActivityUnavailable()) return@post
                hideProgress()
                val editText =
                    emojiFragment?.view?.findViewById<EmojiEditText>(R.id.editEmojiContent)
                editText?.setText("")
                emojiFragment?.handleBackPressed()
                dismissReplyFragment(getHostActivity())
            }
        }
    }

    /**
     * These fields live for the whole process and are shared by every instance, so a draft and the
     * current target survive the fragment being removed and recreated.
     */
    companion object ReplyCommentLauncher {
        private var cachedFeedId: String? = null
        private var cachedCommentId: String? = null
        private var cachedReplyId: String? = null
        private var draftText: String? = null
        private var draftImageUri: String? = null
        private var draftEmoticon: ImageEmoticonBean? = null

        /**
         * Opens the composer for a top-level comment on the feed, with no target ids, no reply
         * user and no board listener.
         */
        fun showReplyFragment(
            activity: FragmentActivity,
            feedBean: FeedBean,
            from: Int,
            blackMode: Boolean
        ) {
            showReplyFragmentWithListener(activity, feedBean, null, null, null, from, blackMode, null)
        }

        /**
         * Uses the same keys onCreate reads; ids and user are left out when null, so onCreate
         * reads them back as null.
         */
        private fun buildArguments(
            feedBean: FeedBean?,
            commentId: String?,
            replyId: String?,
            user: UserBean?,
            from: Int,
            blackMode: Boolean
        ): Bundle {
            return Bundle().apply {
                putParcelable("KEY_FEED", feedBean)
                putBoolean("KEY_BLACK_MODE", blackMode)
                commentId?.let { putString("KEY_COMMENT_ID", commentId) }
                replyId?.let { putString("KEY_REPLY_ID", replyId) }
                user?.let { putParcelable("KEY_REPLY_USER", user) }
                putInt("KEY_FROM", from)
            }
        }

        /**
         * Builds the same bundle as buildArguments, but for a new instance.
         */
        private fun createFragment(
            feedBean: FeedBean?,
            commentId: String?,
            replyId: String?,
            user: UserBean?,
            from: Int,
            blackMode: Boolean
        ): ReplyCommentFragment {
            return ReplyCommentFragment().apply {
                val bundle = Bundle()
                bundle.putParcelable("KEY_FEED", feedBean)
                bundle.putBoolean("KEY_BLACK_MODE", blackMode)
                commentId?.let { bundle.putString("KEY_COMMENT_ID", commentId) }
                replyId?.let { bundle.putString("KEY_REPLY_ID", replyId) }
                user?.let { bundle.putParcelable("KEY_REPLY_USER", user) }
                bundle.putInt("KEY_FROM", from)
                arguments = bundle
            }
        }

        /**
         * Returns true only when a fragment with the launcher's tag was found and its removal was
         * committed; a null or finishing activity, or no such fragment, returns false.
         */
        fun dismissReplyFragment(activity: FragmentActivity?): Boolean {
            activity?.let {
                if (!activity.isFinishing) {
                    val findFragmentByTag =
                        activity.supportFragmentManager.findFragmentByTag("TAG_REPLY_COMMENT_FRAGMENT")
                    findFragmentByTag?.let {
                        activity.supportFragmentManager.beginTransaction()
                            .remove(findFragmentByTag)
                            .commitAllowingStateLoss()
                        return true
                    }

                    return false
                }
            }
            return false
        }

        fun showReplyFragmentWithListener(
            activity: FragmentActivity,
            feedBean: FeedBean?,
            commentId: String?,
            replyId: String?,
            user: UserBean?,
            from: Int,
            blackMode: Boolean,
            emojiBoardListener: EmojiActionBarFragment.EmojiBoardListener?
        ) {
            // A null feed shows a network-error toast and opens nothing, since onCreate and
            // sendMedia both need a feed.
            if (feedBean == null) {
                ToastUtil.showResToast(R.string.feedback_error_network)
                return
            }

            val transaction = activity.supportFragmentManager.beginTransaction()
            val fragment =
                activity.supportFragmentManager.findFragmentByTag("TAG_REPLY_COMMENT_FRAGMENT") as ReplyCommentFragment?
            if (fragment != null) {
                fragment.arguments =
                    buildArguments(feedBean, commentId, replyId, user, from, blackMode)
                fragment.setBoardListener(emojiBoardListener)
                if (fragment.isAdded) {
                    transaction.remove(fragment)
                }
                transaction.add(R.id.comment_container, fragment, "TAG_REPLY_COMMENT_FRAGMENT").commitAllowingStateLoss()
                return
            }
            val createFragment = createFragment(feedBean, commentId, replyId, user, from, blackMode)
            createFragment.setBoardListener(emojiBoardListener)
            transaction.add(R.id.comment_container, createFragment, "TAG_REPLY_COMMENT_FRAGMENT")
                .commitAllowingStateLoss()
        }
    }

    /**
     * Builds the media for a submit and routes it to sendMedia, either directly or after an
     * upload. Without a network it only reports a failure with code -1 and the source type.
     */
    private fun sendImageOrEmoticon(text: String, uri: Uri?, imageEmoticonBean: ImageEmoticonBean?) {
        if (!checkNetwork()) {
            FeedEventReporter.reportCommentPublishFail(
                feedBean,
                isInvalidId(cachedCommentId),
                -1L,
                resolveSourceType(text, uri, imageEmoticonBean)
            )
            return
        }
        if ((imageEmoticonBean != null || uri != null) && context != null) {

            // An emoticon takes priority over an image: when both are set, the emoticon's remote
            // URL is sent and the image uri is ignored.
            if (imageEmoticonBean != null) {
                val feedMedia = FeedMedia()
                feedMedia.setUrl(imageEmoticonBean.image_url)
                feedMedia.setWidth(imageEmoticonBean.image_width)
                feedMedia.setHeight(imageEmoticonBean.image_height)
                feedMedia.setFile_size(imageEmoticonBean.file_size)
                feedMedia.setType(4)
                sendMedia(text, feedMedia, true)
                return
            }

            val path = UriPathResolver.getPath(context?.applicationContext, uri)
            showProcessing()
            val imageSizeWithExif = BitmapUtil.getImageSizeWithExif(path)
            // Images whose size cannot be read, or whose sides are both at most 1440, are uploaded
            // as they are. Example: 1440x1440 is uploaded directly, while 2000x1000 goes to
            // scaling because 2000 exceeds 1440.
            if (imageSizeWithExif == null || imageSizeWithExif[0] <= 1440 && imageSizeWithExif[1] <= 1440) {
                uploadImage(text, path, false)
            } else {
                // Large images are scaled down to a temporary file before upload
                BackgroundExecutor.execute(Runnable {
                    // Scaling runs on a background thread into a temporary path, which uploadImage
                    // deletes after the upload ends whether it succeeds or fails.
                    val uploadPath = FileUtils.makeTempPath(path, "comment_upload")
                    if (ImageUtils.scaleAndCompressToFile(
                            path,
                            uploadPath,
                            1440,
                            10485760
                        )
                    ) {
                        uploadImage(text, uploadPath, true)
                    } else {
                        // When scaling fails, nothing is uploaded or sent; the progress shown
                        // above is hidden on the UI thread.
                        runOnUi {
                            hideProgress()
                        }
                    }
                })
            }
        } else {
            // No image or emoticon: a text-only send, which sendMedia skips when the text is
            // empty.
            sendMedia(text, null, false)
        }
    }
}
