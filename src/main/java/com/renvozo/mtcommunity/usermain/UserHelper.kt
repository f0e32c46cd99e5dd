/*
 * Builds intents that open UserMainActivity for a user, chosen by uid or by screen name, and
 * starts them. The extra keys come from the companion getters of UserMainActivity, so they match
 * what its onCreate reads. The overloads differ only in which extras they set: the origin code,
 * the page-from flag, the tab index and the red-packet request flag.
 */
package com.renvozo.mtcommunity.usermain

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.renvozo.meitupic.routingannotation.ExportedMethod

object UserHelper {

    val VALUE_NONE = -1
    val VALUE_LIMIT = 10

    val CODE_A = 1001
    val CODE_B = 1002
    val CODE_C = 1003

    @JvmStatic
    @ExportedMethod
    fun startUserMainActivity(context: Context?, uid: Long) {
        // A null context makes the call do nothing.
        if (context == null) {
            return
        }
        val intent = Intent()
        intent.setClass(context, UserMainActivity::class.java)
        intent.putExtra(UserMainActivity.getUserUidKey(), uid)
        // A context that is not an Activity has no task to join, so NEW_TASK is added for it.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Works like the uid starter but also passes the origin code, which the activity stores as
     * fromSource and hands to the fragment.
     */
    fun startUserMainActivityAtTab(context: Context, uid: Long, from: Int) {
        val intent = Intent()
        intent.setClass(context, UserMainActivity::class.java)
        intent.putExtra(UserMainActivity.getUserUidKey(), uid)
        intent.putExtra(UserMainActivity.getFromKey(), from)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * No uid extra is set, so the activity reads uid 0, skips the database lookup and builds its
     * fragment from this screen name.
     */
    fun startUserMainActivityByScreenName(context: Context, screenName: String, from: Int) {
        val intent = Intent()
        intent.setClass(context, UserMainActivity::class.java)
        intent.putExtra(UserMainActivity.getScreenNameKey(), screenName)
        intent.putExtra(UserMainActivity.getFromKey(), from)
        context.startActivity(intent)
    }

    @JvmStatic
    @ExportedMethod
    fun startUserMainActivity(activity: Activity, uid: Long, pageFrom: Boolean, tabIndex: Int) {
        val intent = Intent()
        intent.setClass(activity, UserMainActivity::class.java)
        intent.putExtra(UserMainActivity.getUserUidKey(), uid)
        intent.putExtra(UserMainActivity.getPageFromKey(), pageFrom)
        intent.putExtra(UserMainActivity.getTabIndexKey(), tabIndex)
        activity.startActivity(intent)
    }

    @JvmStatic
    @ExportedMethod
    fun startUserMainActivity(activity: Activity, uid: Long, pageFrom: Boolean, tabIndex: Int, requestRedPacket: Boolean) {
        val intent = Intent()
        intent.setClass(activity, UserMainActivity::class.java)
        intent.putExtra(UserMainActivity.getUserUidKey(), uid)
        intent.putExtra(UserMainActivity.getPageFromKey(), pageFrom)
        intent.putExtra(UserMainActivity.getTabIndexKey(), tabIndex)
        intent.putExtra(UserMainActivity.getRequestRedPacketKey(), requestRedPacket)
        activity.startActivity(intent)
    }
}
