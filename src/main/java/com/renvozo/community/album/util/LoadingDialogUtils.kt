package com.renvozo.community.album.util

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import com.renvozo.community.album.ui.base.MelveBexLoadingDialogFragment

/**
 * The album screens' loading dialog: shown once in the given fragment manager with a message
 * (a string resource or a text), updated while shown, and dismissed.
 */
class LoadingDialogUtils {

    private val loadingDialog by lazy { MelveBexLoadingDialogFragment() }

    fun showProgress(fm: FragmentManager?, @StringRes messageRes: Int) {
        loadingDialog.showMessageRes(messageRes)
        show(fm)
    }

    fun showMessage(fm: FragmentManager?, message: String?) {
        loadingDialog.showMessage(message)
        show(fm)
    }

    fun dismissLoading() {
        // The fragment manager is set as soon as show() queues the dialog, before it is added, and
        // cleared once the dialog is removed or its screen is destroyed.
        if (loadingDialog.fragmentManager != null) {
            loadingDialog.dismissAllowingStateLoss()
        }
    }

    private fun show(fm: FragmentManager?) {
        if (fm != null && !loadingDialog.isAdded && !fm.isStateSaved) {
            loadingDialog.show(fm, "melve_bex_loading")
        }
    }
}
