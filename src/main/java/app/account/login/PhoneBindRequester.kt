/*
 * Runs phone binding in two network steps. checkRegistered asks whether the phone in the params is
 * already registered, and only a response with is_registered equal to 0 moves on to
 * sendLoginRequest with the same params map. Both requests answer on a network callback, so each
 * result is posted to the UI thread with activity.runOnUiThread and dropped if the activity is
 * finishing. The registration result goes back through the optional BindResultCallback. The login
 * result is handled here: it stores account and history data, posts an event, finishes the
 * activity and pushes the bound phone into the bind page's web view.
 */
package app.account.login

import account.api.StatisticsReporter
import account.config.JsonUtils
import android.text.TextUtils
import app.model2.FlagHolder
import app.net.download.StringResponseHandler
import com.google.gson.JsonSyntaxException
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.library.account.R
import com.renvozo.library.account.activity.BaseAccountSdkActivity
import com.renvozo.library.account.activity.bind.AccountSdkBindActivity
import com.renvozo.library.account.bean.AccountSdkIsRegisteredBean
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean
import com.renvozo.library.account.bean.AccountSdkUserHistoryBean
import com.renvozo.library.account.common.enums.SceneType
import com.renvozo.library.account.protocol.AccountSdkJsFunBindPhone
import com.renvozo.library.account.util.AccountSdkLoginUtils
import com.renvozo.library.account.util.AccountLocalStore
import com.renvozo.webview.core.CommonWebView
import java.net.HttpURLConnection
import quicklogin.operator.QuickLoginFactory
import request.SignedRequestClient
import org.greenrobot.eventbus.EventBus

/**
 * 手机号绑定逻辑:登录、检查注册状态
 */
