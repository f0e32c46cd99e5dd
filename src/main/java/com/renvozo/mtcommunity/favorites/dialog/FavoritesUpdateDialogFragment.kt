/*
 * Shows a dialog for editing a favorites folder's name, description and private flag, seeded from
 * the FavoritesBean that newInstance puts in the arguments. onCreateView reads the bean,
 * onViewCreated fills the fields and only then attaches the click listeners and text watchers. The
 * watchers cap text length and strip a leading space while typing. Confirm writes the edited
 * values back into the same bean and sends it through FavoritesApi.editFolder. The response
 * callback posts to a main-thread handler, which merges the server values, dismisses the dialog
 * and notifies the OnFavoritesUpdateListener.
 */
package com.renvozo.mtcommunity.favorites.dialog

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import api.requests.FavoritesApi
import com.renvozo.common.SafeDialogFragment
import com.renvozo.library.uxkit.util.codingUtil.TextLengthUtils
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import toast.ToastUtil
import display.DensityUtils
import watcher.SimpleTextWatcher

class FavoritesUpdateDialogFragment: SafeDialogFragment() {

    companion object {

        private const val TAG = "FavoritesUpdateDialogFragment"
        private const val KEY = "KEY_FAVORITES"

        /**
         * Stores the bean under the same key that onCreateView reads. A fragment created without
         * this factory has no arguments, and the !! in onCreateView would throw.
         */
        fun newInstance(bean: FavoritesBean): FavoritesUpdateDialogFragment {
            val fragment = FavoritesUpdateDialogFragment()
            val bundle = Bundle()
            bundle.putParcelable(getKey(), bean)
            fragment.arguments = bundle
            return fragment
        }

        fun getKey(): String = KEY
        fun getTag(): String = TAG
    }

    private var rootView: View? = null
    private var favoritesEdit: EditText? = null
    private var limitText: TextView? = null
    private var descEdit: EditText? = null
    private var descLimitText: TextView? = null
    private var privateSwitch: SwitchCompat? = null
    private var confirmView: ImageView? = null

    private var favoritesBean: FavoritesBean? = null

    private var listener: OnFavoritesUpdateListener? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Editing state is held in favoritesBean itself: confirm changes its fields in place before
     * the request is made, so listeners receive that same instance.
     */
    private val api = FavoritesApi()

