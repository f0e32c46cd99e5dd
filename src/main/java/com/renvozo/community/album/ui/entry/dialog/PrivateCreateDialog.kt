/*
 * Shows a dialog where the user names a new album, then either opens photo selection with that
 * name or asks the activity-scoped AlbumListViewModel to create the album. The arguments bundle
 * built by newInstance chooses the mode, the layout, the origin value and whether the detail
 * screen opens afterwards. InputTextWatcher enables the done button only while the measured name
 * is between 1 and 15, and in photo-selection mode it animates the hint. Creation results arrive
 * through the observed LiveData, and handleCreateResult either dismisses the dialog or shows a
 * toast, then clears the value and may share the album or open its detail.
 */
package com.renvozo.community.album.ui.entry.dialog

import com.renvozo.community.util.showToastText
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.ViewModelProviders
import com.renvozo.community.album.R
import com.renvozo.community.album.base.extension.FragmentExtension
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.ui.base.MelveBexBaseDialogFragment
import com.renvozo.community.album.ui.detail.MelveBexDetailActivity
import com.renvozo.community.album.util.AlbumConfig
import com.renvozo.community.album.util.TextWidthCalculator
import album.share.AlbumFacade
import kotlinx.android.synthetic.main.private_album_entry_create_dialog.*
import kotlinx.android.synthetic.main.private_album_entry_first_create_dialog.privateAlbumHintTv
import result.AlbumCreateResult
import viewmodel.AlbumListViewModel
import text.watcher.TextWatcherDelegate
import kotlin.math.ceil

/**
 * 私密相册创建弹框
 * @property selectPhotoFlag Boolean true：图片选择模式，false：普通创建模式
 */
class PrivateCreateDialog : MelveBexBaseDialogFragment() {

    companion object {
        /**
         * The three keys written here are read again by the lazy properties, createAlbum and
         * handleCreateResult, so they must stay identical in every place.
         */
        fun newInstance(
            selectPhoto: Boolean,
            openDetail: Boolean,
            from: Int
        ): PrivateCreateDialog {
            val dialog = PrivateCreateDialog()
            dialog.arguments = Bundle().apply {
                putBoolean("is_select_photo", selectPhoto)
                putBoolean("is_open_detail", openDetail)
                putInt("from", from)
            }
            return dialog
        }
    }

    /**
     * This is lazy so the arguments are read on first use; with no arguments it falls back to
     * false, which is normal create mode.
     */
    private val selectPhotoFlag: Boolean by lazy {
        arguments?.getBoolean("is_select_photo", false) ?: false
    }

    override fun getLayoutId() = layoutId

    /**
     * The JvmName keeps the generated getter of this delegated property from clashing with the
     * getLayoutId() override on the JVM.
     */
    @get:JvmName("getLayoutIdValue") private val layoutId: Int by lazy {
        if (selectPhotoFlag) {
            R.layout.private_album_entry_first_create_dialog
        } else {
            R.layout.private_album_entry_create_dialog
        }
    }

    /**
     * The format argument 15 is the same limit that InputTextWatcher enforces on the measured
     * name.
     */
    private val nameCountTip: String by lazy {
        getString(R.string.private_album_create_et_hint2, 15)
    }

    /**
     * Both animators are built only in photo-selection mode; otherwise they stay null and the
     * watcher's safe calls skip them.
     */
    private var hintShrinkAnimator: AnimatorSet? = null
    private var hintExpandAnimator: AnimatorSet? = null

    /**
     * Scoping to the host activity shares one instance and its createAlbumResultLiveData with the
     * activity; activity!! throws if this is first read before the fragment is attached.
     */
    private val albumListViewModel by lazy {
        ViewModelProviders.of(activity!!).get(AlbumListViewModel::class.java)
    }

