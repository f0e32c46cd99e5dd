/*
 * Shows one album feed item's comments in a bottom sheet, with an input for posting a new comment
 * or a reply. The activity-scoped CommentViewModel holds the shared state: commentLiveData is the
 * comment being replied to and drives the input hint, messageLiveData keeps an unsent draft across
 * reopenings, and feedId ties both to one feed. Sending clears the input and reply target at once;
 * the repository result either restores them on failure or appends the new comment, updates the
 * title count and posts CommentAddedEvent. Deletions arrive through EventBus, and
 * SoftKeyboardMonitor, attached in onAttach and detached in onDetach, reports keyboard changes
 * that alter how the sheet cancels.
 */
package com.renvozo.community.album.ui.preview

import com.renvozo.community.util.showToastText
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.renvozo.community.album.R
import com.renvozo.community.album.bean.AlbumFeedBean
import com.renvozo.community.album.bean.CommentBean
import com.renvozo.community.album.ui.detail.repository.DetailFeedRepository
import com.renvozo.community.album.ui.detail.viewholder.DetailFeedSingleViewHolder
import com.renvozo.community.album.util.KeyboardListener
import com.renvozo.community.album.util.SoftKeyboardMonitor
import com.renvozo.community.album.widget.recyclerview.QuickAdapter
import com.renvozo.community.album.widget.recyclerview.RecyclerBaseHolder
import app.album.event.CommentAddedEvent
import app.album.event.CommentDeletedEvent
import album.share.AlbumFacade
import kotlinx.android.synthetic.main.private_album_preview_comment_dialog.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import result.AlbumCreateResult
import app.community.comment.CommentViewModel
import text.watcher.TextWatcherDelegate

/**
 * 相册评论对话框
 */
class MelveBexPreviewCommentDialog : BottomSheetDialogFragment(), KeyboardListener {

    /**
     * Entry point for opening the sheet; the bean travels in the arguments under "album_bean", and
     * onCreate reads it back with !!, so a null bean fails there.
     */
    companion object {
        fun show(
            activity: FragmentActivity,
            bean: AlbumFeedBean?
        ): MelveBexPreviewCommentDialog {
            val dialog = MelveBexPreviewCommentDialog()
            val args = Bundle()
            args.putParcelable("album_bean", bean)
            dialog.arguments = args
            // showNow commits the transaction synchronously, so the fragment is already added when
            // the dialog is returned.
            dialog.showNow(activity.supportFragmentManager, "previewCommentDialog")
            return dialog
        }
    }

    /**
     * Assigned in onCreate from the arguments; every later callback reads it, so nothing may touch
     * it before onCreate.
     */
    private lateinit var feedBean: AlbumFeedBean

    private val keyboardHelper = SoftKeyboardMonitor()

    /**
     * Scoped to the activity rather than this fragment, so the draft and reply target outlive a
     * dismissed sheet; activity!! requires the fragment to be attached on first access.
     */
    private val viewModel: CommentViewModel by lazy {
        ViewModelProviders.of(activity!!).get(CommentViewModel::class.java)
    }

    private val commentAdapter: CommentAdapter by lazy {
        CommentAdapter().apply {
            setOnItemClickListener { _, _, position ->
                // 记录回复评论
                if (viewModel.commentLiveData.value != data[position]) {
                    melveBexPreviewCommentEt.setText(null)
                }

                viewModel.commentLiveData.value = data[position]
                showKeyboard(melveBexPreviewCommentEt)
            }

            // Long press opens the shared comment menu for this feed and returns true to consume
            // the event.
            setOnItemLongClickListener { _, view, position ->
                DetailFeedSingleViewHolder.showCommentMenu(feedBean, data[position], view)
                true
            }
        }
    }

    fun registerKeyboardListener(
        activity: Activity,
        callback: KeyboardListener
    ) {
        keyboardHelper.attach(activity, callback)
    }

    fun unregisterKeyboardListener(activity: Activity) {
        keyboardHelper.detach(activity)
    }

    fun hideKeyboard(editText: EditText) {
        keyboardHelper.hideKeyboard(editText)
    }

    fun isKeyboardShown(): Boolean {
        return keyboardHelper.isKeyboardVisible
    }

    fun showKeyboard(editText: EditText) {
        keyboardHelper.showKeyboard(editText)
    }

