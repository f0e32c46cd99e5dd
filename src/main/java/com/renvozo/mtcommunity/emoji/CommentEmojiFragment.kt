/*
 * Runs a comment input bar where the user types text, opens an emoji panel, and attaches either
 * one picked image or one searched emoticon, never both, since each setter clears the other. As
 * the user types, the text watcher takes the last word as a keyword, waits one second, then runs a
 * search. The callback fills a horizontal strip and slides it in, and a runnable on the shared
 * handler slides it out again five seconds later. attachEmojiBoard links the edit text and expand
 * button to an EmojiInputController whose board is a BoardImpl, which inflates the emoji panel
 * from a ViewStub only when it is first needed. On submit, the text is passed on with whichever
 * attachment is set.
 */
package com.renvozo.mtcommunity.emoji

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.NinePatchDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.method.TextKeyListener
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import toast.ToastUtil
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.detail.fullscreen.CommunityMediaPreviewActivity
import com.renvozo.mtcommunity.detail.fullscreen.MediaPreviewLaunchParam
import com.renvozo.mtcommunity.emoji.widget.EmojiEditText
import keyboard.SoftKeyboardHandler
import kotlinx.android.synthetic.main.community_comment_image_action_bar.*
import api.requests.FeedListApi
import community.emoji.EmojiKeyboardPanel
import display.DensityUtils
import app.prefs.PreferenceUtils
import frame.GlideRequestsFactory
import app.async.CameraLauncher
import watcher.SimpleTextWatcher
import java.io.File

/**
 * Comment input bar that lets the user attach a picked image or a searched emoticon.
 */
class CommentEmojiFragment : EmojiActionBarFragment() {

    /**
     * Built in attachEmojiBoard and stays null until then.
     */
    private var softKeyboardHelper: EmojiInputController? = null

    /**
     * Set by setSelectedImage and cleared by setSelectedEmoticon and clearSelectedImage, so it is
     * null whenever an emoticon is the attachment.
     */
    private var imageUri: Uri? = null
    private var selectedEmoticon: ImageEmoticonBean? = null
    /**
     * Created from its ViewStub the first time BoardImpl needs it. BoardImpl uses the placeholder
     * board until this is non-null.
     */
    private var emojiPanel: EmojiKeyboardPanel? = null

    /**
     * The keyword sent by the last search. A repeated keyword starts no new search, it is reset to
     * null when the text is emptied, and it is reported along with a chosen emoticon.
     */
    private var currentKeyword: String? = null
    private val searchPresenter = FeedListApi()
    private var adapter: EmojiImageAdapter? = null
    /**
     * Posted with a 1000 ms delay and removed on each new keyword, so only the keyword left after
     * a pause in typing is searched.
     */
    private val searchRunnable = Runnable { runSearch() }
    /**
     * Runs showEmojiBoardAnimated, which plays the hide animator. It is posted five seconds after
     * results appear, or at once when the strip must collapse.
     */
    private val showAnimationRunnable = Runnable { showEmojiBoardAnimated() }
    /**
     * Uses the looper of the thread that constructs the fragment. onDestroy clears all of its
     * callbacks, so no search or collapse runs after destruction.
     */
    private val handler2 = Handler()

    /**
     * Both animators are created together by createAnimators and reused from then on.
     */
    private var showAnimator: ValueAnimator? = null
    private var hideAnimator: ValueAnimator? = null
    /**
     * Text length when a keyword was last accepted. It decides whether a word longer than five
     * characters may be cut and used.
     */
    private var textLength = 0

