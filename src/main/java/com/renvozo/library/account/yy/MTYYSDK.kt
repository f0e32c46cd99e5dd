/*
 * Drives login and account binding through the Magnet SDK, using an open access token from the
 * account backend. login picks a path: with no network it reports failure, and when the account is
 * not logged in it starts Magnet's authorized login. Otherwise it uses the stored open access
 * token, or fetches one with fetchOpenAccessToken, before loginInternal calls Magnet.login.
 * initSdk runs before each Magnet call here except logout; it builds the option block from
 * manifest meta-data once and passes it to Magnet.init. Failures go to the AnalyticsWrapper when
 * one is given; otherwise a MessageEvent of type 2 is posted on the default EventBus.
 */
package com.renvozo.library.account.yy

import account.eventbus.AccountSdkFacade
import account.eventbus.ResultCallback
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import api.AccountApi
import account.api.AccountBindHelper
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.library.account.util.AccountSdkLog
import com.renvozo.library.application.BaseApplication
import com.unionyy.mobile.magnet.core.init.MagnetOption
import com.unionyy.mobile.magnet.core.login.AuthCallback
import com.unionyy.mobile.magnet.southpole.Magnet
import app.net.download.StringResponseHandler
import utils.NetworkUtils
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class MTYYSDK {
    companion object {

        /**
         * Option block handed to Magnet.init; it stays empty until init fills it, which initSdk
         * does on its first call.
         */
        private var sdkBuilder: (MagnetOption.() -> Unit) = {}

        /**
         * Set at the start of the first initSdk call; logout checks it so that Magnet.logout only
         * runs after initSdk has run.
         */
        private var isSdkInited = false

        /**
         * Only stores the configuration; nothing reaches Magnet until initSdk calls Magnet.init
         * with this block.
         */
        fun init(app: Application,
                 yyudb: YyUdbConfig,
                 mtProject: FilterSelectorFragment) {
            sdkBuilder = {
                this.application = app
                appName = yyudb.appId

                udb {
                    appid = yyudb.appId
                    appKey = yyudb.appKey
                }

                thirdParty {
                    source = mtProject.source and mtProject.sourceSuffix
                    appKey = mtProject.appKey
                }
            }
        }

        @JvmStatic
        fun login(activity: Activity, filterAnalytics: AnalyticsWrapper?) {
            // Without a network, only a non-null filterAnalytics hears of it; no MessageEvent is
            // posted on this path.
            if (NetworkUtils.isNetworkAvailable(activity.applicationContext)) {
                if (AccountSdkFacade.isLoggedIn()) {
                    val at = AccountSdkFacade.getOpenAccessToken()

                    // An empty stored token means one must be fetched first; a fetched token is
                    // moved to the UI thread before loginInternal runs.
                    if (TextUtils.isEmpty(at)) {
                        fetchOpenAccessToken(object : ResultCallback {
                            override fun onResult(data: String?) {
                                // A reply without a token counts as failure: the Magnet session is
                                // cleared and the error is reported.
                                if (TextUtils.isEmpty(data)) {
                                    logout()
                                    filterAnalytics?.run {
                                        onFail(Exception(" openAccessToken is null "))
                                    } ?: run {
                                        EventBus.getDefault().post(MessageEvent(2).apply {
                                            message = " openAccessToken is null "
                                        })
                                    }
                                } else {
                                    activity.runOnUiThread {
                                        loginInternal(AccountSdkFacade.getUserId(), data!!, filterAnalytics)
                                    }
                                }
                            }

                            override fun onError(e: Exception?) {
                                // On a fetch error nothing happens if the activity is finishing;
                                // otherwise it logs out and retries with any stored open token,
                                // reporting e only when none is stored.
                                if (!activity.isFinishing) {
                                    activity.runOnUiThread {
                                        logout()
                                        AccountSdkFacade.getOpenAccessToken()?.let {
                                            loginInternal(AccountSdkFacade.getUserId(), it, filterAnalytics)
                                        } ?: run {
                                            filterAnalytics?.run {
                                                onFail(e)
                                            } ?: run {
                                                EventBus.getDefault().post(MessageEvent(2).apply {
                                                    message = e?.message
                                                })
                                            }
                                        }
                                    }
                                }
                            }
                        })
                    } else {
                        activity.runOnUiThread {
                            // at was checked as non-empty above, so the !! cannot throw here.
                            loginInternal(AccountSdkFacade.getUserId(), at!!, filterAnalytics)
                        }
                    }
                } else {
                    // When the account is not logged in, any Magnet session is cleared and
                    // authorization starts with a listener whose onFail does nothing.
                    logout()
                    authorize(object : DetailLayoutListener {
                        override fun onFail() {
                        }
                    })
                }
            } else {
                filterAnalytics?.run {
                    onFail(Exception("Network is not available"))
                }
            }
        }

        @JvmStatic
        fun logout() {
            if (isSdkInited) {
                Magnet.logout()
            }
        }

        @JvmStatic
        fun authorize(authorizeListener: DetailLayoutListener?) {
            // Initializes first so that Magnet is set up before authorizedLogin; the caller's
            // listener is wrapped in AuthorizeAdapter.
            initSdk()
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                Log.i("MTYYSDK", "YY SDK authorize ...")
            }
            Magnet.authorizedLogin(AuthorizeAdapter(authorizeListener))
        }

        @JvmStatic
        fun pushBindMessage(offlineMsg: Boolean) {
            Log.d("AccountLog", "pushBindMessageToYYSever start ...")
            initSdk()
            val newTicket = Magnet.getWebToken()
            // Logs only whether a web token exists, never its value.
            Log.d("AccountLog", "pushBindMessageToYYSever hasTicket=${!TextUtils.isEmpty(newTicket)}")
            // Sends Magnet's uid and web token to the bind helper, passing offlineMsg through
            // unchanged.
            AccountBindHelper.bindYyAccount(Magnet.getUid().toString(), newTicket, offlineMsg)
        }

        /**
         * Checks openId, then accessToken, reporting the first empty one and returning before
         * Magnet is initialized. On success only the wrapper's done is called, and no event is
         * posted.
         */
        private fun loginInternal(openId: String, accessToken: String, filterAnalytics: AnalyticsWrapper?) {
            if (TextUtils.isEmpty(openId)) {
                filterAnalytics?.run {
                    onFail(Exception("openId is invalid "))
                } ?: run {
                    EventBus.getDefault().post(MessageEvent(2).apply {
                        message = "openId is invalid "
                    })
                }
                return
            }
            if (TextUtils.isEmpty(accessToken)) {
                filterAnalytics?.run {
                    onFail(Exception("accessToken is invalid "))
                } ?: run {
                    EventBus.getDefault().post(MessageEvent(2).apply {
                        message = "accessToken is invalid "
                    })
                }
                return
            }

            initSdk()
            Magnet.login(openId, accessToken, object : AuthCallback {
                override fun onFailure(errorCode: Int, errorMessage: String?) {
                    filterAnalytics?.run {
                        onFail(Exception("errorCode=$errorCode, errorMessage=$errorMessage"))
                    } ?: run {
                        EventBus.getDefault().post(MessageEvent(2).apply {
                            message = errorMessage
                        })
                    }
                }

                override fun onSuccess() {
                    filterAnalytics?.run {
                        done()
                    }
                }
            })
        }

        /**
         * The first call reads the app id, the app key, the source and a numeric app key from the
         * manifest meta-data and stores the option block through init. Every call, first or not,
         * then passes that block to Magnet.init.
         */
        private fun initSdk() {
            if (!isSdkInited) {
                isSdkInited = true

                if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                    Log.i("MTYYSDK", "YY SDK init ...")
                }

                val packageManager = BaseApplication.getApplication().packageManager
                val applicationInfo = packageManager.getApplicationInfo(BaseApplication.getApplication().packageName,
                        PackageManager.GET_META_DATA)
                val yyAppId = applicationInfo.metaData.getString("YY_UDB_APPID")
                val yyAppKey = applicationInfo.metaData.getString("YY_UDB_APPKEY")
                val mtYySource = applicationInfo.metaData.getString("MEIPAI_YY_SOURCE")
                // Read as an int and turned into a string for the option block.
                val mtYyApp = applicationInfo.metaData.getInt("MEIPAI_YY_APP_KEY")
                init(BaseApplication.getApplication(), YyUdbConfig(yyAppId, yyAppKey), FilterSelectorFragment(mtYySource, mtYyApp.toString()))
            }

            Magnet.init(sdkBuilder)
        }

        /**
         * Asks the account API for an open access token. The account access token goes in a header
         * when present, and the request also carries the common params plus the client secret.
         */
        fun fetchOpenAccessToken(callback: ResultCallback) {
            val client = HttpRequest2()
            val atkey = AccountSdkFacade.getAccessToken()
            client.url(AccountSdkFacade.getApiHost() + AccountApi.OPEN_ACCESS_TOKEN_PATH)
            if (!TextUtils.isEmpty(atkey)) {
                client.addHeader("Access-Token", atkey)
            }
            val map = AccountApi.getCommonParams()
            map["client_secret"] = AccountSdkFacade.getClientSecret()
            AccountApi.prepareRequest(client, false, atkey, map, false)
            AccountApi.getHttpClient().requestAsync(client, object : StringResponseHandler() {
                override fun onException(request: HttpRequest2, e: Exception) {
                    callback.onError(e)
                }

                override fun onResponse(responseCode: Int, headers: Map<String, MutableList<String>>, body: String) {
                    try {
                        val json = JSONObject(body)
                        // Example: a body of {'response':{'open_access_token':'t1'}} stores t1 and
                        // calls onResult('t1'); {'response':{}} calls onResult(null) without
                        // storing anything; a body with no response key goes to onError.
                        if (json.has("response")) {
                            val response = json.optJSONObject("response")
                            var access_token: String? = null
                            if (response != null) {
                                access_token = response.optString("open_access_token", null)
                            }
                            if (!TextUtils.isEmpty(access_token)) {
                                AccountSdkFacade.setOpenAccessToken(access_token)
                            }
                            callback.onResult(access_token)
                        } else {
                            callback.onError(Exception("no response"))
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        callback.onError(e as? Exception ?: Exception(e))
                    }
                }
            })
        }
    }
}
