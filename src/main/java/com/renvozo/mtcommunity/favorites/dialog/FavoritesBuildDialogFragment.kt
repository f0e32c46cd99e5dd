/*
 * Shows a bottom-anchored dialog for naming a new favorites folder, with an optional description
 * and a private switch, and submits it either as a plain create or as a move of listed feeds. The
 * factory methods pack feed data into arguments, and onCreate reads them back into fields.
 * onViewCreated then styles the view, wires the click handler and text watchers, and starts
 * observing the view model. A confirm click calls createFavorites or moveFavorites on the view
 * model. Its createResult and moveResult feed the companion result handlers, which hide the host's
 * progress, dismiss the dialog and call the listener after a 300 ms delay. In sheet mode a
 * keyboard helper resizes the window as the soft keyboard shows and hides.
 */
package com.renvozo.mtcommunity.favorites.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import account.config.KeyboardUtils
import com.renvozo.common.SafeDialogFragment
import com.renvozo.library.uxkit.util.codingUtil.TextLengthUtils
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommonCommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import watcher.SimpleTextWatcher
import toast.ToastUtil
import display.DensityUtils

/**
 * Arguments are read only in onCreate, while the listener and sheet mode are plain fields set by
 * their setters. Neither setter value is stored in the arguments, so a recreated fragment starts
 * without them, and sheetMode must be set before the dialog is created to have any effect.
 */
class FavoritesBuildDialogFragment : SafeDialogFragment() {
    private var feedId: String? = null
    /**
     * Cover used to fill the thumbs of a newly created folder that comes back without any.
     */
    private var feedCover: String? = null
    /**
     * Source folder for a move; it is 0 when the dialog was built by newInstance, since onCreate
     * falls back to 0.
     */
    private var fromFolderId = 0L
    /**
     * Comma-joined feed ids from newForFeeds; when non-empty, the confirm action moves these feeds
     * instead of creating a folder.
     */
    private var feedBeans: String? = null
    private var blackMode = false

    private var favoritesBuildListener: OnFavoritesBuildListener? = null
    private var viewModel: FavoritesBuildDialogFragmentViewModel? = null
    private var sheetMode = false

    fun setFavoritesBuildListener(onFavoritesBuildListener: OnFavoritesBuildListener) {
        this.favoritesBuildListener = onFavoritesBuildListener
    }

    fun setSheetMode(sheetMode: Boolean) {
        this.sheetMode = sheetMode
    }

    /**
     * Does anything only in black mode, where it swaps backgrounds, colors and icons; otherwise
     * the view keeps what the layout inflated.
     */
    private fun applyBlackStyle(view: View) {
        if (blackMode) {
            view.setBackgroundResource(R.drawable.community_bg_select_dialog_black)
            view.findViewById<ImageView>(R.id.ivCancel).setImageResource(R.drawable.community_icon_comment_close_black)
            with(view.findViewById<TextView>(R.id.tv_title)) {
                setTextColor(resources.getColor(R.color.color_a2a7ae))
            }
            view.findViewById<EditText>(R.id.etDesc).apply {
                setBackgroundResource(R.drawable.community_bg_favorites_select_item_black)
            }
            view.findViewById<EditText>(R.id.etFavorites).apply {
                setBackgroundResource(R.drawable.community_bg_favorites_select_item_black)
                setTextColor(resources.getColor(R.color.color_bbbbbb))
            }
            view.findViewById<EditText>(R.id.etDesc).apply {
                setHintTextColor(resources.getColor(R.color.color_a2a7ae))
                setTextColor(resources.getColor(R.color.color_bbbbbb))
            }
            view.findViewById<EditText>(R.id.etFavorites).apply {
                setHintTextColor(resources.getColor(R.color.color_a2a7ae))

            }
            view.findViewById<TextView>(R.id.tv_name).apply {
                setTextColor(resources.getColor(R.color.color_a2a7ae))
            }
            // Starting icon for the confirm button in black mode; the title watcher replaces it on
            // every edit.
            view.findViewById<ImageView>(R.id.ivConfirm).apply {
                setImageResource(R.drawable.community_icon_favorites_build_confirm)
            }
        }
    }