    /**
     * Handles the album result and the return from image preview. In both cases the keyboard is
     * closed. After a pick, the board is also refreshed, even if the pick was cancelled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_PICK_IMAGE -> {
                var uri = data?.data
                if (uri == null) {
                    // With no result Intent the path is empty, so the fallback below is skipped.
                    val filePath = if (data == null) {
                        ""
                    } else {
                        // Used when the result carries a file path in this extra instead of a
                        // content URI.
                        data.getStringExtra("key_take_photo_in_album_result_path")
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        uri = Uri.fromFile(File(filePath))
                        selectedImageView.setImageDrawable(null)
                    }
                }
                // A cancelled pick or a missing URI keeps the current attachment.
                if (uri != null && resultCode == Activity.RESULT_OK) {
                    setSelectedImage(uri)
                }
                dismissKeyboard()
                refreshBoardAfterInsert()
            }

            // Returning from the full-screen preview only closes the keyboard.
            REQUEST_CODE_PREVIEW_IMAGE -> {
                if (secureContextForUI?.javaClass?.simpleName?.contains("Main") == true) {
                    dismissKeyboard()
                } else {
                    dismissKeyboard()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Read before inflation because the adapter and applyBlackMode in onViewCreated both
        // depend on it.
        isDarkMode = arguments?.getBoolean("KEY_BLACK_MODE") ?: false
        return inflater.inflate(R.layout.community_comment_image_action_bar, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending search and collapse runnables, then saves the recent emojis, as
        // onSaveInstanceState also does.
        handler2.removeCallbacksAndMessages(null)
        emojiPanel?.saveRecentEmojis()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        emojiPanel?.saveRecentEmojis()
    }

    /**
     * Returns before any listener is set when secureContextForUI is null. Otherwise it wires the
     * strip, edit text and buttons, then restores the starting attachment from the arguments.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (secureContextForUI == null) return
        btnSelectImage.setOnClickListener(pickImageClickListener)
        val layoutManager = LinearLayoutManager(secureContextForUI, RecyclerView.HORIZONTAL, false)
        emoticonRv.layoutManager = layoutManager
        emoticonRv.addItemDecoration(SpacingItemDecoration())
        adapter = EmojiImageAdapter(secureContextForUI, adapterListener, isDarkMode)
        emoticonRv.adapter = adapter
        selectedImageView.setOnClickListener { v -> previewImage(v as ImageView) }
        emoticonRv.addOnScrollListener(scrollListener)
        editEmojiContent.addTextChangedListener(textWatcher)
        view.findViewById<ImageView>(R.id.image_community_comment_delete).setOnClickListener {
            clearSelectedImage()
        }

        // A missing key gives "", which counts as empty, so no URI is parsed.
        val imagePath = arguments?.getString("image_uri", "")
        val emoticon = arguments?.getParcelable<ImageEmoticonBean>("emoticon_bean")

        if (!TextUtils.isEmpty(imagePath)) {
            imageUri = Uri.parse(imagePath)
        }

        if (emoticon != null) {
            selectedEmoticon = emoticon
        }

        // An emoticon wins over an image: with both arguments set, setSelectedEmoticon runs and
        // imageUri stays non-null only until that call clears it.
        if (selectedEmoticon != null) {
            setSelectedEmoticon(selectedEmoticon!!)
        } else if (imageUri != null) {
            setSelectedImage(imageUri!!)
        }

        refreshBoardAfterInsert()
        applyBlackMode(isDarkMode)
    }

    /**
     * Returns null while an emoticon is attached or after clearing.
     */
    fun getImageUri(): Uri? {
        return imageUri
    }

    /**
     * Does nothing without keyboardView. Otherwise it creates a controller that uses this
     * fragment's edit text and expand button, and it picks icons from the black-mode argument.
     */
    override fun attachEmojiBoard() {
        if (keyboardView == null) return
        softKeyboardHelper = object : EmojiInputController(requireActivity(), keyboardView, BoardImpl()) {
            override fun createInputView(): EmojiEditText {
                return editEmojiContent
            }

            override fun createExpandButton(): ImageView {
                return btnShowEmojs
            }

            override fun getCollapseIconRes(): Int {
                return if (arguments?.getBoolean("KEY_BLACK_MODE") == true) {
                    R.drawable.community_icon_commont_emoji_black_mode
                } else {
                    R.drawable.community_icon_commont_emoji
                }
            }

            override fun getExpandIconRes(): Int {
                return if (arguments?.getBoolean("KEY_BLACK_MODE") == true) {
                    R.drawable.community_icon_comment_keyboard_black
                } else {
                    R.drawable.community_icon_comment_keyboard
                }
            }

            override fun onPanelClosed() {
                super.onPanelClosed()
                mListener?.onBoardShow()
                // The external container is hidden while the input is closed (first layout, keyboard
                // gone) and shown while the keyboard or the emoji panel is open.
                emojiViewContainer?.visibility = View.INVISIBLE
            }

            // The reverse of onPanelClosed: the listener is told onBoardHide and the external
            // container becomes visible.
            override fun onPanelOpened() {
                super.onPanelOpened()
                mListener?.onBoardHide()
                emojiViewContainer?.visibility = View.VISIBLE
            }
        }
        // softKeyboardListener must already be set by the base class, or the !! throws here.
        setEmojiInputController(softKeyboardHelper!!)
        keyboardView?.setOnSoftKeyboardListener(softKeyboardListener!!)
    }

