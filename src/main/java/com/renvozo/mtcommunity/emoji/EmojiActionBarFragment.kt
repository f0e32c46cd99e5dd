/*
 * Builds an input bar around an emoji text box. The arguments from newInstance set the box's
 * length limit, hint and starting text. A text watcher keeps the send button enabled only for
 * non-blank text, and a tap on that button hands the box's emoji text to the submit listener. The
 * emoji board is wired through an EmojiPanel controller made in attachEmojiBoard, which needs the
 * SoftKeyboardHandler given to setEmojiViewGroup before the view is created. Without that handler
 * no controller exists, and handleBackPressed returns false. The controller of a view is released
 * in onDestroyView.
 */
package com.renvozo.mtcommunity.emoji

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.emoji.widget.EmojiEditText
import feedback.ProgressFragment
import keyboard.SoftKeyboardHandler

/**
 * Input bar with an emoji text box, a button that switches between the soft keyboard and the
 * emoji board, and a send button. Opening the keyboard or the board reports onBoardShow, closing
 * both reports onBoardHide. Subclasses inflate their own layout with the same ids and may attach
 * their own board in attachEmojiBoard().
 */
open class EmojiActionBarFragment : ProgressFragment() {

    protected var isDarkMode = false
    /**
     * Set through setEmojiViewGroup or newInstance; while it is null, attachEmojiBoard makes no
     * controller.
     */
    protected var keyboardView: SoftKeyboardHandler? = null
    @JvmField protected var emojiViewContainer: View? = null
    protected var mListener: EmojiBoardListener? = null
    @JvmField protected var submitListener: OnSubmitListener? = null
    protected var softKeyboardListener: EmojiPanelCallback? = null

    /** Set when a friend mention was inserted, so the next text change is not taken as typing. */
    protected var isFriendInserted = false
    /**
     * Holds the same object as softKeyboardListener once setEmojiInputController has run; released
     * in onDestroyView.
     */
    private var inputController: EmojiPanel? = null

    interface EmojiBoardListener {
        fun onBoardShow()
        fun onBoardHide()
    }