    private val inputMethodManager: InputMethodManager? by lazy {
        context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        albumListViewModel.createAlbumResultLiveData.observe(this) {
            handleCreateResult(it)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature must be requested before content is set, which is why it is done right
        // after super creates the bare dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // IME Done submits only when the done button is enabled, so the keyboard path cannot skip
        // the 1..15 length check.
        melveBexDialogEt.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE
                && melveBexDialogDoneBtn.isEnabled
            ) {
                createAlbum(melveBexDialogEt.editableText.toString())
                true
            } else {
                false
            }
        }
        melveBexDialogEt.addTextChangedListener(InputTextWatcher())
        melveBexDialogDoneBtn.setOnClickListener {
            createAlbum(melveBexDialogEt.editableText.toString())
        }
        // The 300 ms delay lets the dialog window appear before focus is requested and the
        // keyboard is shown; the safe calls cover a view that is already gone.
        view.postDelayed({
            melveBexDialogEt?.requestFocus()
            melveBexDialogEt?.let {
                inputMethodManager?.showSoftInput(it, 0)
            }
        }, 300)
        // When the radio group is null in the inflated layout, the safe call skips the listener;
        // otherwise the chosen album type swaps the button label and tip text.
        melveBexDialogRg?.setOnCheckedChangeListener { _, id ->
            if (id == R.id.melveBexDialogTypeGroupRb) {
                melveBexDialogDoneBtn.setText(R.string.private_album_create_and_invite_friends)
                melveBexDialogAlbumTypeTip.setText(R.string.private_album_create_public_hint)
            } else {
                melveBexDialogDoneBtn.setText(R.string.private_album_build)
                melveBexDialogAlbumTypeTip.setText(R.string.private_album_create_private_hint)
            }
        }
        // In normal mode the error view holds the length tip and the watcher toggles its
        // visibility; in photo mode it is always visible and the watcher switches its text
        // instead.
        if (!selectPhotoFlag) {
            melveBexDialogInputError?.text = nameCountTip
        } else {
            melveBexDialogEt.hint = getString(R.string.private_album_create_et_hint, 15)
            melveBexDialogInputError.visibility = View.VISIBLE
            // Shrink fades the hint to half alpha and moves textSize from 15 to 12 together while
            // the user types; expand plays the exact reverse.
            hintShrinkAnimator = AnimatorSet().apply {
                play(
                    ObjectAnimator.ofFloat(privateAlbumHintTv, "alpha", 1.0f, 0.5f)
                )?.with(
                    ObjectAnimator.ofFloat(privateAlbumHintTv, "textSize", 15.0f, 12.0f)
                )
            }
            hintExpandAnimator = AnimatorSet().apply {
                play(
                    ObjectAnimator.ofFloat(privateAlbumHintTv, "alpha", 0.5f, 1.0f)
                )?.with(
                    ObjectAnimator.ofFloat(privateAlbumHintTv, "textSize", 12.0f, 15.0f)
                )
            }
            hintShrinkAnimator?.duration = 200
            hintExpandAnimator?.duration = 200
        }
    }

    private fun createAlbum(albumName: String) {
        // Photo mode only hands the name to the photo picker with the upload limit; no view-model
        // call is made on this path.
        if (arguments?.getBoolean("is_select_photo", false) == true) {
            FragmentExtension.run { this@PrivateCreateDialog.getSafeActivity() }?.let {
                AlbumFacade.startSelectPhotoByMaxCount(
                    it,
                    0,
                    null,
                    albumName,
                    isMultiple = true,
                    maxCount = AlbumConfig.albumUploadLimit
                )
            }
        } else {
            // Hides the keyboard and shows progress until the result reaches handleCreateResult;
            // the "from" argument defaults to 1 when absent.
            inputMethodManager?.hideSoftInputFromWindow(melveBexDialogEt?.windowToken, 0)
            melveBexCreatePb?.visibility = View.VISIBLE
            // album type: 1 for a private album, 2 for a team album
            albumListViewModel.createAlbum(
                albumName,
                arguments?.getInt("from", 1) ?: 1,
                if (melveBexDialogTypePrivateRb?.isChecked == true) 1 else 2
            )
        }
    }

    private fun handleCreateResult(result: AlbumCreateResult<AlbumBean>?) {
        // Null is the value this dialog writes back at the reset below, so it is ignored.
        if (result == null) {
            return
        }
        if (result.isSuccess) {
            dismiss()
        } else {
            showToastText(result.message)
            melveBexCreatePb?.visibility = View.GONE
        }
        // LiveData replays its last value to new observers, so clearing it stops a later dialog on
        // the same activity from handling this result again.
        albumListViewModel.createAlbumResultLiveData.value = null
        // Only normal mode continues here, and the block runs whenever data is non-null:
        // isTeamAlbum == 1 opens sharing and reports the invite event, and is_open_detail opens
        // the detail screen.
        if (arguments?.getBoolean("is_select_photo", false) == false) {
            val activity = FragmentExtension.run { this@PrivateCreateDialog.getSafeActivity() }
            if (activity != null) {
                result.data?.let { albumBean ->
                    if (albumBean.isTeamAlbum == 1) {
                        AlbumFacade.shareAlbumWithCover(activity, albumBean)
                        AlbumFacade.reportEvent(
                            "private_album_invite_click",
                            mapOf(
                                "album_id" to albumBean.albumId.toString(),
                                "location" to "4"
                            )
                        )
                    }
                    if (arguments?.getBoolean("is_open_detail", false) == true) {
                        MelveBexDetailActivity.startByBean(activity, albumBean)
                    }
                }
            }
        }
    }

    /**
     * Clearing the text fires the watcher with length 0, which expands the hint and disables the
     * button; dismissAllowingStateLoss avoids throwing after state is saved.
     */
    override fun dismiss() {
        melveBexDialogEt?.setText("")
        super.dismissAllowingStateLoss()
    }

    inner class InputTextWatcher : TextWatcherDelegate {

        /**
         * This holds the length at the last empty or non-empty change and is updated only when the
         * length crosses zero.
         */
        private var lastLength = 0

        override fun afterTextChanged(s: Editable?) {
            val currentLength = s?.length ?: 0
            // For example, 0→1 starts the shrink, 1→2 does nothing because neither length is 0,
            // and 2→0 starts the expand.
            if (currentLength != lastLength && (lastLength == 0 || currentLength == 0)) {
                if (currentLength == 0) {
                    hintShrinkAnimator?.cancel()
                    // The opposite animator is cancelled first, and this one starts only when it
                    // is not already running, so repeated edits never restart it.
                    if (hintExpandAnimator?.isRunning == false) {
                        hintExpandAnimator?.start()
                    }
                    melveBexDialogLine?.setBackgroundColor(
                        Color.rgb(160, 163, 166)
                    )
                } else {
                    hintExpandAnimator?.cancel()
                    if (hintShrinkAnimator?.isRunning == false) {
                        hintShrinkAnimator?.start()
                    }
                    melveBexDialogLine?.setBackgroundColor(
                        Color.rgb(46, 46, 48)
                    )
                }
                lastLength = currentLength
            }
            if (currentLength > 0) {
                // The measured width is rounded up: 14.2 becomes 15, which enables the button,
                // while 15.1 becomes 16, which disables it and shows the length tip.
                val count = ceil(TextWidthCalculator.measureWidth(s.toString(), true)).toInt()
                melveBexDialogDoneBtn?.isEnabled = count in (1..15)
                if (selectPhotoFlag) {
                    if (count > 15) {
                        melveBexDialogInputError.text = nameCountTip
                    } else {
                        melveBexDialogInputError.setText(R.string.private_album_create_hint)
                    }
                } else {
                    melveBexDialogInputError.visibility =
                        if (count <= 15) View.GONE else View.VISIBLE
                }
            } else {
                // An empty name always disables the done button.
                melveBexDialogDoneBtn?.isEnabled = false
            }
        }
    }
}