    override fun isBlankInput(charSequence: CharSequence?): Boolean {
        // An attachment on its own counts as content, so a comment with only an image or an
        // emoticon is not blank.
        return super.isBlankInput(charSequence) && imageUri == null && selectedEmoticon == null
    }

    override fun submitContent() {
        // Since each setter clears the other attachment, at most one of imageUri and
        // selectedEmoticon is non-null here.
        submitListener?.onSubmit(editEmojiContent.getEmojText(), imageUri, selectedEmoticon)
    }

    /**
     * Replaces the strip items and slides the strip in only when it is not already visible. It
     * always reschedules the collapse, so each new result set stays up for another five seconds.
     */
    private fun showEmojiBoardAndBindList(items: List<ImageEmoticonBean>) {
        adapter?.setItems(items)
        if (emoticonLayout?.visibility != View.VISIBLE) {
            if (showAnimator == null) {
                createAnimators()
            }
            showAnimator?.start()
        }
        handler2.removeCallbacks(showAnimationRunnable)
        handler2.postDelayed(showAnimationRunnable, 5000L)
    }

    /**
     * Only dark mode changes anything. Light mode keeps the layout's own colours and icons.
     */
    private fun applyBlackMode(isDarkMode: Boolean) {
        if (isDarkMode) {
            val rootView = view
            rootView?.findViewById<View>(R.id.input_layout)
                ?.setBackgroundColor(resources.getColor(R.color.color_1e1f21))
            rootView?.findViewById<View>(R.id.emojiFaceBoard)
                ?.setBackgroundColor(resources.getColor(R.color.color_1e1f21))
            emoticonRv?.setBackgroundColor(resources.getColor(R.color.color_1e1f21))
            rootView?.findViewById<View>(R.id.divider)?.visibility = View.GONE
            rootView?.findViewById<View>(R.id.emoticonShadow)
                ?.setBackgroundResource(R.drawable.community_sougou_emoticon_shadow_black)
            editEmojiContent.setHintTextColor(-1717393490)
            editEmojiContent.setTextColor(resources.getColor(R.color.color_a2a7ae))
            btnShowEmojs.setImageResource(R.drawable.community_icon_commont_emoji_black_mode)
            btnSelectImage.setImageResource(R.drawable.community_icon_comment_image_black_mode)
            val left = resources.getDrawable(R.drawable.community_sougou_emoticon_icon_black_mode)
            // setCompoundDrawables draws nothing without bounds, so the drawable is sized to its
            // minimum width and height first.
            left.setBounds(0, 0, left.minimumWidth, left.minimumHeight)
            sougouTv.setCompoundDrawables(left, null, null, null)
            sougouTv.setTextColor(resources.getColor(R.color.color_white30))
        }
    }

    /**
     * Drops both attachments and hides the preview row.
     */
    private fun clearSelectedImage() {
        imageUri = null
        selectedEmoticon = null
        imageLayout?.visibility = View.GONE
        selectedImageView?.setImageDrawable(null)
        refreshBoardAfterInsert()
    }

    private val adapterListener: EmojiImageAdapter.OnImageClickListener =
        object : EmojiImageAdapter.OnImageClickListener {
            override fun onItemSelected(position: Int) {
                onEmoticonSelected(position)
            }
        }