    private fun sendComment() {
        val content = melveBexPreviewCommentEt.text.toString()
        // The send button is disabled for blank text, but the IME send action still reaches here,
        // so blank input is filtered again.
        if (content.isNullOrBlank()) {
            return
        }
        // The reply target is captured before the reset below so the result callback can restore
        // it.
        val commentBean = viewModel.commentLiveData.value
        DetailFeedRepository.createComment(
            feedBean.albumId,
            feedBean.user.uid,
            feedBean.feedId,
            content,
            commentBean
        ).observe(this) {
            onCommentResult(commentBean, content, it)
        }

        // The reset happens immediately, before the request finishes; onCommentResult puts the
        // captured text and target back if it fails.
        viewModel.commentLiveData.value = null
        melveBexPreviewCommentEt.setText(null)
        hideKeyboard(melveBexPreviewCommentEt)
    }

    private fun onCommentResult(
        commentBean: CommentBean?,
        content: String,
        result: AlbumCreateResult<CommentBean?>?
    ) {
        // A null or failed result shows its message, restores the reply target and text and
        // reopens the keyboard for a retry.
        if (result == null || !result.isSuccess) {
            showToastText(result?.message)
            viewModel.commentLiveData.value = commentBean
            melveBexPreviewCommentEt.setText(content)
            showKeyboard(melveBexPreviewCommentEt)
        } else {
            // 评论成功，更新列表，滚动RV至新增评论处，更新评论标题栏，并抛出：已添加评论事件
            feedBean.commentCount += 1
            // On success the data is required to be non-null; it is appended to both the bean's
            // list and the adapter.
            feedBean.comments.add(result.data!!)
            commentAdapter.addData(result.data)
            // Scrolls to the last index: with 3 comments before the add, size is 4 and position 3
            // is targeted.
            melveBexPreviewCommentRv.layoutManager?.smoothScrollToPosition(
                melveBexPreviewCommentRv,
                null,
                commentAdapter.data.size - 1
            )
            // Title is the comment label followed by the count in parentheses, the same format
            // used in onViewCreated and onDeleteComment.
            melveBexPreviewCommentTitle.text =
                "${getString(R.string.private_album_comment)}(${feedBean.commentCount})"
            result.data?.let { EventBus.getDefault().post(CommentAddedEvent(it)) }
        }
    }

    private fun updateHint(bean: CommentBean?) {
        // No reply target means a plain comment hint; otherwise the hint names the replied user's
        // screen name.
        melveBexPreviewCommentEt.hint = if (bean == null) {
            getString(R.string.private_album_add_comment)
        } else {
            getString(R.string.private_album_reply_to, bean.user.screenName)
        }
    }