    fun setOnFavoritesUpdateListener(listener: OnFavoritesUpdateListener){
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The bean is read here rather than in bindViews because bindViews depends on it already
        // being set. The title feature is requested here, before the layout is returned, so the
        // dialog is created without a title bar.
        favoritesBean = arguments!!.get(KEY) as FavoritesBean
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return inflater.inflate(R.layout.community_dialog_fragment_favorites_edit, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any response runnables still queued on the main looper, so they don't dismiss or
        // notify from a destroyed fragment.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        val window = dialog!!.window!!
        val params = window.attributes
        params.width = DensityUtils.getScreenWidth()
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        // horizontalMargin is a fraction of the width, not pixels, so 24dp is divided by the
        // screen width. For example, with 72px for 24dp on a 1080px screen this gives about 0.067
        // per side.
        params.horizontalMargin = DensityUtils.dip2px(24f).toFloat() / DensityUtils.getScreenWidth()
        dialog!!.window!!.attributes = params
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.rootView = view
        bindViews(view)
        bindListeners(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun bindViews(view: View) {
        descEdit = view.findViewById(R.id.et_desc)
        favoritesEdit = view.findViewById(R.id.et_favorites)
        limitText = view.findViewById(R.id.tv_limit)
        descLimitText = view.findViewById(R.id.tv_desc_limit)
        privateSwitch = view.findViewById(R.id.switch_private)
        confirmView = view.findViewById(R.id.iv_confirm)

        // Fields are filled before bindListeners runs, so this initial text does not pass through
        // the length or space watchers. A status of 1 means private.
        favoritesEdit!!.append(favoritesBean!!.name)
        descEdit!!.setText(favoritesBean!!.desc)
        privateSwitch!!.isChecked = favoritesBean!!.status == 1
    }

    private fun onClick(v: View) {
        if (v.id == R.id.iv_cancel) {
                dismissAllowingStateLoss()
        } else if (v.id == R.id.iv_confirm) {
            // Newlines become spaces and the ends are trimmed before saving, so a multi-line paste
            // is stored as a single line. The dialog stays open until favoritesCallback answers.
            favoritesBean!!.run {
                name = favoritesEdit!!.text.toString().replace(Regex("\n"), " ").trim()
                desc = descEdit!!.text.toString().replace(Regex("\n"), " ").trim()
                status = if (privateSwitch!!.isChecked) {
                    1
                } else {
                    0
                }
            }
            api.editFolder(favoritesBean!!, favoritesCallback)
        } else if (v.id == R.id.tv_delete) {
            // Deleting makes no API call here. It only closes the dialog and leaves the deletion
            // to the listener.
            dismissAllowingStateLoss()
            listener?.onFavoritesDeleted()
        }
    }

    private fun bindListeners(view: View) {
        view.findViewById<View>(R.id.iv_cancel).setOnClickListener(clickListener)
        confirmView!!.setOnClickListener(clickListener)
        view.findViewById<View>(R.id.tv_delete).setOnClickListener(clickListener)
        favoritesEdit!!.addTextChangedListener(nameWatcher)
        descEdit!!.addTextChangedListener(descWatcher)
    }

    private val clickListener = View.OnClickListener { v -> onClick(v) }

    private val nameWatcher = object : SimpleTextWatcher() {
        // The limit is measured with TextLengthUtils.getTextLength, so it is not necessarily the
        // same as the character count.
        private val mMaxLength = 10
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            super.onTextChanged(s, start, before, count)
            // Confirm is enabled only while the name is non-empty, and this is re-checked on every
            // edit.
            confirmView!!.isEnabled = s.isNotEmpty()
            var content = s.toString()
            val textLength = TextLengthUtils.getTextLength(content, true)
            if (textLength > mMaxLength) {
                val index = favoritesEdit!!.selectionStart
                // 逐个去掉末尾字符，直到长度不超过上限
                while (TextLengthUtils.getTextLength(content.substring(0, content.length - 1), true) > mMaxLength) {
                    content = content.substring(0, content.length - 1)
                }
                content = content.substring(0, content.length - 1)
                // setText fires this watcher again with the shortened text, which takes the lower
                // branch and hides limitText. Setting VISIBLE after this call is what keeps the
                // warning shown.
                favoritesEdit!!.setText(content)
                limitText!!.visibility = View.VISIBLE
                // The cursor goes back to where it was, clamped to the new length in case it sat
                // inside the removed tail.
                favoritesEdit!!.setSelection(Math.min(index, content.length))
            } else if (textLength > 0) {
                // Trimming applies only to a single typed character (before 0, count 1). It runs
                // only when the text then starts with a space (char 32), and otherwise the warning
                // is just hidden.
                if (content.isNotEmpty() && before == 0 && count == 1) {
                    if (content[0].toInt() != 32) {
                        limitText!!.visibility = View.INVISIBLE
                        return
                    }
                    favoritesEdit!!.run {
                        val editContent = text.toString()
                        var head = 0
                        var tail = editContent.length - 1
                        var started = false
                        // head skips leading chars at or below ' ', and after the first visible
                        // char, tail backs over trailing ones. "  ab " gives head 2 and tail 3, so
                        // the result is "ab". All-blank text ends with head past tail and gives
                        // "".
                        while (head <= tail) {
                            val ch = editContent[if (started) tail else head]
                            val isBlank = ch <= ' '
                            if (!started) {
                                if (!isBlank) {
                                    started = true
                                } else {
                                    head++
                                }
                            } else {
                                if (!isBlank) {
                                    break
                                }
                                tail--
                            }
                        }
                        setText(editContent.subSequence(head, tail + 1).toString())
                    }
                }
                limitText!!.visibility = View.INVISIBLE
            }
        }
    }

    private val descWatcher = object : SimpleTextWatcher() {
        // Uses the same scheme as nameWatcher with a limit of 25, but it does not touch the
        // confirm button, so an empty description is allowed.
        private val mMaxLength = 25
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            super.onTextChanged(s, start, before, count)
            var content = s.toString()
            val textLength = TextLengthUtils.getTextLength(content, true)
            if (textLength > mMaxLength) {
                val index = descEdit!!.selectionStart
                // 逐个去掉末尾字符，直到长度不超过上限
                while (TextLengthUtils.getTextLength(content.substring(0, content.length - 1), true) > mMaxLength) {
                    content = content.substring(0, content.length - 1)
                }
                // This final cut is what brings the text within 25, as in nameWatcher. The setText
                // below re-enters this watcher, so descLimitText is made VISIBLE afterwards.
                content = content.substring(0, content.length - 1)
                descEdit!!.setText(content)
                descLimitText!!.visibility = View.VISIBLE
                descEdit!!.setSelection(Math.min(index, content.length))
            } else if (textLength > 0) {
                // A single typed character that leaves the description starting with a space
                // causes both ends to be trimmed, using the same head and tail scan as the name
                // field.
                if (content.isNotEmpty() && before == 0 && count == 1) {
                    if (content[0].toInt() != 32) {
                        descLimitText!!.visibility = View.INVISIBLE
                        return
                    }
                    descEdit!!.run {
                        val editContent = text.toString()
                        var head = 0
                        var tail = editContent.length - 1
                        var started = false
                        while (head <= tail) {
                            val ch = editContent[if (started) tail else head]
                            val isBlank = ch <= ' '
                            if (!started) {
                                if (!isBlank) {
                                    started = true
                                } else {
                                    head++
                                }
                            } else {
                                if (!isBlank) {
                                    break
                                }
                                tail--
                            }
                        }
                        setText(editContent.subSequence(head, tail + 1).toString())
                    }
                }
                descLimitText!!.visibility = View.INVISIBLE
            }
        }
    }

    private val favoritesCallback = object : BaseResponseCallback<FavoritesBean>() {

        override fun handleResponseSuccess(response: FavoritesBean?, hasCache: Boolean) {
            super.handleResponseSuccess(response, hasCache)
            // The network callback may arrive off the main thread, so view work and dismissal are
            // posted to the main looper.
            handler.post {
                response?.run {
                    // feedCount is copied only when the server sends a positive value, so a zero
                    // or missing count keeps the local one. name and desc are always replaced by
                    // the server's.
                    if (feedCount > 0) {
                        favoritesBean!!.feedCount = feedCount
                    }
                    favoritesBean!!.name = name
                    favoritesBean!!.desc = desc
                }
                dismissAllowingStateLoss()
                // The listener gets the merged local bean, not the response object. If response is
                // null, it gets the locally edited values unchanged.
                listener?.onFavoritesUpdated(favoritesBean)
            }
        }

        override fun handleResponseFailure(response: ResponseBean) {
            super.handleResponseFailure(response)
            handler.post {
                showFailureToast(response)
            }
        }

        private fun showFailureToast(response: ResponseBean) {
            // Shows the server's message when there is one, and otherwise a generic network-error
            // string.
            if (!TextUtils.isEmpty(response.msg)) {
                ToastUtil.showShortToast(response.msg)
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
        }
    }

    interface OnFavoritesUpdateListener {
        fun onFavoritesUpdated(data: FavoritesBean?)
        fun onFavoritesDeleted()
    }

}