    /**
     * Runs after every edit. It turns the text into a search keyword and debounces the search.
     */
    private val textWatcher: SimpleTextWatcher = object : SimpleTextWatcher() {
        override fun afterTextChanged(editable: Editable) {
            super.afterTextChanged(editable)
            val text = editEmojiContent?.text ?: ""
            val length = text.length
            // Empty text collapses a visible strip at once, cancels any pending search and resets
            // the state, so the first word typed afterwards always searches.
            if (length == 0) {
                if (emoticonLayout?.visibility == View.VISIBLE) {
                    handler2.removeCallbacks(showAnimationRunnable)
                    handler2.post(showAnimationRunnable)
                }
                handler2.removeCallbacks(searchRunnable)
                currentKeyword = null
                textLength = 0
                return
            }
            // Splits on any character that is not an ASCII letter, an ASCII digit or a CJK unified
            // ideograph. Kotlin keeps trailing empty pieces, so "nice cat!" gives ["nice", "cat",
            // ""].
            val split = text.split("[^a-zA-Z0-9\\u4e00-\\u9fa5]".toRegex(), 0).toTypedArray()
            // Drops trailing empty pieces: ["nice", "cat", ""] becomes ["nice", "cat"]. Text made
            // only of separators, such as "!!", gives an empty list and no search.
            val keywords = when {
                split.isNotEmpty() -> {
                    var lastIndex = -1
                    for (i in split.size - 1 downTo 0) {
                        if (split[i].isNotEmpty()) {
                            lastIndex = i
                            break
                        }
                    }
                    if (lastIndex >= 0) split.toList().subList(0, lastIndex + 1) else emptyList()
                }
                else -> emptyList<String>()
            }.toTypedArray()

            // The last typed word, cut to five characters, is used as the emoticon search keyword
            if (keywords.isNotEmpty()) {
                val lastWord = keywords[keywords.size - 1]
                if (!TextUtils.isEmpty(lastWord)) {
                    var keyword = lastWord
                    // A word of up to five characters is used as is. A longer word is used only
                    // while textLength is below 5, and is then cut to its first five characters.
                    // Example: typing "wonderful" from empty gives "wonde" and sets textLength to
                    // 9, so a later "wonderfully" is ignored.
                    if (keyword.length <= 5 || textLength < 5) {
                        if (keyword.length > 5 && textLength < 5) {
                            keyword = keyword.substring(0, 5)
                        }
                        // An unchanged keyword does not trigger a new search.
                        if (!TextUtils.isEmpty(keyword) && !TextUtils.equals(keyword, currentKeyword)) {
                            currentKeyword = keyword
                            // While isFriendInserted is set, this change schedules no search. The
                            // flag is then cleared, so the next new keyword searches normally.
                            if (!isFriendInserted) {
                                handler2.removeCallbacks(searchRunnable)
                                handler2.postDelayed(searchRunnable, 1000L)
                            }
                            isFriendInserted = false
                        }
                        // Also updated when the keyword was unchanged, as long as the length rule
                        // above passed.
                        textLength = editEmojiContent.textLength
                    }
                }
            }
        }
    }

    /**
     * The hint count is stored in the default preferences under "show_toast_count", starting at 0.
     */
    private fun getToastShownCount(): Int {
        return PreferenceUtils.getDefaultPrefs(context).getInt("show_toast_count", 0)
    }

    private fun setToastShownCount(count: Int) {
        PreferenceUtils.getDefaultPrefs(context).edit().putInt("show_toast_count", count).apply()
    }

    /**
     * Opens the album with REQUEST_CODE_PICK_IMAGE, so the result arrives in onActivityResult. The
     * hint toast shows while the stored count is at most 2, so on the first three clicks (counts
     * 0, 1 and 2) and never after the count reaches 3.
     */
    private fun onPickImageClicked() {
        CameraLauncher.launchAlbum(null, this, 0, -1, 13, false, false, REQUEST_CODE_PICK_IMAGE, false, null)
        var shownCount = getToastShownCount()
        if (shownCount <= 2) {
            ToastUtil.showResToast(R.string.meitu_community_comment_select_image)
            shownCount++
            setToastShownCount(shownCount)
        }
    }

