/*
 * Reacts to quick-bind outcomes on an account activity by showing dialogs. A registered result
 * with auto association enabled opens a bind dialog on the UI thread. Its confirm button hands the
 * stored params to the AssocLauncher with this presenter as listener, and its cancel button opens
 * the regular bind screen and finishes the activity. Errors are counted per presenter: the first
 * ones only show a toast. Once the count passes the shared limit, an error dialog offers the same
 * bind screen; it is built once and reused.
 */
package app.account.login

import android.view.View
import com.renvozo.library.account.R
import com.renvozo.library.account.activity.BaseAccountSdkActivity
import com.renvozo.library.account.activity.bind.AccountSdkBindActivity
import com.renvozo.library.account.bean.AccountSdkBindDataBean
import com.renvozo.library.account.bean.AccountSdkIsRegisteredBean
import com.renvozo.library.account.common.enums.BindUIMode
import account.eventbus.AccountSdkFacade
import dialog.CommonDialog
import dialog.DialogBuilder
import login.assoc.AssocLauncher
import login.assoc.AssocResultListener

class QuickBindPresenter(
    private val bindUiMode: BindUIMode?,
    private val activity: BaseAccountSdkActivity,
    private val callback: AssocLauncher?
) : BindResultCallback, AssocResultListener {

    /**
     * Never reset, so once the limit is passed every later error shows the dialog.
     */
    private var errorCount: Int = 0

    private var bindDialog: DialogBuilder? = null
    /**
     * Built on the first error dialog and reused afterwards.
     */
    private var errorDialog: CommonDialog? = null

    /**
     * resultCode is ignored; any report through this listener closes the bind dialog if one
     * exists.
     */
    override fun dismissDialog(resultCode: Int) {
        bindDialog?.dismiss()
    }

    /**
     * 用户当前选择的手机号已注册，展示绑定手机号弹窗
     *
     * @param bean                   接口信息
     */
    override fun onRegistered(params: Map<String, String>, bean: AccountSdkIsRegisteredBean?) {
        // A null bean is ignored without feedback; with auto association disabled a toast is shown
        // instead of the dialog.
        if (bean != null) {
            if (!AccountSdkFacade.isAutoEnabled()) {
                activity.showToast(R.string.accountsdk_quick_bind_fail_not_allow_assoc)
                return
            }
            // The dialog is built in a Runnable on the UI thread, so this callback itself need not
            // run there.
            activity.runOnUiThread(
                ShowBindDialogTask(
                    bean,
                    this,
                    params
                )
            )
        }
    }

    override fun onBindError(result: String?) {
        // With the limit at 2, errors one and two show a toast for a non-null result and nothing
        // for a null one; error three onward shows the dialog instead.
        errorCount++
        if (errorCount > mMaxErrorCount) {
            activity.runOnUiThread(ShowErrorDialogTask(this))
        } else if (result != null) {
            activity.showToast(result)
        }
    }

    private class ShowBindDialogTask(
        private val bean: AccountSdkIsRegisteredBean,
        private val presenter: QuickBindPresenter,
        private val params: Map<String, String>
    ) : Runnable {

        override fun run() {
            // Nothing is shown when the response or its user is missing.
            bean.response?.let { response ->
                val user = response.user ?: return
                // Confirm leaves the dialog open and passes this presenter as listener, whose
                // dismissDialog closes it.
                presenter.bindDialog = DialogBuilder.Builder(presenter.activity)
                    .setTitle(presenter.activity.getString(R.string.accountsdk_login_dialog_title_only_zh))
                    .setUserName(user.screen_name)
                    .setAvatar(user.avatar)
                    .setContent(presenter.activity.getString(R.string.accountsdk_bindphone_fail_dialog_content_zh))
                    .setCancelText(presenter.activity.getString(R.string.accountsdk_bindphone_fail_dialog_cancel_zh))
                    .setConfirmText(presenter.activity.getString(R.string.accountsdk_bindphone_fail_dialog_sure_zh))
                    .setCancelable(false)
                    .setOnCancelClickListener(View.OnClickListener {
                        // Cancel opens the normal bind screen with empty bind data and finishes
                        // the current activity.
                        presenter.bindDialog?.dismiss()
                        AccountSdkBindActivity.launch(
                            presenter.activity,
                            AccountSdkBindDataBean(),
                            null,
                            presenter.bindUiMode
                        )
                        presenter.activity.finish()
                    })
                    .setOnConfirmClickListener(
                        View.OnClickListener { presenter.callback?.start(false, params, presenter) })
                    .build()
                presenter.bindDialog!!.show()
            }
        }
    }

    private class ShowErrorDialogTask(private val presenter: QuickBindPresenter) : Runnable {

        override fun run() {
            presenter.activity.run {
                // A finishing activity gets no dialog, though the error was still counted.
                if (isFinishing) {
                    return
                }
                //展示不能绑定信弹窗
                if (null == presenter.errorDialog) {
                    presenter.errorDialog = CommonDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(resources
                            .getString(R.string.accountsdk_login_dialog_title_only_zh))
                        .setContent(resources
                            .getString(R.string.accountsdk_quick_bind_fail_dialog_content))
                        .setCancelText(resources
                            .getString(R.string.accountsdk_cancel_only_zh))
                        .setConfirmText(resources
                            .getString(R.string.accountsdk_bind_phone_buttom_only_zh))
                        .setHelpText(resources
                            .getString(R.string.accountsdk_login_help))
                        .setButtonListener(ErrorDialogCallback(this, this@ShowErrorDialogTask))
                        .build()
                }
                presenter.errorDialog?.show()
            }
        }

        private class ErrorDialogCallback(
            private val activity: BaseAccountSdkActivity,
            private val task: ShowErrorDialogTask
        ) : CommonDialog.ButtonListener {

            override fun onCancel() {
                task.presenter.errorDialog?.dismiss()
            }

            /**
             * Confirm opens the bind screen with empty data and the presenter's UI mode, then
             * finishes the activity; help does nothing.
             */
            override fun onConfirm() {
                AccountSdkBindActivity.launch(
                    activity.getActivity(),
                    AccountSdkBindDataBean(),
                    null,
                    task.presenter.bindUiMode
                )
                activity.finish()
            }

            override fun onHelp() {}
        }
    }

    companion object {
        /**
         * Lives in the companion, so every presenter shares it; errorCount must exceed it, so the
         * dialog first appears on error mMaxErrorCount + 1.
         */
        private var mMaxErrorCount = 2
    }
}