    /**
     * The fragment itself is the lifecycle owner, so results arrive only while it is at least
     * started, and observation ends when it is destroyed.
     */
    private fun observeViewModel() {
        viewModel?.createResult?.observe(this, Observer{
            handleBuildResult(this, it)
        })
        viewModel?.moveResult?.observe(this, Observer{
            handleAddResult(this, it)
        })
    }

    /**
     * onFailure has an empty default, so callers may implement only onSuccess; both are called
     * from the companion result handlers.
     */
    interface OnFavoritesBuildListener {
        fun onSuccess(bean: FavoritesBean?)
        fun onFailure() {}
    }

    companion object {
        //高度，单位：像素px
        private val dialogHeight = DensityUtils.dp2px(276f)

        /**
         * Both parameters are optional. Without a bean no feed id or cover is stored, so a confirm
         * later passes a null feed id to createFavorites.
         */
        fun newInstance(bean: FeedBean? = null, blackMode: Boolean = false): FavoritesBuildDialogFragment {
            val instance = FavoritesBuildDialogFragment()
            val args = Bundle().apply {
                bean?.apply {
                    putString("key_feed_id", feed_id)
                    // The cover is the media thumb when the media type is 2 and the media url
                    // otherwise; a null media leaves the cover null.
                    putString("key_feed_cover", if (media?.type == 2) {
                        media?.thumb
                    } else {
                        media?.url
                    })
                }
                putBoolean("KEY_BLACK_MODE", blackMode)
            }
            instance.arguments = args
            return instance
        }

        /**
         * Joins the feed ids with commas, so ids 11 and 12 give 11,12. An empty list stores an
         * empty string, which TextUtils.isEmpty treats as no feeds, so confirm then creates a
         * folder instead of moving.
         */
        fun newForFeeds(folderId: Long, feedBeans: List<FeedBean>): FavoritesBuildDialogFragment {
            val instance = FavoritesBuildDialogFragment()
            val args = Bundle().apply {
                putLong("from_folder_id", folderId)
                val sb = StringBuilder()
                feedBeans.forEach {
                    sb.append(it.feed_id).append(",")
                }
                // Drops the trailing comma left by the loop; the guard avoids calling substring(0,
                // -1) on an empty builder.
                putString("key_feed_beans", if (sb.isNotEmpty())
                    sb.substring(0, sb.length - 1)
                else "")
            }
            instance.arguments = args
            return instance
        }

        /**
         * Shared by cancel and confirm; the two ids are checked independently, and any other view
         * id does nothing.
         */
        private fun handleClick(fragment: FavoritesBuildDialogFragment, view: View) {
            if (view.id == R.id.ivCancel) {
                val etFavorites = fragment.requireView().findViewById<EditText>(R.id.etFavorites)
                KeyboardUtils.hideKeyboard(etFavorites)
                fragment.dismissAllowingStateLoss()
            }
            // Confirm does nothing while the title is empty, so no request is sent and no progress
            // is shown.
            if (view.id == R.id.ivConfirm
                    && fragment.requireView().findViewById<EditText>(R.id.etFavorites).text != null
                    && fragment.requireView().findViewById<EditText>(R.id.etFavorites).text.isNotEmpty()) {
                val isPrivate = fragment.requireView().findViewById<SwitchCompat>(R.id.switchPrivate).isChecked
                // Progress is shown only when the host is a CommonCommunityBaseActivity; the
                // result handlers hide it under the same check.
                if (fragment.activity is CommonCommunityBaseActivity) {
                    with(fragment.activity as CommonCommunityBaseActivity) {
                        showProcessing()
                    }
                }
                // Newlines become spaces, then leading and trailing characters up to the space
                // code are trimmed, so a padded two-line title reaches the view model as one line.
                val title = fragment.requireView().findViewById<EditText>(R.id.etFavorites).text.toString().replace("\n".toRegex(), " ").trim { it <= ' ' }
                val desc = fragment.requireView().findViewById<EditText>(R.id.etDesc).text.toString().replace("\n".toRegex(), " ").trim { it <= ' ' }
                // A non-empty feed id list means a move out of fromFolderId; the !! holds because
                // isEmpty has just rejected null.
                if (!TextUtils.isEmpty(fragment.feedBeans)) {
                    fragment.viewModel?.moveFavorites(fragment.fromFolderId, title, desc, isPrivate, fragment.feedBeans!!)
                } else {
                    fragment.viewModel?.createFavorites(title, desc, fragment.feedId, isPrivate)
                }
            }
        }

        /**
         * Handles createResult. A null resource is ignored, and statuses other than error, no
         * network and success fall through untouched.
         */
        private fun handleBuildResult(fragment: FavoritesBuildDialogFragment, r: Resource<*>?) {
            if (r == null) {
                return
            }
            when (r.status) {
                Resource.Status.ERROR, Resource.Status.NONET -> {
                    if (fragment.activity is CommonCommunityBaseActivity) {
                        with(fragment.activity as CommonCommunityBaseActivity) {
                            hideProgress()
                        }
                    }
                    if (!TextUtils.isEmpty(r.message)) {
                        ToastUtil.showShortToast(r.message)
                    }
                    // The failure path does not dismiss, so the dialog stays open with its inputs
                    // and the user can confirm again.
                    fragment.favoritesBuildListener?.onFailure()
                }
                Resource.Status.SUCCESS -> {
                    if (fragment.activity is CommonCommunityBaseActivity) {
                        with(fragment.activity as CommonCommunityBaseActivity) {
                            hideProgress()
                        }
                    }
                    val etFavorites = fragment.requireView().findViewById<EditText>(R.id.etFavorites)
                    KeyboardUtils.hideKeyboard(etFavorites)
                    if (null != fragment.favoritesBuildListener) {
                        // Fills thumbs with the single feed cover only when the returned data has
                        // none, so the listener sees at least one cover. The cast expects the data
                        // to be a FavoritesBean or null.
                        if (null != fragment.feedCover && null != r.data && (r.data as FavoritesBean?)?.thumbs == null) {
                            val list = ArrayList<String>().apply {
                                add(fragment.feedCover!!)
                            }
                            (r.data as FavoritesBean?)?.thumbs = list
                        }
                        // The listener runs 300 ms later on the main thread, after the fields
                        // below have been cleared and dismissAllowingStateLoss has been called in
                        // this same pass.
                        etFavorites.postDelayed({
                            notifyBuildSuccess(fragment, r)
                        }, 300)
                    }
                    // Inputs are reset before dismissing. Clearing the title fires its watcher
                    // with empty text, which only swaps the confirm icon because both length
                    // branches need a positive length.
                    etFavorites.setText("")
                    fragment.requireView().findViewById<EditText>(R.id.etDesc).setText("")
                    fragment.requireView().findViewById<SwitchCompat>(R.id.switchPrivate).isChecked = false
                    fragment.dismissAllowingStateLoss()
                }
                else -> {
                }
            }
        }

        private fun notifyBuildSuccess(fragment: FavoritesBuildDialogFragment, r: Resource<*>) {
            fragment.favoritesBuildListener?.onSuccess((r.data as FavoritesBean?))
        }

        /**
         * Handles moveResult the same way as creation, except that no cover is added and only the
         * title is cleared before dismissing.
         */
        private fun handleAddResult(fragment: FavoritesBuildDialogFragment, r: Resource<*>?) {
            if (r == null) {
                return
            }
            when (r.status) {
                Resource.Status.ERROR, Resource.Status.NONET -> {
                    if (fragment.activity is CommonCommunityBaseActivity) {
                        with(fragment.activity as CommonCommunityBaseActivity) {
                            hideProgress()
                        }
                    }
                    if (!TextUtils.isEmpty(r.message)) {
                        ToastUtil.showShortToast(r.message)
                    }
                    fragment.favoritesBuildListener?.onFailure()
                }
                Resource.Status.SUCCESS -> {
                    if (fragment.activity is CommonCommunityBaseActivity) {
                        with(fragment.activity as CommonCommunityBaseActivity) {
                            hideProgress()
                        }
                    }
                    val etFavorites = fragment.requireView().findViewById<EditText>(R.id.etFavorites)
                    KeyboardUtils.hideKeyboard(etFavorites)
                    // Unlike creation, the delayed call is posted even with no listener set;
                    // notifyAddSuccess then does nothing.
                    etFavorites.postDelayed({
                        notifyAddSuccess(fragment, r)
                    }, 300)
                    etFavorites.setText("")
                    fragment.dismissAllowingStateLoss()
                }
                else -> {
                }
            }
        }

        private fun notifyAddSuccess(fragment: FavoritesBuildDialogFragment, r: Resource<*>) {
            fragment.favoritesBuildListener?.onSuccess((r.data as FavoritesBean?))
        }
    }

