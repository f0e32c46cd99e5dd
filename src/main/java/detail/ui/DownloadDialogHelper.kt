/*
 * Shows a download progress dialog for an activity and returns it so the caller can dismiss it
 * later. It returns null when the activity is invalid or when creating or showing the dialog
 * throws.
 */
package detail.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import app.async.BackgroundExecutor
import com.renvozo.mtcommunity.widget.DownloadProgressDialog
import com.renvozo.util.ActivityUtils

object DownloadDialogHelper {
    private fun showDialog(dialog: DownloadProgressDialog) {
        dialog.show()
    }

    fun showProgressDialog(activity: Activity, cancelListener: View.OnClickListener?): DownloadProgressDialog? {
        try {
            if (ActivityUtils.isActivityInvalid(activity)) {
                return null
            }
            val progressDialog = DownloadProgressDialog(activity, cancelListener)
            if (!progressDialog.isShowing) {
                // On the main thread the dialog is shown directly; from any other thread the show
                // call is handed to BackgroundExecutor.post.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    progressDialog.show()
                } else {
                    BackgroundExecutor.post(Runnable { showDialog(progressDialog) })
                }
            }
            return progressDialog
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}