    /**
     * Attaches the tapped emoticon, which clears any image, and collapses the strip at once. The
     * choice is reported only when both the image URL and the current keyword are non-null.
     */
    private fun onEmoticonSelected(position: Int) {
        val bean = adapter?.getItems()?.get(position)
        if (bean != null) {
            setSelectedEmoticon(bean)
        }
        handler2.removeCallbacks(showAnimationRunnable)
        handler2.post(showAnimationRunnable)
        if (bean?.image_url != null && currentKeyword != null) {
            searchPresenter.reportImageSearch(bean.image_url!!, currentKeyword!!)
        }
    }

    /**
     * Opens the full-screen preview only for a loaded, non-nine-patch drawable while an image URI
     * is set. An attached emoticon leaves imageUri null, so tapping it does nothing.
     */
    private fun previewImage(imageView: ImageView) {
        val drawable = imageView.drawable
        if (drawable != null && drawable !is NinePatchDrawable) {
            imageUri?.let { uri ->
                val launchParam = MediaPreviewLaunchParam.Builder(3, uri)
                        .setSourceView(imageView, null)
                        .setRequestCode(REQUEST_CODE_PREVIEW_IMAGE)
                        .setNeedScreenShot(false)
                        .build()
                CommunityMediaPreviewActivity.start(requireActivity(), launchParam)
            }
        }
    }

    /**
     * A ViewStub can be inflated only once, and the null check on emojiPanel ensures that. If the
     * stub is not found, emojiPanel stays null.
     */
    private fun initEmojiPanel() {
        if (emojiPanel == null) {
            val panelViewStub = view?.findViewById<ViewStub>(R.id.meitu_community_publish_emoji_layout)
            val panelView = panelViewStub?.inflate()
            if (panelView != null) {
                emojiPanel = EmojiKeyboardPanel(panelView)
                emojiPanel?.setOnEmojiItemClickListener(object : EmojiKeyboardPanel.OnEmojiItemClickListener {
                    override fun onEmojiClick(emojiStr: String) {
                        // Inserts the emoji at the cursor position, not at the end of the text.
                        editEmojiContent.editableText.insert(editEmojiContent.selectionStart, emojiStr)
                    }

                    override fun onDeleteClick() {
                        // Passes a delete key event to TextKeyListener, so the panel's delete
                        // button removes text just like the keyboard's backspace.
                        val keyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
                        TextKeyListener.getInstance().backspace(editEmojiContent, editEmojiContent.text, KeyEvent.KEYCODE_DEL, keyEvent)
                    }
                })
            }
        }
    }