    /**
     * The view model is scoped to this fragment, so the same instance is returned across its
     * configuration changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(FavoritesBuildDialogFragmentViewModel::class.java)
        arguments?.apply {
            feedId = getString("key_feed_id")
            feedCover = getString("key_feed_cover")
            fromFolderId = getLong("from_folder_id", 0)
            feedBeans = getString("key_feed_beans")
            blackMode = getBoolean("KEY_BLACK_MODE")
        }
    }

    /**
     * Keyboard tracking is attached only when sheetMode is already true and an activity exists at
     * dialog creation; the dialog itself is always the superclass default.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (sheetMode && activity != null) {
            val helper = SoftKeyboardHelper()
            helper.attach(activity!!)
            helper.addKeyboardVisibilityListener(object : SoftKeyboardHelper.KeyboardVisibilityListener {

                // Restores full width, the fixed height and bottom gravity. It writes the
                // attributes only when the height differs from dialogHeight, so repeated hidden
                // events leave the window alone.
                override fun onKeyboardHidden() {
                    if (isVisible && dialog != null) {
                        if (dialog!!.window != null) {
                            var layoutParams = dialog!!.window!!.attributes
                            layoutParams.width = DensityUtils.getScreenWidth()
                            if (layoutParams.height != dialogHeight) {
                                layoutParams.height = dialogHeight
                                layoutParams.gravity = Gravity.BOTTOM
                                dialog!!.window!!.attributes = layoutParams
                            }
                        }
                    }
                }

                override fun onKeyboardShown(heightDiff: Int) {
                    if (isVisible && dialog != null) {
                        val dialogView = view
                        if (dialogView != null) {
                            val location = IntArray(2)
                            dialogView.getLocationOnScreen(location)
                            // This model keeps the current window layout
                            if (Build.MODEL == "OPPO R9s") {
                                return
                            }
                            // Grows the window only when the dialog's bottom edge lies within 100
                            // px of the screen bottom. For example, if dialogHeight were 828 px
                            // and the keyboard 900 px, the height would become 1728 px, still
                            // anchored to the bottom.
                            if (location[1] + dialogView.height + 100 >= DensityUtils.getScreenHeight()) {
                                if (dialog!!.window != null) {
                                    var layoutParams = dialog!!.window!!.attributes
                                    layoutParams.width = DensityUtils.getScreenWidth()
                                    layoutParams.height = dialogHeight + heightDiff
                                    layoutParams.gravity = Gravity.BOTTOM
                                    dialog!!.window!!.attributes = layoutParams
                                }
                            }
                        }
                    }
                }
            })
        }
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Must run before content is added to the dialog's window, which is why it comes ahead of
        // inflation rather than in onStart.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.community_dialog_fragment_favorites_build, container, false)
    }

    /**
     * Runs on every start, so the transparent background, width, fixed height and gravity are
     * reapplied each time, undoing any keyboard-driven height left from sheet mode.
     */
    override fun onStart() {
        super.onStart()
        dialog!!.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val layoutParams = dialog!!.window?.attributes
        layoutParams?.width = DensityUtils.getScreenWidth()
        layoutParams?.height = dialogHeight
        layoutParams?.gravity = Gravity.BOTTOM
        dialog!!.window?.attributes = layoutParams
        // Only outside touches are blocked; the cancel button and a successful result close the
        // dialog.
        dialog!!.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog!!.window?.apply {
            setWindowAnimations(R.style.dialog_show_bottom_style)
            // Asks for the soft keyboard to be shown whenever the window takes focus.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        // Order matters: styling sets the starting confirm icon before the watchers exist, and
        // observers start last, once the views they touch are wired.
        applyBlackStyle(view)
        initViews()
        bindTextWatchers()
        observeViewModel()
    }

    private fun initViews() {
    }

    /**
     * Also attaches the shared click listener for cancel and confirm, which hands off to the
     * companion handleClick.
     */
    private fun bindTextWatchers() {
        val onClickListener = View.OnClickListener {
            handleClick(this, it)
        }
        requireView().findViewById<ImageView>(R.id.ivCancel).setOnClickListener(onClickListener)
        requireView().findViewById<ImageView>(R.id.ivConfirm).setOnClickListener(onClickListener)
        requireView().findViewById<EditText>(R.id.etFavorites).addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                if (blackMode) {
                    // The confirm drawable is chosen on each edit by whether the text is empty,
                    // with a separate mapping for black mode.
                    requireView().findViewById<ImageView>(R.id.ivConfirm).setImageResource(if (s.isEmpty()) {
                        R.drawable.community_icon_favorites_build_confirm
                    } else {
                        R.drawable.community_icon_favorites_build_confirm_unable
                    })
                } else {
                    requireView().findViewById<ImageView>(R.id.ivConfirm).setImageResource(if (s.isEmpty()) {
                        R.drawable.community_icon_favorites_build_confirm_unable
                    } else {
                        R.drawable.community_icon_favorites_build_confirm
                    })
                }

                var str = s.toString()
                var length = TextLengthUtils.getTextLength(str, true)
                // Over the limit of 10 units as measured by TextLengthUtils, the text is cut back
                // and the limit notice shown; empty text skips both branches.
                if (length > 10f) {
                    val selectionStart = requireView().findViewById<EditText>(R.id.etFavorites).selectionStart
                    var index = str.length - 1
                    // Shortens one character at a time from the end. If each character counted one
                    // unit, 12 characters would start with index 11. The 11-character prefix
                    // exceeds 10, so str is cut to 11 characters and index becomes 10. The
                    // 10-character prefix passes, and newStr keeps 10 characters.
                    while (TextLengthUtils.getTextLength(str.substring(0, index), true) > 10f) {
                        str = str.substring(0, index)
                        index--
                    }

                    val newStr = str.substring(0, index)
                    // setText fires this watcher again with the shortened text, and that pass
                    // takes the branch that hides tvLimit. Setting it visible after this call
                    // keeps the notice shown.
                    requireView().findViewById<EditText>(R.id.etFavorites).setText(newStr)
                    requireView().findViewById<TextView>(R.id.tvLimit).visibility = View.VISIBLE
                    // Keeps the cursor where it was, clamped to the new length.
                    requireView().findViewById<EditText>(R.id.etFavorites).setSelection(Math.min(selectionStart, newStr.length))
                } else if (length > 0) {
                    // Trims leading and trailing spaces only when text was inserted at position 0,
                    // nothing was replaced and the result starts with a space. setText then fires
                    // the watcher again on the trimmed text.
                    if (str.isNotEmpty() && before == 0 && start == 0 && str[0] == ' ') {
                        requireView().findViewById<EditText>(R.id.etFavorites).setText(
                                requireView().findViewById<EditText>(R.id.etFavorites).text.toString().trim { it <= ' ' }
                        )
                    }
                    requireView().findViewById<TextView>(R.id.tvLimit).visibility = View.INVISIBLE
                }
            }
        })

        // Applies the same truncation and leading-space rules as the title, with a limit of 25
        // units and tvDescLimit, but leaves the confirm icon alone.
        requireView().findViewById<EditText>(R.id.etDesc).addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                var str = s.toString()
                var length = TextLengthUtils.getTextLength(str, true)
                if (length > 25f) {
                    val selectionStart = requireView().findViewById<EditText>(R.id.etDesc).selectionStart
                    var index = str.length - 1
                    while (TextLengthUtils.getTextLength(str.substring(0, index), true) > 25f) {
                        str = str.substring(0, index)
                        index--
                    }

                    val newStr = str.substring(0, index)
                    requireView().findViewById<EditText>(R.id.etDesc).setText(newStr)
                    requireView().findViewById<TextView>(R.id.tvDescLimit).visibility = View.VISIBLE
                    requireView().findViewById<EditText>(R.id.etDesc).setSelection(Math.min(selectionStart, newStr.length))
                } else if (length > 0) {
                    if (str.isNotEmpty() && before == 0 && start == 0 && str[0] == ' ') {
                        requireView().findViewById<EditText>(R.id.etDesc).setText(
                                requireView().findViewById<EditText>(R.id.etDesc).text.toString().trim { it <= ' ' }
                        )
                    }
                    requireView().findViewById<TextView>(R.id.tvDescLimit).visibility = View.INVISIBLE
                }
            }
        })
    }
}
