/*
 * Hosts a user's personal home page as one UserMainFragment added to the content view. onCreate
 * reads the extras written by UserHelper and records a page statistic labelled as self or guest.
 * It may request opening a red packet, loads a cached UserBean from the local database, and then
 * picks how to build or restore the fragment. Share results from onActivityResult and from new
 * intents go to ShareHelper. Each start of an intent with an explicit component marks
 * launchedByComponent.
 */
package com.renvozo.mtcommunity.usermain

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import app.window.StatusBarUtils2
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.community.ui.redpacket.redpacket.login.RedPacketLoginHelper
import com.renvozo.meitupic.framework.share.ShareHelper
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.setting.PickPopupWindow
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.usermain.fragment.UserMainBasicFragment
import com.renvozo.mtcommunity.usermain.fragment.UserMainFragment
import app.database.CommunityDatabase
import logging.Logger2

/**
 *
 * 个人中心
 */
class UserMainActivity : CommunityBaseActivity() {
    /**
     * 0 means no uid was passed; only positive values lead to a database lookup.
     */
    private var uid: Long = 0
    private var screenName: String? = null
    private var fromSource: Int = 0
    private var userBean: UserBean? = null
    /**
     * Set to true by markComponentIntent and not reset anywhere in this class.
     */
    private var launchedByComponent = false
    private var userMainFragment: UserMainFragment? = null

    override fun isAutoCloseActivity(): Boolean {
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            ShareHelper.onActivityResult(requestCode, resultCode, data)
        } catch (e: NullPointerException) {
            Logger2.d("SSO,Error.....")
        }

    }

    override fun onBackPressed() {
        // Back first lets the fragment close its share dialog. If hideShareDialog returns true,
        // the press is used up and the activity stays open.
        userMainFragment?.apply {
            if (hideShareDialog()) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so it already holds true while the base class's onCreate
        // runs.
        legacyFlag = true
        super.onCreate(savedInstanceState)
        StatusBarUtils2.setTransparentLayout(this)
        // The uid must be read before the statistic, because isSelfPage and the label both use it.
        // For example, uid 42 that matches the logged-in uid gives "my_personal_page_42".
        uid = intent.getLongExtra(KEY_USER_UID, 0)
        //统计:个人主页
        PageStatisticsObserver.observeWithRef(
                lifecycle,
                "world_personalhomepage",
                if (isSelfPage) "my_personal_page_$uid" else "guest_personal_page_$uid"
        ) { this }

        fromSource = intent.getIntExtra(KEY_FROM, 0)
        val pageFrom = intent.getBooleanExtra(KEY_PAGE_FROM, false)
        val tabIndex = intent.getIntExtra(KEY_TAB_INDEX, 0)
        screenName = intent.getStringExtra(KEY_USER_SCREEN_NAME)
        val requestRedPacket = intent.getBooleanExtra(KEY_IS_REQUEST_RED_PACKET, false)

        // Only a fresh creation requests the red packet, so recreation with a saved state does not
        // ask again.
        if (requestRedPacket && savedInstanceState == null) {
            RedPacketLoginHelper.requestOpenRedPacket(this, 3)
        }
        if (uid > 0) {
            userBean = CommunityDatabase.getInstance().getUserById(uid)
        }

        // The fragment source is chosen in this order: the cached bean, then the uid when the
        // screen name is empty, then the screen name. For example, uid 0 with screen name "abc"
        // builds from "abc". On recreation the fragment is taken back by its tag.
        userMainFragment =
                if (savedInstanceState == null) {
                    userBean?.let {
                        UserMainBasicFragment.newInstanceWithBean(it, requestRedPacket)
                    } ?: if (TextUtils.isEmpty(screenName))
                        UserMainBasicFragment.newInstanceWithUid(uid, requestRedPacket)
                    else
                        UserMainBasicFragment.newInstanceWithScreenName(screenName, requestRedPacket)
                } else {
                    supportFragmentManager.findFragmentByTag("UserMainFragment") as UserMainFragment?
                }

        // These fields are set on both paths, so a restored fragment also gets the values from the
        // current intent.
        userMainFragment!!.apply {
            followerFrom = fromSource
            pendingLayoutCheck = pageFrom
            curTabIndex = tabIndex
        }
        addFragment(android.R.id.content, userMainFragment, "UserMainFragment")

        // Called in both onCreate and onNewIntent, so an SSO result in either the launch intent or
        // a later one is handled.
        ShareHelper.onWeiboSsoResult(this, intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ShareHelper.onWeiboSsoResult(this, intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result arrays are empty when the permission request is interrupted, so indexing is
        // skipped.
        if (grantResults.isEmpty()) {
            return
        }
        // The camera opens only for request 354 when the first permission was granted, and only
        // while secureContextForUI is not null.
        if (requestCode == 354 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PickPopupWindow.startCamera(secureContextForUI ?: return)
        }
    }

    override fun onStop() {
        super.onStop()
    }

    fun getUid(): Long {
        return uid
    }

    fun getUserBean(): UserBean? {
        return userBean
    }

    fun hasValidUser(): Boolean {
        // False when there is no bean or its uid is 0 or less.
        return userBean?.let {
            it.uid > 0
        } ?: false
    }

    override fun startActivity(intent: Intent) {
        // All three start overrides pass through markComponentIntent before handing off to the
        // framework.
        markComponentIntent(intent)
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        markComponentIntent(intent)
        super.startActivityForResult(intent, requestCode)
    }

    fun setUserBean(bean: UserBean?) {
        userBean = bean
    }

    override fun startActivity(intent: Intent, options: Bundle?) {
        markComponentIntent(intent)
        super.startActivity(intent, options)
    }

    private fun markComponentIntent(intent: Intent) {
        // Only intents with an explicit component set the flag; implicit intents leave it
        // unchanged.
        intent.component?.run {
            launchedByComponent = true
        }
    }

    private val isSelfPage: Boolean
        get() = AccountLoginHelper.isSkipAllowed() && uid == AccountLoginHelper.getCurrentUid()

    companion object {
        private val FULL_CLASS_NAME = UserMainActivity::class.java.name
        private const val KEY_USER_UID = "user_uid"
        private const val KEY_USER_SCREEN_NAME = "user_screen_name"
        private const val KEY_PAGE_FROM = "page_from"
        private const val KEY_TAB_INDEX = "tab_index"
        private const val KEY_FROM = "from"
        private const val KEY_IS_REQUEST_RED_PACKET = "is_request_red_packet"

        private const val DELAY_MS: Long = 1000L

        // These getters expose the private keys so that UserHelper writes extras under the same
        // names this activity reads.
        fun getPageFromKey() = KEY_PAGE_FROM
        fun getTabIndexKey() = KEY_TAB_INDEX
        fun getFromKey() = KEY_FROM
        fun getRequestRedPacketKey() = KEY_IS_REQUEST_RED_PACKET
        fun getScreenNameKey() = KEY_USER_SCREEN_NAME
        fun getUserUidKey() = KEY_USER_UID
    }
}
