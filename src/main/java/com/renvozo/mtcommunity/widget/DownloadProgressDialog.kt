/*
 * Shows a non-cancelable-by-outside-touch dialog with a circular fill progress view and an
 * optional cancel button. The constructor only stores the cancel listener. onCreate picks a dark
 * or light layout, wires the cancel view and sets progress to 0. show resets progress again before
 * displaying, and updateProgress forwards in-range values to the view.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.renvozo.library.uxkit.dialog.SecureAlertDialog
import com.renvozo.mtcommunity.R
import com.renvozo.community.album.base.preview.widget.CircleFillProgressView
import com.renvozo.mtcommunity.widget.dialogFragment.BottomShareDialogFragment
import com.renvozo.util.ActivityUtils

class DownloadProgressDialog : SecureAlertDialog {

    /**
     * When non-null, the cancel view is shown and this listener runs after the dialog is
     * dismissed.
     */
    private var clickListener: View.OnClickListener? = null
    private var progressView: CircleFillProgressView? = null

    /**
     * @param context Context
     * @param clickListener Cancel click listener, setting will make Cancel button to be displayed
     */
    constructor(context: Context, clickListener:
    View.OnClickListener?) : super(context, R.style.progressDialog) {
        this.clickListener = clickListener
    }

    fun updateProgress(progress: Int) {
        // Values outside 0..100 are dropped, not clamped. Before onCreate, progressView is null,
        // so the call does nothing.
        if (progress in 0..100) {
            progressView?.setProgress(progress)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if the context does not resolve to a FragmentActivity.
        val activity = ActivityUtils.getActivity(context) as FragmentActivity
        val isDarkMode = BottomShareDialogFragment.isDarkMode(activity)
        val layout = if (isDarkMode) R.layout.community_dialog_circle_progress_with_black_bg else R.layout.community_dialog_circle_progress
        val view = View.inflate(context, layout, null)
        progressView = view.findViewById(R.id.progress_view) as CircleFillProgressView
        val cancelTv = view.findViewById<View>(R.id.community_dialog_circle_progress_cancel_tv)

        if (clickListener != null) {
            cancelTv.visibility = View.VISIBLE
            // The dialog is dismissed before the caller's listener runs, so the listener sees it
            // already closing.
            cancelTv.setOnClickListener{
                dismiss()
                clickListener?.onClick(it)
            }
        } else {
            cancelTv.visibility = View.GONE
        }
        progressView!!.setProgress(0)
        setContentView(view)
        setCanceledOnTouchOutside(false)
    }

    override fun show() {
        // Reusing the dialog therefore always starts from 0 instead of the last shown value.
        updateProgress(0)
        super.show()
    }

}
