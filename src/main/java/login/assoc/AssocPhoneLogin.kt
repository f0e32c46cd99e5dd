/*
 * Sends a signed request to associate a phone number with the account and acts on the reply on the
 * UI thread. start stores the callback, dismisses host dialogs and posts the params. Both the
 * error and response paths dismiss the host loading and do nothing if the activity is finishing.
 * An HTTP 200 body is parsed as AccountSdkAssocPhoneBean. A meta.code of 0 updates the first
 * locally stored account, tells the callback 200, posts an event and finishes the activity. A code
 * of 40801 opens a retry dialog that re-sends the same params, and any other code toasts the
 * server's message.
 */
package login.assoc

import account.config.JsonUtils
import android.view.View
import app.model2.FlagHolder
import app.net.download.StringResponseHandler
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.library.account.R
import com.renvozo.library.account.activity.BaseAccountSdkActivity
import com.renvozo.library.account.bean.AccountSdkAssocPhoneBean
import com.renvozo.library.account.bean.AccountSdkLoginSuccessBean
import com.renvozo.library.account.util.AccountSdkLoginUtils
import com.renvozo.library.account.util.AccountLocalStore
import gf.Dialog2
import events.EventDispatcher
import request.SignedRequestClient

class AssocPhoneLogin(private val activity: BaseAccountSdkActivity) : AssocLauncher {
    private var dialog: Dialog2? = null
    private var callback: AssocResultListener? = null

    override fun start(showLoading: Boolean, params: Map<String, String>, callback: AssocResultListener?) {
        // Kept in a field so the retry button can pass the same listener back into start.
        this.callback = callback
        AccountSdkLoginUtils.dismissHostDialogs(activity)
        // A new client is built for each call, including retries.
        val requestClient = SignedRequestClient()
        requestClient.postSigned(params, object : StringResponseHandler() {
            override fun onException(request: HttpRequest2?, e: Exception?) {
                // Network callbacks hop to the UI thread before touching the activity or showing
                // toasts.
                activity.runOnUiThread {
                    if (!activity.isFinishing) {
                        AccountSdkLoginUtils.dismissHost(activity)
                        activity.showToast(activity.getActivity().resources.getString(R.string.accountsdk_login_request_error))
                    }
                }
            }

            override fun onResponse(code: Int, headers: Map<String, MutableList<String>>?, response: String?) {
                activity.runOnUiThread {
                    if (!activity.isFinishing) {
                        AccountSdkLoginUtils.dismissHost(activity)
                        // A non-200 status shows the generic request error and ignores the body.
                        if (code == 200) {
                            handleAssocResult(response, params)
                        } else {
                            val errorStr = activity.getActivity().resources.getString(R.string.accountsdk_login_request_error)
                            activity.showToast(errorStr)
                        }
                    }
                }
            }
        })
    }

    private fun handleAssocResult(response: String?, params: Map<String, String>) {
        // A body that fails to parse, or has no meta, produces no UI feedback.
        val assocPhoneBean: AccountSdkAssocPhoneBean? =
            JsonUtils.fromJson(response, AccountSdkAssocPhoneBean::class.java)
        assocPhoneBean?.let {
            val meta = it.meta
            if (meta != null) {
                when (meta.code) {
                    // 关联成功：更新本地账号信息并关闭页面
                    0 -> {
                        // Only the first stored account entry is rewritten. An empty or missing
                        // list skips the update, but success handling continues.
                        val userInfoList = JsonUtils.fromJsonList(
                                AccountLocalStore.getUserInfoJson(),
                                AccountSdkLoginSuccessBean::class.java)
                        if (!userInfoList.isNullOrEmpty()) {
                            AccountLocalStore.updateAccountList("update", "0", userInfoList[0])
                        }
                        // The callback hears 200 before the event is posted and the activity
                        // finishes.
                        callback?.dismissDialog(200)
                        EventDispatcher.getInstance().post(FlagHolder(1, true))
                        activity.finish()
                    }

                    // 关联失败：弹窗让用户选择重试或取消
                    40801 -> showAssocFailDialog(params)

                    else -> activity.showToast(meta.msg)
                }
            }
        }
    }

    private fun showAssocFailDialog(params: Map<String, String>) {
        // Checks isFinishing again inside the posted runnable, since the activity may have started
        // finishing by the time it runs.
        activity.runOnUiThread(Runnable {
            if (activity.isFinishing) {
                return@Runnable
            }
            // Any Throwable raised while building the dialog is caught and dropped.
            try {
                dialog = Dialog2.Builder(activity)
                        .title(activity.getString(R.string.accountsdk_login_dialog_title))
                        .message("")
                        .subtitle("")
                        .content(activity.getString(R.string.accountsdk_assoc_fail_dialog_content))
                        .negativeText(activity.getString(R.string.accountsdk_cancel))
                        .positiveText(activity.getString(R.string.accountsdk_assoc_fail_dialog_sure))
                        .cancelable(false)
                        .negativeListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                dialog?.dismiss()
                                // Cancel ends the association flow by closing the activity.
                                activity.finish()
                            }
                        })
                        .positiveListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                dialog?.dismiss()
                                // Retry goes through start again with showLoading true and the
                                // same params and callback, so another 40801 reply opens a fresh
                                // dialog.
                                start(true, params, callback)
                            }
                        })
                        .build()
            } catch (ex: Throwable) {
            }
        })
    }
}
