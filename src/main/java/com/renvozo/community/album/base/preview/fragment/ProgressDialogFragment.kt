/*
 * Shows a download progress dialog whose circular progress view is driven by setProgress. Both the
 * cancel text and a back press call the listener set through setCancelListener. The listener lives
 * only in a field, so a fragment recreated by the system starts with none. View lookups go through
 * the base class cache.
 */
package com.renvozo.community.album.base.preview.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.renvozo.community.album.base.R
import com.renvozo.community.album.base.preview.widget.CircleFillProgressView

/**
 * Description: 私密相册-图片下载进度Dialog
 */
open class ProgressDialogFragment : BaseDialogFragment() {

    private val layoutResId = R.layout.private_album_common_download_progress_dialog

    private var cancelListener: (() -> Unit)? = null

    override fun getTheme(): Int {
        return R.style.MelveBexProgressDialog
    }

    override fun getLayoutId(): Int {
        return layoutResId
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog!!.apply {
            setTitle(null)
            setCanceledOnTouchOutside(false)
            // Outside touches are ignored, but back still cancels. That path calls
            // cancelListener through onCancel.
            setCancelable(true)
        }

        findCachedView<TextView>(R.id.melveBexProgressCancelTv)!!.apply {
            // Tapping this does not dismiss the dialog by itself; the listener has to do that.
            setOnClickListener {
                cancelListener?.invoke()
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelListener?.invoke()
    }

    /**
     * 设置当前进度
     */
    fun setProgress(progress: Int) {
        // Before the view exists or after it is destroyed, the lookup returns null and the update
        // is dropped.
        findCachedView<CircleFillProgressView>(R.id.melveBexProgressCirclePb)?.setProgress(
            progress
        )
    }

    /**
     * 设置取消的监听
     */
    fun setCancelListener(listener: (() -> Unit)?) {
        // With null, the cancel text does nothing, and a back press only closes the dialog.
        cancelListener = listener
    }
}
