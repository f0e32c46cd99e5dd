/*
 * Shows a bottom sheet for picking a private album and hands the picked album back through the
 * activity-scoped AlbumListViewModel. observeAlbumData removes the activity's earlier observers of
 * selectedAlbumLiveData, passes a SelectDialogShower to AlbumFacade.runAfterLogin, and returns
 * that LiveData for the caller to observe. From onStart the sheet stays hidden until the embedded
 * list fragment reports through loadingLiveData: true shows it and false dismisses it. A picked or
 * newly created album is posted to selectedAlbumLiveData with a selectFrom value that depends on
 * the publish flag. The create button is marked selected once the selected count reaches
 * AlbumConfig.albumCreateLimit.
 */
package com.renvozo.community.album.ui.entry.dialog

import com.renvozo.community.util.showToastText
import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.renvozo.community.album.R
import com.renvozo.community.album.base.extension.FragmentExtension
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.ui.preview.MelveBexPreviewCommentDialog
import com.renvozo.community.album.util.AlbumConfig
import result.AlbumCreateResult
import album.share.AlbumFacade
import album.share.WeakCallback
import viewmodel.AlbumListViewModel

/**
 * 私密相册选择弹窗
 */

class MelveBexSelectDialog : BottomSheetDialogFragment() {

    companion object {

        /**
         * Looks the fragment up by the same "selectDialog" tag that SelectDialogShower uses, and
         * returns false when no fragment has that tag or it is not a MelveBexSelectDialog.
         */
        fun isDialogShowing(activity: FragmentActivity) =
            (activity.supportFragmentManager.findFragmentByTag("selectDialog")
                    as? MelveBexSelectDialog)?.isVisible ?: false

        /**
         * The publish flag goes into the arguments bundle, so it survives fragment re-creation,
         * and isFromPublish reads it lazily.
         */
        fun newInstance(fromPublish: Boolean): MelveBexSelectDialog {
            val dialog = MelveBexSelectDialog()
            val args = Bundle()
            args.putBoolean("extra_from_publish", fromPublish)
            dialog.arguments = args
            return dialog
        }

        @SuppressLint("RestrictedApi")
        fun observeAlbumData(
            activity: FragmentActivity,
            fromPublish: Boolean = false
        ): MutableLiveData<AlbumBean?> {
            val dataLiveData =
                ViewModelProviders.of(activity).get(AlbumListViewModel::class.java)
                    .selectedAlbumLiveData
            // Removing the observers this activity already owns keeps observers from earlier calls
            // from joining the caller's new one. It also removes any other observer the activity
            // registered on this LiveData.
            dataLiveData.removeObservers(activity)
            AlbumFacade.runAfterLogin(
                activity,
                SelectDialogShower(activity, fromPublish)
            )
            // This is the same activity-scoped instance that both the dialog and the list fragment
            // post to, so the caller receives the album picked in either one.
            return dataLiveData
        }

    }

    /**
     * Stays false until loadingLiveData first reports true, and onStart uses it to keep the sheet
     * hidden while the list loads.
     */
    private var hasBeenShown = false

    private val isFromPublish: Boolean by lazy {
        arguments?.getBoolean("extra_from_publish") ?: false
    }

