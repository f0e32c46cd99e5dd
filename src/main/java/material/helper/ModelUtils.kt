/*
 * Shows a model download dialog when any of the given modules is not yet usable, and reports the
 * result to a ModelDownloadListener. showDownloadDialog returns true at once when every module is
 * usable, so the caller can go on. Otherwise it sets up and shows a new dialog and returns false.
 * DownloadDialogCallback routes the dialog's events: a failure calls onFailure and shows a toast.
 * A successful completion calls onSuccess on the UI thread. Cancel and click events are ignored.
 */
package material.helper

import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.context.PermissionCompatActivity
import com.renvozo.meitupic.meltenor.module.ModuleEnum
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.meitupic.modularembellish.zalvaria.ModelDownloadDialog
import toast.ToastUtil

/**
 * 模型文件下载工具
 */
class ModelUtils {
    companion object {

        const val TAG = "ModelUtils"

        /**
         * Cancels on the back key's release, not its press, and always returns false so the key
         * event is not consumed. An exception from cancel is printed and swallowed.
         */
        private fun onDialogKey(dialog: ModelDownloadDialog, dialogInterface: DialogInterface?, keycode: Int, keyEvent: KeyEvent?): Boolean {
            if (keycode == KeyEvent.KEYCODE_BACK && keyEvent!!.action == KeyEvent.ACTION_UP) {
                try {
                    dialog.cancel()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return false
        }

        fun showDownloadDialog(context: Context, moduleList: Array<out ModuleEnum>, module: Int, subModule: Int, listener: ModelDownloadListener): Boolean {
           // An empty moduleList also returns true, since all is true when there are no elements.
           if(moduleList.all { i -> i.isUsable }){
               return true
           }
            val dialog = ModelDownloadDialog(context)
            with(dialog){
                setTexts(subModule, module)
                if (isShowing) {
                    return false
                } else {
                    setCanceledOnTouchOutside(false)
                    setOnKeyListener { dialogInterface, keycode, keyEvent -> onDialogKey(dialog,dialogInterface, keycode, keyEvent) }
                    setDownloadParams(moduleList, DownloadDialogCallback(context, listener))
                    setCenterFlag(1)
                    show()
                }
                // False here means the caller must wait for the listener rather than proceed now.
                return false
            }
        }

        private class DownloadDialogCallback(private val context: Context, private val listener: ModelDownloadListener?) : ModelDownloadDialog.DownloadDialogListener {

            private fun notifySuccess(listener:ModelDownloadListener?){
                listener?.onSuccess()
            }

            override fun onDownloadFailed() {
                listener?.onFailure()
                ToastUtil.showToastWithContext(BaseApplication.getApplication(), context.getString(R.string.download_fail))
            }

            override fun onCanceled() {}

            /**
             * If flag is false, or the context is not a PermissionCompatActivity, neither listener
             * method is called.
             */
            override fun onDownloadComplete(flag: Boolean) {
              if(flag){
                  if (context is PermissionCompatActivity) {
                      context.securelyRunOnUiThread {
                          notifySuccess(listener)
                      }
                  }
              }
            }

            override fun onDownloadClicked() {}
        }
    }

    /**
     * 模型下载回调
     */
    interface ModelDownloadListener {
        /*成功*/
         fun onSuccess()
        /*失败*/
         fun onFailure()
    }
}