    /**
     * Loads the image as a 76 dp centre-cropped thumbnail with 4 dp rounded corners, shows the
     * preview row and clears any emoticon.
     */
    protected fun setSelectedImage(imageUri: Uri) {
        this.imageUri = imageUri
        val uriStr = imageUri.toString()
        // URIs containing this marker skip Glide's disk and memory caches, so each load reads the
        // file again.
        if (uriStr.contains("mtxx_album_take_photo_temp")) {
            GlideRequestsFactory.with(this)
                    .load(imageUri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .override(DensityUtils.dp2px(76f))
                    .transform(CenterCrop(), RoundedCorners(DensityUtils.dp2px(4f)))
                    .into(selectedImageView)
        } else {
            GlideRequestsFactory.with(this)
                    .load(imageUri)
                    .centerCrop()
                    .override(DensityUtils.dp2px(76f))
                    .transform(CenterCrop(), RoundedCorners(DensityUtils.dp2px(4f)))
                    .into(selectedImageView)
        }
        imageLayout.setVisibility(View.VISIBLE)
        this.selectedEmoticon = null
    }

    /**
     * Shows the emoticon's image_url the same way as a picked image and clears imageUri, keeping a
     * single attachment.
     */
    protected fun setSelectedEmoticon(emoticon: ImageEmoticonBean) {
        this.selectedEmoticon = emoticon
        GlideRequestsFactory.with(this)
                .load(emoticon.image_url)
                .centerCrop()
                .override(DensityUtils.dp2px(76f))
                .transform(CenterCrop(), RoundedCorners(DensityUtils.dp2px(4f)))
                .into(selectedImageView)
        imageLayout.setVisibility(View.VISIBLE)
        this.imageUri = null
    }

    /**
     * Clearing the text also runs the text watcher's empty branch, which cancels the search and
     * collapses the strip.
     */
    fun reset() {
        if (editEmojiContent != null) {
            editEmojiContent.setText(null as CharSequence?)
        }
        clearSelectedImage()
    }

    fun getSelectedEmoticon(): ImageEmoticonBean? {
        return selectedEmoticon
    }

    private fun runSearch() {
        // Uses currentKeyword as it is when the delayed runnable fires, not as it was when the
        // runnable was posted.
        searchPresenter.sougouExpression(currentKeyword, searchCallback)
    }

    /**
     * Ignores results when there is no adapter or the list is null or empty. Results are dropped
     * if the text was emptied in the meantime. Binding is posted to the handler.
     */
    private val searchCallback: BaseResponseCallback<ImageEmoticonBean> =
        object : BaseResponseCallback<ImageEmoticonBean>() {
            override fun handleResponseList(items: List<ImageEmoticonBean>?, isLatestData: Boolean) {
                super.handleResponseList(items, isLatestData)
                if (adapter == null || items == null || items.isEmpty()) {
                    return
                }
                val text = editEmojiContent?.text
                if (text != null && text.isNotEmpty()) {
                    handler2.post { showEmojiBoardAndBindList(items) }
                }
            }
        }

    /**
     * Slides the strip by animating its bottom margin over 200 ms. For a height of 120 px, showing
     * goes from -120 to 0 and hiding from 0 to -120. The height is read once, when the animator is
     * created. Returns null without margin layout params.
     */
    private fun getEmoticonAnimator(isShow: Boolean): ValueAnimator? {
        val params = emoticonLayout?.layoutParams as? ViewGroup.MarginLayoutParams ?: return null
        val animator = if (isShow) {
            ValueAnimator.ofInt(-(emoticonLayout?.height ?: 0), 0)
        } else {
            ValueAnimator.ofInt(0, -(emoticonLayout?.height ?: 0))
        }
        animator.duration = 200L
        animator.addUpdateListener {
            if (isShow) {
                params.bottomMargin = it.animatedValue as Int
                emoticonLayout?.layoutParams = params
                emoticonLayout?.requestLayout()
            } else {
                params.bottomMargin = it.animatedValue as Int
                emoticonLayout?.layoutParams = params
                emoticonLayout?.requestLayout()
            }
        }
        animator.addListener(object : AnimatorListenerAdapter() {

            // Showing makes the strip visible as it starts. Hiding clears the items at the start
            // and sets the strip to GONE only at the end.
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                if (isShow) {
                    emoticonLayout?.visibility = View.VISIBLE
                } else {
                    adapter?.clearItems()
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                if (!isShow) {
                    emoticonLayout?.visibility = View.GONE
                }
            }
        })
        return animator
    }

    /**
     * Called at most once in practice, because both callers check for a null animator first.
     */
    private fun createAnimators() {
        showAnimator = getEmoticonAnimator(true)
        hideAnimator = getEmoticonAnimator(false)
    }

    /**
     * Despite its name, this plays the hide animator and collapses the strip.
     */
    private fun showEmojiBoardAnimated() {
        if (hideAnimator == null) {
            createAnimators()
        }
        hideAnimator?.start()
    }

    /**
     * Any non-idle scroll state cancels the pending collapse. Going idle schedules it again for
     * five seconds later.
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState != 0) {
                handler2.removeCallbacks(showAnimationRunnable)
            } else {
                handler2.postDelayed(showAnimationRunnable, 5000L)
            }
        }
    }

    private val pickImageClickListener: View.OnClickListener = View.OnClickListener { onPickImageClicked() }

    /**
     * Gives every item 12 dp on the top, bottom and left, and 12 dp on the right only for the last
     * item, so each gap is 12 dp rather than 24 dp.
     */
    inner class SpacingItemDecoration : RecyclerView.ItemDecoration() {

        private val space = DensityUtils.dp2px(12f)

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.top = space
            outRect.bottom = space
            outRect.left = space
            val itemPosition = parent.getChildAdapterPosition(view)
            if (itemPosition != RecyclerView.NO_POSITION && itemPosition == (parent.adapter?.itemCount ?: 0) - 1) {
                outRect.right = space
            }
        }
    }