    interface OnSubmitListener {
        /**
         * The base send path passes the box's emoji text with null for both the uri and the image
         * emoticon.
         */
        fun onSubmit(content: String, uri: android.net.Uri?, imageEmoticon: ImageEmoticonBean?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.community_emoji_action_bar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val editText = view.findViewById<EmojiEditText>(R.id.editEmojiContent)
        val args = arguments
        if (editText != null && args != null) {
            // A max length of 0 or less, which is also the default when the key is absent, sets no
            // limit.
            val maxLength = args.getInt(KEY_MAX_LENGTH, 0)
            if (maxLength > 0) {
                // Setting filters replaces any input filters the box already had.
                editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            }
            editText.hint = args.getString(KEY_HINT)
            val content = args.getString(KEY_CONTENT)
            if (!TextUtils.isEmpty(content)) {
                editText.setText(content)
                // Puts the cursor after the preset text so typing continues from its end.
                editText.setSelection(editText.length())
            }
        }
        // The watcher is added after the preset text is set, so that text does not reach it; the
        // refreshBoardAfterInsert call after attachEmojiBoard covers the preset text instead.
        editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                refreshBoardAfterInsert()
            }
        })
        view.findViewById<View>(R.id.send_btn)?.setOnClickListener {
            // Whitespace-only input, such as three spaces, trims to empty and is not sent.
            if (!isBlankInput(editText?.text)) {
                submitContent()
            }
        }
        // The board is attached only once the view exists, because the controller looks up the
        // text box and the switch button in it.
        attachEmojiBoard()
        refreshBoardAfterInsert()
    }

    override fun onDestroyView() {
        // Releases this view's controller; the next onViewCreated makes a new one through
        // attachEmojiBoard.
        inputController?.release()
        super.onDestroyView()
    }

    /** Attaches the emoji board of the base layout, switched with the soft keyboard. */
    protected open fun attachEmojiBoard() {
        // Any missing piece (handler, view or board container) leaves the bar without a
        // controller.
        val keyboard = keyboardView ?: return
        val root = view ?: return
        val board = root.findViewById<ViewGroup>(R.id.emojiFaceBoard) ?: return
        val activity: FragmentActivity = requireActivity()
        // The controller finds the text box and the switch button in this fragment's view and
        // swaps the button between the two icon resources.
        setEmojiInputController(object : EmojiPanelController(activity, childFragmentManager, keyboard, board) {
            override fun createInputView(): EmojiEditText? = root.findViewById(R.id.editEmojiContent)

            override fun createExpandButton(): ImageView? = root.findViewById(R.id.btnShowEmojs)

            override fun getCollapseIconRes(): Int = R.drawable.community_icon_commont_emoji

            override fun getExpandIconRes(): Int = R.drawable.community_icon_comment_keyboard

            override fun onPanelOpened() {
                mListener?.onBoardShow()
            }

            override fun onPanelClosed() {
                mListener?.onBoardHide()
            }
        })
    }

    /**
     * Lets subclasses put in their own controller, which is kept both as the panel to release and
     * toggle and as the keyboard callback.
     */
    protected fun setEmojiInputController(controller: EmojiPanel) {
        inputController = controller
        softKeyboardListener = controller
    }

    /**
     * Null counts as blank. Both the send button's enabled state and the click check go through
     * this method, so an override changes both.
     */
    protected open fun isBlankInput(charSequence: CharSequence?): Boolean {
        return charSequence == null || charSequence.toString().trim().isEmpty()
    }

    protected open fun submitContent() {
        // Does nothing once the view is gone.
        val editText = view?.findViewById<EmojiEditText>(R.id.editEmojiContent) ?: return
        submitListener?.onSubmit(editText.getEmojText(), null, null)
    }

    /** Enables the send button only while there is something to send. */
    protected fun refreshBoardAfterInsert() {
        // Before the view exists or after it is gone, the button is left as it is.
        val root = view ?: return
        val text = root.findViewById<EmojiEditText>(R.id.editEmojiContent)?.text
        root.findViewById<View>(R.id.send_btn)?.isEnabled = !isBlankInput(text)
    }

    /** Closes the emoji board and the soft keyboard. */
    protected fun dismissKeyboard() {
        inputController?.show()
        val editText = view?.findViewById<View>(R.id.editEmojiContent) ?: return
        // The keyboard is hidden through the text box's window token, and focus is then taken off
        // the box.
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
        editText.clearFocus()
    }

    /** Brings the soft keyboard up for the text box. */
    fun showEmojiBoard() {
        inputController?.hide()
    }

    /** Empties the input field. */
    fun clearInput() {
        view?.findViewById<EmojiEditText>(R.id.editEmojiContent)?.setText("")
    }

    fun resetEmojiBoard() {
        dismissKeyboard()
    }

    /** Closes an open keyboard or board and returns true, else returns false. */
    fun handleBackPressed(): Boolean {
        // Without a controller nothing is consumed, even while the keyboard is up.
        val controller = inputController ?: return false
        // Either the board showing or the keyboard being visible is enough to take the back press.
        if (controller.isShowing() || keyboardView?.isKeyboardVisible() == true) {
            dismissKeyboard()
            return true
        }
        return false
    }

    fun setEmojiViewGroup(emojiViewGroup: SoftKeyboardHandler?) {
        keyboardView = emojiViewGroup
    }

    fun setEmojiViewContainer(container: View?) {
        emojiViewContainer = container
    }

    fun setEmojiBoardListener(listener: EmojiBoardListener?) {
        mListener = listener
    }

    fun setSubmitListener(listener: OnSubmitListener?) {
        submitListener = listener
    }

    companion object {
        /**
         * Bundle keys read in onViewCreated for the starting text, the length limit and the hint.
         */
        const val KEY_CONTENT = "KEY_CONTENT"
        const val KEY_MAX_LENGTH = "KEY_MAX_LENGTH"
        const val KEY_HINT = "KEY_HINT"

        @JvmStatic
        fun newInstance(emojiViewGroup: SoftKeyboardHandler?, content: String?, hint: String?, maxLength: Int): EmojiActionBarFragment {
            // Creates the base bar, not a subclass. The keyboard handler is set on the instance
            // directly and is not put in the arguments.
            val fragment = EmojiActionBarFragment()
            val args = Bundle()
            args.putString(KEY_CONTENT, content)
            args.putString(KEY_HINT, hint)
            args.putInt(KEY_MAX_LENGTH, maxLength)
            fragment.arguments = args
            fragment.setEmojiViewGroup(emojiViewGroup)
            return fragment
        }
    }
}