    private fun setInputText(message: String?) {
        melveBexPreviewCommentEt.setText(message)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both registrations are undone in onDetach.
        EventBus.getDefault().register(this)
        registerKeyboardListener(activity!!, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        feedBean = arguments!!.getParcelable("album_bean")!!

        // If the view model last served another feed, its draft and reply target are dropped so
        // they cannot leak onto this feed; for the same feed they are kept and restored.
        if (viewModel.feedId != feedBean.feedId) {
            viewModel.feedId = feedBean.feedId
            viewModel.messageLiveData.value = null
            viewModel.commentLiveData.value = null
        }

        viewModel.commentLiveData.observe(this) {
            updateHint(it)
        }

        // Observed with this fragment as owner, so delivery waits until the fragment starts, after
        // the view exists; a stored draft is then written back into the input.
        viewModel.messageLiveData.observe(this) {
            setInputText(it)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog =
            object : BottomSheetDialog(context!!, R.style.MelveBexBottomSheetDialog) {
                // Back press or an outside tap while the keyboard is open only hides the keyboard;
                // the sheet closes only when it is already hidden.
                override fun cancel() {
                    // 如果键盘显示则收键盘
                    if (isKeyboardShown()) {
                        hideKeyboard(melveBexPreviewCommentEt)
                    } else {
                        // 正常收起
                        super.cancel()
                    }
                }
            }

        dialog.window?.let {
            // ADJUST_RESIZE lets the sheet shrink above the keyboard, and the flag changes give
            // the window a black, non-translucent status bar.
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            it.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            it.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            it.statusBarColor = Color.BLACK
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.private_album_preview_comment_dialog,
            container,
            false
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteComment(event: CommentDeletedEvent) {
        // Events for other feeds are ignored.
        if (feedBean.feedId != event.feedId) {
            return
        }

        // 删除某条评论
        val position = commentAdapter.data.indexOfFirst {
            it.commentId == event.commentId
        }

        if (position != -1) {
            commentAdapter.remove(position)
            // The count is recomputed from the bean's list size rather than decremented.
            feedBean.commentCount = feedBean.comments.size
            melveBexPreviewCommentTitle.text =
                "${getString(R.string.private_album_comment)}(${feedBean.commentCount})"
        }
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
        unregisterKeyboardListener(activity!!)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Records which feed the saved draft belongs to, so onCreate keeps it only when the same
        // feed reopens.
        viewModel.feedId = feedBean.feedId

        val editText = melveBexPreviewCommentEt
        // The view may already be gone at dismissal, hence the null check before saving the draft.
        if (editText != null) {
            viewModel.messageLiveData.value = editText.text.toString()
            hideKeyboard(editText)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        melveBexPreviewCommentTitle.text =
            "${getString(R.string.private_album_comment)}(${feedBean.commentCount})"

        val titleView = melveBexPreviewCommentSendIv
        val editView = melveBexPreviewCommentEt

        // Initial enabled state; the text watcher below keeps it in sync with every edit.
        titleView.isEnabled = !(editView.text.toString().isNullOrBlank())
        titleView.setOnClickListener {
            onSendClicked(it)
        }

        editView.addTextChangedListener(object : TextWatcherDelegate {
            override fun afterTextChanged(s: Editable?) {
                titleView.isEnabled = !(s.toString().isNullOrBlank())
            }
        })

        editView.setOnEditorActionListener { v, actionId, event ->
            onEditorAction(v, actionId, event)
        }

        // Fills the adapter from the bean before the data observer is registered, so this initial
        // load does not trigger onAdapterDataChanged.
        commentAdapter.replaceData(feedBean.comments)

        melveBexPreviewCommentRv.layoutManager = LinearLayoutManager(context!!)
        melveBexPreviewCommentRv.adapter = commentAdapter
        melveBexPreviewCommentRv.setOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Starting a drag with an empty input drops focus and the reply target; a
                // non-empty draft keeps both.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    melveBexPreviewCommentEt.let { editText ->
                        if (editText.text.isNullOrEmpty()) {
                            editText.clearFocus()
                            viewModel.commentLiveData.value = null
                        }
                    }
                }
            }
        })

        // Inserts and removals re-run updateVisibility, so title and list reappear after the first
        // comment and hide after the last is deleted.
        commentAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                onAdapterDataChanged()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                onAdapterDataChanged()
            }
        })

        updateVisibility()

        // With no comments to read, the keyboard opens at once to invite the first one.
        if (feedBean.comments.isNullOrEmpty()) {
            // 若初始评论为空则自动弹出键盘
            showKeyboard(editView)
        }
    }

    private fun onSendClicked(v: View) {
        sendComment()
    }

    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only the IME send action is handled and consumed; other actions fall through to default
        // handling.
        return if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendComment()
            true
        } else {
            false
        }
    }

    private fun onAdapterDataChanged() {
        updateVisibility()
    }

    private fun updateVisibility() {
        // Title and list are hidden together whenever the adapter has no items.
        melveBexPreviewCommentTitle.visibility =
            if (commentAdapter.data.isEmpty()) View.GONE else View.VISIBLE

        melveBexPreviewCommentRv.visibility =
            if (commentAdapter.data.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Binds CommentBean items into the item layout through CommentViewHolder.
     */
    class CommentAdapter :
        QuickAdapter<CommentBean, CommentViewHolder>(R.layout.private_album_preview_comment_dialog_item) {
        override fun createHolder(view: View, viewType: Int): CommentViewHolder {
            return CommentViewHolder(
                view
            )

        }
    }

    class CommentViewHolder(view: View) : RecyclerBaseHolder<CommentBean>(view) {

        companion object {
            /**
             * Resolved once in the companion and shared by every holder instance.
             */
            private val defaultTextColor =
                AlbumFacade.application.resources.getColor(R.color.private_album_white_40)
            private val highlightTextColor = Color.parseColor("#33c1d0eb")
        }

        /**
         * The item layout's root view must be a TextView, or this cast throws.
         */
        private val textView = view as TextView

        @SuppressLint("SetTextI18n")
        override fun onBindData() {
            DetailFeedSingleViewHolder.bindCommentText(
                textView,
                bean,
                defaultTextColor,
                highlightTextColor
            )
        }
    }

    /**
     * Called by the keyboard monitor; together with the overridden cancel, an outside tap while
     * typing hides the keyboard rather than closing the sheet.
     */
    override fun onKeyboardShown(height: Int) {
        (dialog as? BottomSheetDialog)?.setCancelable(false)
        (dialog as? BottomSheetDialog)?.setCanceledOnTouchOutside(true)
    }

    override fun onKeyboardHidden() {
        (dialog as? BottomSheetDialog)?.setCancelable(false)
        (dialog as? BottomSheetDialog)?.setCancelable(true)
        // Drops the cursor once the keyboard is gone, after the cancel settings are restored.
        melveBexPreviewCommentEt.clearFocus()
    }
}