    private val viewModel: AlbumListViewModel by lazy {
        // Scoped to the activity rather than this fragment, so it is shared with
        // MelveBexSelectListFragment and with the observeAlbumData caller. activity!! throws if
        // this is read while the fragment is detached.
        ViewModelProviders.of(activity!!).get(AlbumListViewModel::class.java)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState)
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return bottomSheetDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.private_album_select_dialog, container, false)

        // commitAllowingStateLoss places the list fragment even after state has been saved, and
        // the list fragment gets the same publish flag.
        childFragmentManager.beginTransaction()
            .replace(R.id.melveBexListContainer, MelveBexSelectListFragment.newInstance(isFromPublish))
            .commitAllowingStateLoss()

        return view
    }

    override fun onStart() {
        super.onStart()
        // super.onStart shows the dialog every time, so it is hidden again until
        // onShowDialogChanged sets hasBeenShown. After that, a later onStart leaves it visible.
        if (!hasBeenShown) dialog!!.hide()
        val window = dialog!!.window
        if (window != null) {
            window.findViewById<View>(R.id.design_bottom_sheet)
                ?.setBackgroundColor(Color.TRANSPARENT)
        }

        dialog!!.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
        // The host activity's window gets the same soft-input mode as the dialog window.
        FragmentExtension.run { this@MelveBexSelectDialog.getSafeActivity() }?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.melveBexCreateBtn).setOnClickListener {
            onCreateButtonClick(it)
        }

        // All three observers use this fragment as owner, so they stop when the dialog is
        // destroyed.
        viewModel.loadingLiveData.observe(this, Observer(::onShowDialogChanged))
        viewModel.createResultLiveData.observe(this, Observer(::onAlbumSelected))
        viewModel.selectedCountLiveData.observe(this, Observer(::onSelectedCountChanged))

    }

    private fun onCreateButtonClick(view: View) {
        val button = this.view?.findViewById<TextView>(R.id.melveBexCreateBtn)
        // onSelectedCountChanged marks the button selected once the limit is reached, and in that
        // state a click only shows the limit toast.
        if (button?.isSelected == true) {
            showToastText(
                String.format(
                    getString(R.string.private_album_max_create),
                    AlbumConfig.albumCreateLimit
                )
            )
        } else {
            // The last argument is 6 when opened from publish and 2 otherwise, the same pair
            // onAlbumSelected writes to selectFrom.
            val createDialog = PrivateCreateDialog.newInstance(false, false, if (isFromPublish) 6 else 2)
            FragmentExtension.run { this@MelveBexSelectDialog.getSafeActivity() }?.let {
                createDialog.show(it.supportFragmentManager, createDialog.tag)
            }
        }

        // Reported on every click, including the limit-reached case.
        AlbumFacade.reportEvent(
            "private_album_album_create_button_click", mapOf(
                "type" to "1",
                "location" to if (isFromPublish) "3" else "2"
            )
        )
    }

    /**
     * Handles the list fragment's verdict: true shows the hidden sheet, while false closes it, so
     * a sheet that was never shown never appears.
     */
    private fun onShowDialogChanged(show: Boolean?) {
        if (show == null) {
            return
        }
        if (!show) {
            dismiss()
        } else {
            hasBeenShown = true
            this.dialog?.show()
        }
        // Resetting to null makes each verdict one-shot, so re-delivery to an observer does not
        // repeat the show or dismiss, and null returns early above.
        viewModel.loadingLiveData.value = null
    }

    private fun onAlbumSelected(result: AlbumCreateResult<AlbumBean>?) {
        // A null result is ignored, but a result with null data still posts null and closes the
        // dialog.
        result ?: return
        result.data?.selectFrom = if (isFromPublish) 6 else 2
        viewModel.selectedAlbumLiveData.postValue(result.data)
        dismiss()
    }

    private fun onSelectedCountChanged(it: Int?) {
        it ?: return
        // Example: with a limit of 10, a count of 10 or more marks the button selected, and a
        // count of 9 clears it.
        view?.findViewById<TextView>(R.id.melveBexCreateBtn)
            ?.isSelected = it >= AlbumConfig.albumCreateLimit
    }

    /**
     * 页面恢复时展示选择弹窗
     */
    @Suppress("KDocUnresolvedReference")
    private class SelectDialogShower constructor(
        activity: FragmentActivity, private val fromPublish: Boolean
    ) : WeakCallback<FragmentActivity>(activity) {

        /**
         * The observer stays on the activity lifecycle, so each ON_RESUME checks the tag again and
         * shows a fresh dialog when none is visible.
         */
        override fun onTargetReady(activity: FragmentActivity) {
            activity.lifecycle.addObserver(GenericLifecycleObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    if (!isDialogShowing(activity)) {
                        newInstance(fromPublish).run {
                            try {
                                // DialogFragment.show commits normally and throws
                                // IllegalStateException once the activity's state is saved. The
                                // fallback adds the same instance under the same tag with
                                // commitAllowingStateLoss.
                                show(
                                    activity.supportFragmentManager,
                                    "selectDialog"
                                )
                            } catch (
                                e: IllegalStateException
                            ) {
                                activity.supportFragmentManager.beginTransaction()
                                    .add(this, "selectDialog").commitAllowingStateLoss()
                            }
                        }
                    }
                }
            })
        }
    }

}
