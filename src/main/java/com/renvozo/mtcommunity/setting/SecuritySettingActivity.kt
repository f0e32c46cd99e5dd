/*
 * Shows and edits the current account's privacy, sharing and push settings, and keeps a
 * per-account SharedPreferences copy of them. onCreate first fills the switches from that local
 * copy, then asks the server for the real values through SettingsApi. Every switch flip, row click
 * or sub-screen result builds an edited copy of settingBean and sends it as an update. All
 * requests share one SettingResponseCallback, and a pending-request counter means only the last
 * response to finish applies its bean, rewrites the preferences, refreshes the switches and binds
 * their listeners. The companion writes the same preferences without an activity, through
 * fetchSettings and SaveSettingsCallback.
 */
package com.renvozo.mtcommunity.setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.NotificationManagerCompat

import com.renvozo.album2.util.SpUtils
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.context.PermissionCompatActivity
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.SettingBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import api.requests.SettingsApi
import toast.ToastUtil
import utils.NetworkUtils
import notch.ActivityCallbacks

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * 安全与通知
 *
 */
class SecuritySettingActivity : PermissionCompatActivity(),
    View.OnClickListener,
    CompoundButton.OnCheckedChangeListener,
    ActivityCallbacks {

    /**
     * The companion holds the preference file name and the helpers that read and write it without
     * an activity instance, so other screens can query stored values such as the feed location
     * flag.
     */
    companion object {

        /**
         * The name is built once, when the companion is first used, from the uid logged in at that
         * moment. onCreate rebuilds it, so after an account switch the static helpers read the
         * previous account's file until this activity is created again.
         */
        private var mSettingsPrefName = "SECURITY_SETTING_" + AccountLoginHelper.getCurrentUid()

        /**
         * 读取首页位置信息开关
         */
        fun isHotLocationVisible(): Boolean {
            // Both conditions must hold: AccountLoginHelper.isSkipAllowed() must be true and the
            // stored HOT_LOCATION_VISIBLE value must equal exactly 1. Any other stored int gives
            // false.
            return AccountLoginHelper.isSkipAllowed() && SpUtils.getIntFromNamedPrefs(
                BaseApplication.getApplication(),
                mSettingsPrefName,
                "HOT_LOCATION_VISIBLE"
            ) == 1
        }

        /**
         * 将设置写到SharedPreferences中
         *
         * @param settingBean {@link SettingBean}
         */
        private fun writeSettingsToPrefs(context: Context, settingBean: SettingBean) {
            // Each SettingBean field is stored as its own key in the per-account preference file.
            // loadLocalSettings reads these same key names back, including the KEY_CONVERSION_ON
            // spelling, so a rename on one side must be made on the other.
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "HOT_LOCATION_VISIBLE",
                settingBean.show_feed_location
            )
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "RECEIVE_MESSAGE",
                settingBean.receive_message
            )
            // An empty or null minimum distance is skipped rather than written, so the last
            // non-empty MIN_DISTANCE stays stored.
            if (!TextUtils.isEmpty(settingBean.min_feed_distance)) {
                SpUtils.putStringToNamedPrefs(
                    context,
                    mSettingsPrefName,
                    "MIN_DISTANCE",
                    settingBean.min_feed_distance
                )
            }
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "ALLOW_DOWNLOAD_VIDEO",
                settingBean.allow_download_video
            )
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "ADD_WATER_MARK",
                settingBean.save_pic_with_watermark
            )
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "SHARE_EFFECTS",
                settingBean.share_pic_effects
            )
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "KEY_SHARE_VIDEO_SOUND",
                settingBean.share_soundtrack
            )
            //push
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "KEY_FANS_ON",
                settingBean.push_fan_on
            )
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "KEY_FAV_ON",
                settingBean.push_fav_on
            )
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "KEY_FEED_ON",
                settingBean.push_feed_on
            )
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "KEY_COMMENT_ON",
                settingBean.push_comment_on
            )
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "KEY_CONVERSION_ON",
                settingBean.push_conversation_on
            )
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "KEY_LIKE_ON",
                settingBean.push_like_on
            )
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "KEY_MENTION_ON",
                settingBean.push_mention_on
            )
            SpUtils.putIntToNamedPrefs(
                context,
                mSettingsPrefName,
                "KEY_MT_ON",
                settingBean.push_mt_on
            )
        }


        /**
         * 异步获取设置
         */
        fun fetchSettings() {
            // Fire-and-forget: the result lands in SaveSettingsCallback, which only writes
            // preferences, so nothing on screen changes.
            val settingRequester = SettingsApi()
            settingRequester.getSetting(SaveSettingsCallback())
        }

        /**
         * 保存设置回调
         */
        class SaveSettingsCallback : BaseResponseCallback<SettingBean>() {

            /**
             * Runs the base handling first, then stores the bean using the application context,
             * because no activity is tied to this request.
             */
            override fun handleResponseSuccess(settingBean: SettingBean, hasCache: Boolean) {
                super.handleResponseSuccess(settingBean, hasCache)

                val application = BaseApplication.getApplication()

                writeSettingsToPrefs(application, settingBean)
            }
        }
    }

    /**
     * 网络请求和处理数据的Callback
     */
    private inner class SettingResponseCallback : BaseResponseCallback<SettingBean?>() {
        /**
         * One callback serves every request this screen sends, and pendingRequests counts those
         * still in flight. Only the response that brings the count to zero updates the UI. For
         * example, if two updates are pending, the first reply takes the count to 1 and is
         * ignored, and the second takes it to 0 and is applied. If that last reply carries a null
         * bean, nothing runs.
         */
        override fun handleResponseSuccess(bean: SettingBean?, aBoolean: Boolean) {
            super.handleResponseSuccess(bean, aBoolean)
            if (pendingRequests.decrementAndGet() == 0 && bean != null) {
                runOnUiThread { handleSuccessOnUi(this@SecuritySettingActivity, bean) }
            }
        }

        /**
         * Runs on the UI thread. It stops early if the activity is going away, because it touches
         * views and the dialog.
         */
        private fun handleSuccessOnUi(activity: SecuritySettingActivity, bean: SettingBean) {
            if (activity.isDestroyed || activity.isFinishing) {
                return
            }
            activity.loading = false
            activity.hideProgress()
            // The server bean replaces settingBean outright. Later copies made by copySettingBean
            // start from these confirmed values.
            activity.settingBean = bean
            writeSettingsToPrefs(activity, bean)
            // The switches are synced before bindListeners. On the first load this means the
            // toggles made by updateSwitches do not reach onCheckedChanged and send no updates.
            activity.updateSwitches()
            activity.bindListeners()
        }

        /**
         * Failures take part in the same countdown as successes, so a failing request can end the
         * loading state that another request began.
         */
        override fun handleResponseFailure(respone: ResponseBean) {
            super.handleResponseFailure(respone)
            if (pendingRequests.decrementAndGet() == 0) {
                runOnUiThread { handleFailureOnUi(this@SecuritySettingActivity, respone) }
            }
        }

        private fun handleFailureOnUi(activity: SecuritySettingActivity, respone: ResponseBean) {
            if (activity.isDestroyed || activity.isFinishing) {
                return
            }
            activity.loading = false
            activity.hideProgress()
            // A network error shows a fixed resource message. Otherwise the server message is
            // shown only if it is non-empty, and an empty message gives no toast at all. Listeners
            // are bound in either case, so the switches work even when the first load fails.
            if (respone.isNetworkError) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            } else if (!TextUtils.isEmpty(respone.msg)) {
                ToastUtil.showShortToast(respone.msg)
            }
            activity.bindListeners()
        }
    }

    /**
     * loading流程
     */
    private var loading = false

    /**
     * 允许下载视频
     */
    private var allowDownloadSwitch: SwitchCompat? = null

    /**
     * 添加水印
     */
    private var waterMarkSwitch: SwitchCompat? = null

    /**
     * 分享媒体是否带特效
     */
    private var shareEffectsSwitch: SwitchCompat? = null

    /**
     * 分享作品是否带背景音乐
     */
    private var shareSoundSwitch: SwitchCompat? = null

    /**
     * 私信状态
     */
    private var privateChatStatusView: TextView? = null

    /**
     * One SettingsApi instance sends every load and update for this screen.
     */
    private val requester = SettingsApi()

    /**
     * Starts as an empty bean so loadLocalSettings has an object to fill before the server
     * answers. Only a successful response replaces it.
     */
    private var settingBean: SettingBean? = SettingBean()

    /**
     * One shared instance, so the pendingRequests countdown covers every request this screen
     * sends.
     */
    private val responseCallback = SettingResponseCallback()

    /**
     * Builds the update payload without changing settingBean, which changes only once the server
     * confirms. It copies only the six non-push fields, each falling back to 0 when settingBean is
     * null. The push fields keep a fresh SettingBean's values, so callers that send push settings
     * must set them themselves.
     */
    private fun copySettingBean(): SettingBean {
        val result = SettingBean()
        result.show_feed_location = settingBean?.show_feed_location ?: 0
        result.receive_message = settingBean?.receive_message ?: 0
        result.allow_download_video = settingBean?.allow_download_video ?: 0
        result.save_pic_with_watermark = settingBean?.save_pic_with_watermark ?: 0
        result.share_pic_effects = settingBean?.share_pic_effects ?: 0
        result.share_soundtrack = settingBean?.share_soundtrack ?: 0
        return result
    }

    //是否有推送权限
    private var notificationsEnabled = false

    /**
     * 推送开关view
     */
    private var pushStatusView: TextView? = null

    /**
     * Number of requests sent and not yet answered. Each sender increments it right after starting
     * its request, and the callback decrements it.
     */
    private var pendingRequests = AtomicInteger(0)

    /**
     * Dismisses only a dialog that exists and is showing, so calling it repeatedly or before any
     * dialog was created does nothing.
     */
    private fun dismissProgress(activity: SecuritySettingActivity) {
        if (activity.progressDialog?.isShowing == true) {
            (activity.progressDialog)?.dismiss()
        }
    }

    /**
     * 加载本地数据
     */
    private fun loadLocalSettings() {
        // Fills settingBean from the last stored copy so the screen shows values at once, before
        // loadSettings replies.
        var receiveMsg = SpUtils.getIntFromNamedPrefs(
            this,
            mSettingsPrefName,
            "RECEIVE_MESSAGE"
        )
        var allowDownload =
            SpUtils.getIntFromNamedPrefs(
                this,
                mSettingsPrefName,
                "ALLOW_DOWNLOAD_VIDEO"
            )
        // A negative stored value is treated as "not stored yet" and replaced by the
        // allow-download default. The watermark value below follows the same rule.
        if (allowDownload < 0) {
            allowDownload = SettingBean.ALLOW_DOWNLOAD_VID
        }
        var addWaterMark =
            SpUtils.getIntFromNamedPrefs(
                this,
                mSettingsPrefName,
                "ADD_WATER_MARK"
            )
        if (addWaterMark < 0) {
            addWaterMark = SettingBean.ADD_WATER_MARK
        }
        // Private-chat mode is kept only if it is 0 or 1. Any other stored value, such as a
        // negative "missing" value or 5, becomes 0.
        if (receiveMsg in 0..1) {
            settingBean?.receive_message = receiveMsg
        } else {
            settingBean?.receive_message = 0
        }
        settingBean?.allow_download_video = allowDownload
        settingBean?.save_pic_with_watermark = addWaterMark
        var shareEffects =
            SpUtils.getIntFromNamedPrefs(
                this,
                mSettingsPrefName,
                "SHARE_EFFECTS"
            )
        // A negative stored value leaves the bean's own default for share effects in place. The
        // soundtrack and push values below are copied as stored, with no range check.
        if (shareEffects >= 0) {
            settingBean?.share_pic_effects = shareEffects
        }
        var shareShound = SpUtils.getIntFromNamedPrefs(
            this,
            mSettingsPrefName,
            "KEY_SHARE_VIDEO_SOUND"
        )
        settingBean?.share_soundtrack = shareShound
        //push
        settingBean?.push_mt_on = SpUtils.getIntFromNamedPrefs(
            this,
            mSettingsPrefName,
            "KEY_MT_ON"
        )
        settingBean?.push_feed_on = SpUtils.getIntFromNamedPrefs(
            this,
            mSettingsPrefName,
            "KEY_FEED_ON"
        )
        settingBean?.push_conversation_on = SpUtils.getIntFromNamedPrefs(
            this,
            mSettingsPrefName,
            "KEY_CONVERSION_ON"
        )
        settingBean?.push_mention_on = SpUtils.getIntFromNamedPrefs(
            this,
            mSettingsPrefName,
            "KEY_MENTION_ON"
        )
        settingBean?.push_comment_on = SpUtils.getIntFromNamedPrefs(
            this,
            mSettingsPrefName,
            "KEY_COMMENT_ON"
        )
        settingBean?.push_fav_on = SpUtils.getIntFromNamedPrefs(
            this,
            mSettingsPrefName,
            "KEY_FAV_ON"
        )
        settingBean?.push_like_on = SpUtils.getIntFromNamedPrefs(
            this,
            mSettingsPrefName,
            "KEY_LIKE_ON"
        )
        settingBean?.push_fan_on = SpUtils.getIntFromNamedPrefs(
            this,
            mSettingsPrefName,
            "KEY_FANS_ON"
        )
        // Applies the local values to the switches while no listeners are bound yet, so this sync
        // sends no updates.
        updateSwitches()
    }

    /**
     * 更新Setting
     */
    private fun updateSettings(settingBean: SettingBean) {
        // Guards on the activity's settingBean field, not on the argument. With no current
        // settings, nothing is sent and the counter is left unchanged.
        if (this.settingBean == null) {
            return
        }
        // Sends only the six general fields. Push fields in the argument are ignored here and go
        // through updatePushSettings instead.
        requester.updateSetting(
            settingBean.show_feed_location,
            settingBean.receive_message,
            settingBean.allow_download_video,
            settingBean.save_pic_with_watermark,
            settingBean.share_pic_effects,
            settingBean.share_soundtrack,
            responseCallback
        )
        // Counted only after the request is started. The callback's decrement pairs with this
        // increment.
        pendingRequests.incrementAndGet()
    }

    /**
     * 更新push开关
     */
    private fun updatePushSettings(settingBean: SettingBean?) {
        // Sends the whole bean, push fields included, through a different API call than
        // updateSettings, but still to the shared callback and counter.
        if (settingBean == null) {
            return
        }
        requester.updateSettingBean(settingBean, responseCallback)
        pendingRequests.incrementAndGet()
    }

    /**
     * 获取Settings
     */
    private fun loadSettings() {
        // The spinner stays up until the pending count reaches zero and the callback calls
        // hideProgress.
        showProcessing()
        requester.getSetting(responseCallback)
        pendingRequests.incrementAndGet()
    }

    /**
     * 绑定开关监听
     */
    private fun bindListeners() {
        // Called after each final response, success or failure. Setting the same listener again
        // only replaces it, so repeated calls are harmless.
        allowDownloadSwitch?.setOnCheckedChangeListener(this)
        waterMarkSwitch?.setOnCheckedChangeListener(this)
        shareEffectsSwitch?.setOnCheckedChangeListener(this)
        shareSoundSwitch?.setOnCheckedChangeListener(this)
    }

    /**
     * progressDialog
     */
    private var progressDialog: CommonProgressDialog? = null

    /**
     * The dialog is created on first use and then reused. Back can cancel it, but a touch outside
     * cannot. Message and style are set only when it is not already showing, so a second call
     * during loading changes nothing.
     */
    private fun showProgress(msg: String) {
        var dialog = progressDialog
        if (dialog == null) {
            dialog = CommonProgressDialog(this)
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(false)
            progressDialog = dialog
        }
        if (!(progressDialog?.isShowing ?: false)) {
            progressDialog?.setMessage(msg)
            progressDialog?.setDialogStyle(android.app.ProgressDialog.STYLE_SPINNER)
            progressDialog?.show()
        }
    }

    /**
     * 刷新推送状态view
     */
    private fun refreshPushStatus() {
        // Reads the system-level notification permission for the whole app. This runs in onResume,
        // so it picks up changes made in system settings when the user returns.
        val mNotificationManagerCompat = NotificationManagerCompat.from(BaseApplication.getApplication())
        val isNotificationEnable = mNotificationManagerCompat.areNotificationsEnabled()
        notificationsEnabled = isNotificationEnable
        pushStatusView?.apply {
            // An empty label means notifications are allowed. The "closed" string is shown only
            // when the system has them blocked.
            if (notificationsEnabled) {
                text = ""
            } else {
                setText(R.string.meitu_community_push_status_close)
            }
        }
    }

    /**
     * 构建各个开关状态的统计参数
     */
    private fun reportSwitchStates() {
        //push
        settingBean?.let {
            // push_switch_total uses the notification state cached by the last refreshPushStatus.
            // conversation_switch reports the private-chat label text, and the other values are
            // the bean's raw ints turned into strings.
            val param1 = EventParam.Param("push_switch_total", if (notificationsEnabled) "1" else "0")
            val param2 = EventParam.Param("conversation_switch", privateChatStatusView?.text?.toString())
            val param3 = EventParam.Param("push_switch_fan", "${it.push_fan_on}")
            val param4 = EventParam.Param("push_switch_like", "${it.push_like_on}")
            val param5 = EventParam.Param("push_switch_fav", "${it.push_fav_on}")
            val param6 = EventParam.Param("push_switch_comment", "${it.push_comment_on}")
            val param7 = EventParam.Param("push_switch_mention", "${it.push_mention_on}")
            val param8 = EventParam.Param("push_switch_chat", "${it.push_conversation_on}")
            val param9 = EventParam.Param("push_switch_feed", "${it.push_feed_on}")
            val param10 = EventParam.Param("push_switch_recommend", "${it.push_mt_on}")
        }
    }

    private fun updateSwitches() {
        allowDownloadSwitch?.apply {
            // Toggles only when the current state differs from the expected one. For example,
            // allow_download_video equal to ALLOW_DOWNLOAD_VID means "should be checked", so an
            // unchecked switch gives false == !true, which is true, and it toggles. With a null
            // settingBean every switch is expected to be unchecked.
            if (isChecked == !(settingBean != null && settingBean!!.allow_download_video == SettingBean.ALLOW_DOWNLOAD_VID)) {
                toggle()
            }
        }

        waterMarkSwitch?.apply {
            if (isChecked == !(settingBean != null && settingBean!!.save_pic_with_watermark == SettingBean.ADD_WATER_MARK)) {
                toggle()
            }
        }

        shareEffectsSwitch?.apply {
            if (isChecked == !(settingBean != null && settingBean!!.share_pic_effects == SettingBean.SHARE_EFFECT)) {
                toggle()
            }
        }

        val soundSwitch = shareSoundSwitch
        if (soundSwitch != null) {
            // The soundtrack switch is checked only for SettingBean.ON. Any other value, including
            // one stored unchecked by loadLocalSettings, turns it off.
            if (soundSwitch.isChecked == !(settingBean != null && settingBean!!.share_soundtrack == SettingBean.ON)) {
                soundSwitch.toggle()
            }
        }

        val receiveMessage = settingBean?.receive_message
        // MY_FOLLOWER and CLOSE get their own labels. Every other value, including null, shows the
        // "all people" label.
        val text = when {
            receiveMessage == SettingBean.MY_FOLLOWER -> getString(R.string.my_follow)
            receiveMessage == SettingBean.CLOSE -> getString(R.string.meitu_community_close_private_chat)
            else -> getString(R.string.all_person)
        }
        privateChatStatusView?.text = text
    }

    override fun finish() {
        // Runs before super.finish(), so it uses the switch values as they are while the activity
        // is closing.
        reportSwitchStates()
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1981 is the private-chat screen opened from onClick. A result counts only
        // when it is RESULT_OK and actually carries the extra, so a back-out changes nothing.
        if (requestCode == 1981 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra(
                "PRIVATE_CHAT_SWITCH"
            )
        ) {
            val privateChatMode =
                data.getIntExtra("PRIVATE_CHAT_SWITCH", 0)
            // The edited copy changes only the private-chat mode and is sent as a general update.
            // settingBean keeps the old mode until the server confirms.
            val newSettings = copySettingBean()
            newSettings.receive_message = privateChatMode
            updateSettings(newSettings)
        } else if (requestCode == 1985 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra(
                "EXTRA_SETTING_DATA"
            )
        ) {
            // Request code 1985 is the notification screen. Its returned bean supplies all eight
            // push flags, which are laid over a copy of the current general fields so the full
            // bean sent by updatePushSettings keeps them.
            val bean = data.getSerializableExtra("EXTRA_SETTING_DATA") as SettingBean
            val newSettings = copySettingBean()
            newSettings.push_fan_on = bean.push_fan_on
            newSettings.push_like_on = bean.push_like_on
            newSettings.push_fav_on = bean.push_fav_on
            newSettings.push_comment_on = bean.push_comment_on
            newSettings.push_mention_on = bean.push_mention_on
            newSettings.push_conversation_on = bean.push_conversation_on
            newSettings.push_feed_on = bean.push_feed_on
            newSettings.push_mt_on = bean.push_mt_on
            updatePushSettings(newSettings)
        }
    }

    /**
     * Reached only after bindListeners, so it handles user flips and any later toggles made by
     * updateSwitches.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            // Offline, the flip is undone. CompoundButton does not broadcast again for a
            // setChecked call made from inside its own listener, so this revert does not loop.
            buttonView.isChecked = !isChecked
            return
        }
        // Each switch maps its new checked state to the matching on and off constants. The switch
        // already shows the new state, while settingBean changes only once the server replies.
        when (buttonView.id) {
            R.id.switch_allow_download_video -> {
                val newSettings = copySettingBean()
                newSettings.allow_download_video =
                    if (isChecked) SettingBean.ALLOW_DOWNLOAD_VID else SettingBean.NOT_ALLOW_DOWNLOAD_VID
                updateSettings(newSettings)
            }
            R.id.switch_add_water_mark -> {
                val newSettings = copySettingBean()
                newSettings.save_pic_with_watermark =
                    if (isChecked) SettingBean.ADD_WATER_MARK else SettingBean.NOT_ADD_WATER_MARK
                updateSettings(newSettings)
            }
            R.id.switch_share_effects -> {
                val newSettings = copySettingBean()
                newSettings.share_pic_effects = if (isChecked) SettingBean.SHARE_EFFECT else SettingBean.NOT_SHARE_EFFECT
                updateSettings(newSettings)
            }
            R.id.switch_share_video_shound -> {
                val newSettings = copySettingBean()
                newSettings.share_soundtrack = if (isChecked) SettingBean.ON else SettingBean.OFF
                updateSettings(newSettings)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_back -> finish()
            // With notifications allowed, the push sub-screen opens with the current bean and
            // answers on request code 1985. Otherwise the system app-details page for this package
            // opens, and onResume refreshes the status after the user returns.
            R.id.rl_push_setting -> {//push设置
                if (notificationsEnabled) {
                    settingBean?.let {
                        startActivityForResult(
                            NotificationSettingActivity.createIntent(this, it),
                            1985
                        )
                    }

                } else {
                    val intent = Intent()
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.data = Uri.fromParts("package", BaseApplication.getApplication().packageName, null)
                    startActivity(intent)
                }
            }
            R.id.rl_private_chat_setting -> {
                // Nothing opens while settingBean is null. The current mode is passed in, and the
                // choice comes back on request code 1981.
                settingBean?.let {
                    val receiveMessage = it.receive_message
                    startActivityForResult(PrivateChatSettingActivity.createIntent(this, receiveMessage), 1981)
                }
            }
            R.id.rl_allow_download_video -> {
                // Tapping a row flips the setting from the confirmed bean value, not from the
                // switch itself. Offline, only a toast is shown.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                    return
                }
                val allowDownloadSwitchStatus = settingBean?.allow_download_video
                val newStatus =
                    when {
                        // Null or anything other than ALLOW_DOWNLOAD_VID becomes
                        // ALLOW_DOWNLOAD_VID. Only an exact match turns it off. For example, a
                        // stored 0 that is not the "allow" constant flips to allow.
                        allowDownloadSwitchStatus == null || allowDownloadSwitchStatus != SettingBean.ALLOW_DOWNLOAD_VID -> SettingBean.ALLOW_DOWNLOAD_VID
                        else -> SettingBean.NOT_ALLOW_DOWNLOAD_VID
                    }
                val newSettings = copySettingBean()
                newSettings.allow_download_video = newStatus
                updateSettings(newSettings)
            }
            R.id.rl_add_water_mark -> {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                    return
                }
                val addWaterMarkSwitchStatus = settingBean?.save_pic_with_watermark
                val newStatus =
                    when {
                        // The same rule as the download row: a null or non-matching value becomes
                        // ADD_WATER_MARK, and only an exact match becomes NOT_ADD_WATER_MARK.
                        addWaterMarkSwitchStatus == null || addWaterMarkSwitchStatus !=
                                SettingBean.ADD_WATER_MARK -> SettingBean.ADD_WATER_MARK

                        else -> SettingBean.NOT_ADD_WATER_MARK
                    }
                val newSettings = copySettingBean()
                newSettings.save_pic_with_watermark = newStatus
                updateSettings(newSettings)
            }
            R.id.rl_share_effects -> {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                    return
                }
                val shareEffectsSwitchStatus = settingBean?.share_pic_effects
                val newStatus =
                    when {
                        // A null or non-matching value turns share effects on, and only
                        // SHARE_EFFECT turns them off.
                        shareEffectsSwitchStatus == null || shareEffectsSwitchStatus !=
                                SettingBean.SHARE_EFFECT -> SettingBean.SHARE_EFFECT

                        else -> SettingBean.NOT_SHARE_EFFECT
                    }
                val newSettings = copySettingBean()
                newSettings.share_pic_effects = newStatus
                updateSettings(newSettings)
            }

            R.id.rl_share_video_sound -> {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                    return
                }
                val shareSoundtrackStatus = settingBean?.share_soundtrack
                // A null value or any value other than ON turns the soundtrack on, and only ON
                // turns it off.
                val newStatus = if (shareSoundtrackStatus == null || shareSoundtrackStatus != SettingBean.ON)
                    SettingBean.ON
                else
                    SettingBean.OFF
                val data = copySettingBean()
                data.share_soundtrack = newStatus
                updateSettings(data)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_setting)

        (findViewById<View>(R.id.tv_toolbar_title) as TextView).setText(R.string.meitu_community_security_and_notify)
        findViewById<View>(R.id.btn_back).setOnClickListener(this)

        // Rebuilt for the account logged in now, before loadLocalSettings reads the file, so this
        // screen and the companion helpers use the current uid's preferences.
        mSettingsPrefName = "SECURITY_SETTING_" + AccountLoginHelper.getCurrentUid()

        // The views must be found before loadLocalSettings, because updateSwitches writes to them.
        // The switch listeners are left unbound here on purpose.
        allowDownloadSwitch = findViewById(R.id.switch_allow_download_video)
        waterMarkSwitch = findViewById(R.id.switch_add_water_mark)
        shareEffectsSwitch = findViewById(R.id.switch_share_effects)
        shareSoundSwitch = findViewById(R.id.switch_share_video_shound)
        privateChatStatusView = findViewById(R.id.tv_private_chat_status)
        pushStatusView = findViewById(R.id.tv_push_setting)

        // Local values are shown first. The server request that follows shows the progress dialog,
        // and its response replaces those values.
        loadLocalSettings()
        loadSettings()

        findViewById<View>(R.id.rl_push_setting).setOnClickListener(this)//push设置
        findViewById<View>(R.id.rl_private_chat_setting).setOnClickListener(this)
        findViewById<View>(R.id.rl_allow_download_video).setOnClickListener(this)
        findViewById<View>(R.id.rl_add_water_mark).setOnClickListener(this)
        findViewById<View>(R.id.rl_share_effects).setOnClickListener(this)
        findViewById<View>(R.id.rl_share_video_sound).setOnClickListener(this)
        //分享作品带特效开关，未开启时隐藏
        if (!SpUtils.getBoolean2(BaseApplication.getApplication(), "KEY_SHOW_SHARE_EFFECTS", false)) {
            findViewById<View>(R.id.rl_share_effects).visibility = View.GONE
            findViewById<View>(R.id.tv_share_effect_notify).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every resume, including the return from the system settings page opened by
        // the push row.
        refreshPushStatus()
    }

    fun hideProgress() {
        // Posts the dismissal to the UI thread, so it can be called from whatever thread a network
        // callback runs on.
        runOnUiThread { dismissProgress(this) }
    }

    fun showProcessing() {
        // Shows the spinner with the shared "processing" text. showProgress ignores the call if
        // the dialog is already showing.
        showProgress(resources.getString(R.string.processing))
    }

    override fun isAutoCloseActivity(): Boolean {
        return false
    }

}