    /**
     * Both codes are routed through onActivityResult.
     */
    companion object {
        const val REQUEST_CODE_PICK_IMAGE = 88
        const val REQUEST_CODE_PREVIEW_IMAGE = 89

        /**
         * The argument keys set here are read in onCreateView, onViewCreated and attachEmojiBoard.
         * A null maxLength is stored as 0.
         */
        fun newInstance(emojiViewGroup: SoftKeyboardHandler, emojiViewContainer: View, initImageUri: String,
                        emoticonBean: ImageEmoticonBean?, content: String?, hint: String, maxLength: Int?, blackMode: Boolean): CommentEmojiFragment {
            val emojiFragment = CommentEmojiFragment()
            val args = Bundle()
            args.putString(EmojiActionBarFragment.KEY_CONTENT, content)
            args.putInt(EmojiActionBarFragment.KEY_MAX_LENGTH, maxLength ?: 0)
            args.putString(EmojiActionBarFragment.KEY_HINT, hint)
            args.putBoolean("KEY_BLACK_MODE", blackMode)
            args.putString("image_uri", initImageUri)
            args.putParcelable("emoticon_bean", emoticonBean)
            emojiFragment.arguments = args
            emojiFragment.setEmojiViewGroup(emojiViewGroup)
            emojiFragment.setEmojiViewContainer(emojiViewContainer)
            return emojiFragment
        }
    }

    /** The board that EmojiInputController shows and sizes in place of the soft keyboard. */
    interface EmojiBoardController {
        fun isPanelShown(): Boolean
        fun setPanelVisible(show: Boolean)
        fun setPanelHeight(panelHeight: Int)
    }

    /**
     * Uses the emojiFaceBoard placeholder until the panel exists, then passes calls on to
     * emojiPanel. It is built in attachEmojiBoard, so the fragment's view must already exist.
     */
    inner class BoardImpl : EmojiBoardController {

        private val emojiFaceBoard = view?.findViewById<View>(R.id.emojiFaceBoard)

        init {
            emojiFaceBoard?.visibility = View.VISIBLE
        }

        override fun isPanelShown(): Boolean {
            return emojiPanel?.isShown() ?: false
        }

        /**
         * Showing before the panel exists inflates it through showPanel. Hiding before that only
         * hides the placeholder.
         */
        override fun setPanelVisible(show: Boolean) {
            if (show) {
                if (emojiPanel == null) {
                    showPanel()
                } else {
                    emojiPanel?.setPanelVisible(show)
                }
            } else {
                if (emojiPanel == null) {
                    emojiFaceBoard?.visibility = if (show) View.VISIBLE else View.GONE
                } else {
                    emojiPanel?.setPanelVisible(false)
                }
            }
        }

        /**
         * Before the panel exists, the height is stored on the placeholder. showPanel later passes
         * it to setupPanel, so a height of 800 px set early becomes the panel's 800 px.
         */
        override fun setPanelHeight(panelHeight: Int) {
            if (emojiPanel != null) {
                emojiPanel?.setupPanel(panelHeight)
            } else {
                emojiFaceBoard?.visibility = View.VISIBLE
                emojiFaceBoard?.layoutParams?.height = panelHeight
                emojiFaceBoard?.invalidate()
            }
        }

        /**
         * Creates and sizes the panel on first use, then hides the placeholder every time.
         */
        fun showPanel() {
            if (emojiPanel == null) {
                initEmojiPanel()
                emojiPanel?.setupPanel(emojiFaceBoard?.layoutParams?.height ?: 0)
            }
            emojiFaceBoard?.visibility = View.GONE
        }
    }

}