class PhoneBindRequester(val activity: BaseAccountSdkActivity,
                         /**
                          * 统计时使用的场景
                          */
                         private val sceneType: SceneType,
                         private val callback: BindResultCallback?) {

    /**
     * 检查手机号是否注册过某帐号
     */
    fun checkRegistered(params: Map<String, String>) {
        AccountSdkLoginUtils.dismissHostDialogs(activity)

        // A new SignedRequestClient is built for each check, while sendLoginRequest uses the
        // shared companion client. The params map is kept in the callback so the login step can
        // reuse it.
        SignedRequestClient().postSignedThird(params, LoginRequestCallback(params))
    }

    /**
     * Carries the original params through the async hop, so the same map reaches
     * handleRegisteredResponse and then sendLoginRequest or onRegistered.
     */
    inner class LoginRequestCallback internal constructor(private val params: Map<String, String>) : StringResponseHandler() {

        override fun onException(request: HttpRequest2, e: Exception) {
            // The error toast touches views, so it is posted to the activity's UI thread instead
            // of being shown from the callback's thread.
            activity.runOnUiThread(ExceptionUiRunnable(this))

        }

        override fun onResponse(code: Int, headers: Map<String, List<String>>, responseBody: String) {
            activity.runOnUiThread(ResponseUiRunnable(this, code, responseBody))
        }

        private inner class ExceptionUiRunnable internal constructor(private val requestCallback: LoginRequestCallback) : Runnable {

            override fun run() {
                // Skips all UI work once the activity is finishing, so a late failure does not
                // toast over a closing screen.
                if (!activity.isFinishing) {
                    AccountSdkLoginUtils.dismissHost(activity)
                    activity.showToast(activity.resources.getString(R.string.accountsdk_login_request_error))
                }
            }
        }

        /**
         * Holds the status code and body until the UI thread runs it, and reads params from the
         * outer callback at that point.
         */
        private inner class ResponseUiRunnable internal constructor(private val requestCallback: LoginRequestCallback, private val code: Int, private val responseBody: String) : Runnable {

            override fun run() {
                if (!activity.isFinishing) {
                    AccountSdkLoginUtils.dismissHost(activity)
                    handleRegisteredResponse(code, responseBody, requestCallback.params)
                }
            }
        }

    }


    /**
     * Treats an answer as valid only with HTTP 200, meta.code 0 and a response object.
     * is_registered 0 moves on to the login request, and any other value reports onRegistered with
     * the parsed bean. A non-200 code, a null bean or malformed JSON each ends in onBindError with
     * the generic request-error string.
     */
    private fun handleRegisteredResponse(code: Int, responseBody: String, params: Map<String, String>) {
        if (code == HttpURLConnection.HTTP_OK) {
            try {
                val bean = JsonUtils.fromJson(responseBody, AccountSdkIsRegisteredBean::class.java)
                if (bean != null) {
                    if (bean.meta != null && bean.meta.code == 0) {
                        if (bean.response != null && !TextUtils.isEmpty("" + bean.response.is_registered)) {
                            //当is_registered为0时，该手机号还未注册, 调用绑定接口
                            if (bean.response.is_registered == 0) {
                                sendLoginRequest(params)
                            } else {//该账号已经注册过

                                // An already registered number is not bound here. The caller gets
                                // the params and the bean and decides what happens next.
                                callback?.onRegistered(params, bean)
                            }
                        } else {
                            // A missing response object reports an error with no message, so the
                            // callback chooses what to show.
                            callback?.onBindError(null)
                        }
                    } else if (bean.meta != null && !TextUtils.isEmpty(bean.meta.msg)) {
                        // Reached only when the server sends a non-empty message. A non-zero code
                        // with no message, or a null meta, falls through with no callback at all.
                        callback?.onBindError(bean.meta.msg)
                    }
                } else {
                    callback?.onBindError(activity.resources.getString(R.string.accountsdk_login_request_error))
                }
            } catch (e: JsonSyntaxException) {
                callback?.onBindError(activity.resources.getString(R.string.accountsdk_login_request_error))
            }

        } else {
            callback?.onBindError(activity.resources.getString(R.string.accountsdk_login_request_error))
        }
    }

    /**
     * The second step posts the same params through the shared client's postSignedAlt.
     * QuickLoginFactory.clearAll runs on both the error path and the response path before any UI
     * work.
     */
    fun sendLoginRequest(params: Map<String, String>) {

        AccountSdkLoginUtils.dismissHostDialogs(activity)

        requestClient.postSignedAlt(params, object : StringResponseHandler() {

            override fun onException(request: HttpRequest2, e: Exception) {
                // Runs on the callback's thread before the UI hop, so it happens even when the
                // activity is already finishing.
                QuickLoginFactory.clearAll()
                val activity = this@PhoneBindRequester.activity
                activity.runOnUiThread {
                    if (activity.isFinishing) {
                        return@runOnUiThread
                    }
                    AccountSdkLoginUtils.dismissHost(activity)
                    activity.showToast(activity.resources.getString(R.string.accountsdk_login_request_error))
                }
            }

            override fun onResponse(code: Int, headers: Map<String, List<String>>, responseBody: String) {
                QuickLoginFactory.clearAll()
                val activity = this@PhoneBindRequester.activity
                activity.runOnUiThread {
                    if (activity.isFinishing) {
                        return@runOnUiThread
                    }
                    AccountSdkLoginUtils.dismissHost(activity)
                    handleLoginResponse(code, responseBody, params)
                }
            }
        })
    }

    /**
     * On HTTP 200 with meta.code 0, the steps run in this order: report the event, update the
     * account list, save a history entry when user data is present, post FlagHolder(0, true),
     * finish the activity, then queue the phone script on the bind web view. Any other status
     * code, or malformed JSON, shows a toast.
     */
    private fun handleLoginResponse(code: Int, responseBody: String, params: Map<String, String>) {
        if (code == HttpURLConnection.HTTP_OK) {
            try {
                val loginBean = JsonUtils.fromJson(responseBody, AccountSdkLoginResponseBean::class.java)

                if (loginBean == null) {
                    // A body that parses to null returns silently. Malformed JSON, by contrast,
                    // shows a toast below.
                    return
                }

                if (loginBean.meta != null && loginBean.meta.code == 0) {
                    StatisticsReporter.reportEvent(sceneType, "13", "3", "C13A3L1")

                    AccountLocalStore.updateAccountList("update", "0", loginBean.response)

                    val newBean = AccountSdkUserHistoryBean()
                    if (loginBean.response != null && loginBean.response.user != null) {
                        // The empty-string prefix turns the numeric uid and phone_cc into strings
                        // for the history bean.
                        newBean.uid = "" + loginBean.response.uid
                        newBean.phone_cc = "" + loginBean.response.user.phone_cc
                        newBean.phone = loginBean.response.user.phone

                        AccountLocalStore.updateHistoryUser(newBean)
                    }

                    EventBus.getDefault().post(FlagHolder(0, true))
                    activity.finish()

                    // These defaults apply when the response has no user data. The script is then
                    // still built, with country code 0 and an empty phone.
                    var phone_cc = 0
                    var phone = ""

                    if (loginBean.response != null && loginBean.response.user != null) {
                        phone_cc = loginBean.response.user.phone_cc
                        phone = loginBean.response.user.phone
                    }

                    // The web view comes from a static field on AccountSdkBindActivity, not from
                    // this activity, which has just been finished. When that field is null, the
                    // script is skipped.
                    val commonWebView = AccountSdkBindActivity.webView
                    if (commonWebView != null) {
                        val loadUrl = AccountSdkJsFunBindPhone.buildPhoneScript(phone_cc, phone)
                        // post queues loadUrl on the view's UI thread.
                        commonWebView.post(LoadUrlRunnable(commonWebView, loadUrl))
                    }

                } else if (loginBean.meta != null && !TextUtils.isEmpty(loginBean.meta.msg)) {
                    activity.showToast(loginBean.meta.msg)
                }
            } catch (e: JsonSyntaxException) {
                activity.showToast(activity.resources.getString(R.string.accountsdk_login_request_error))
            }

        } else {
            activity.showToast(activity.resources.getString(R.string.accountsdk_login_request_error))
        }
    }

    /**
     * Declared without inner, so the queued runnable holds only the view and the script, not the
     * requester.
     */
    private class LoadUrlRunnable internal constructor(private val view: CommonWebView, private val url: String) : Runnable {

        override fun run() {
            view.loadUrl(url)
        }
    }

    companion object {
        /**
         * One client is shared by every requester for the login step. checkRegistered builds its
         * own client instead.
         */
        private val requestClient = SignedRequestClient()
    }

}
