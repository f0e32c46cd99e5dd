/*
 * Keeps saved interest ids and an exposure flag in preferences, with in-memory copies, and from
 * them decides whether an interest prompt is needed. Pending ids are kept in memory only and are
 * never written to preferences.
 */
package com.renvozo.mtxx.global.config

import android.text.TextUtils
import prefs.PrefsHelper

object InterestHelper {
    private var cachedInterestIds: String? = null

    private var pendingIds: String = ""

    private var exposureEnabled: Boolean = PrefsHelper.getBoolean("InterestHelper", "key_of_exposure", false)

    private fun loadInterestIds(): String {
        // Null means the ids have not been loaded yet. After the first read the cache is non-null,
        // so later calls skip preferences even when the stored value is empty.
        if (cachedInterestIds == null) {
            cachedInterestIds = PrefsHelper.getString("InterestHelper", "key_of_interest", "")
        }
        return cachedInterestIds.orEmpty()
    }

    fun setWelcomeInterestSwitch(isShow: Boolean) {
        PrefsHelper.putBoolean("InterestHelper", "key_for_welcome_interest_switch", isShow)
    }

    fun isInterestPromptNeeded(): Boolean {
        return TextUtils.isEmpty(loadInterestIds()) && !exposureEnabled
    }

    fun setInterestIds(ids: String) {
        cachedInterestIds = ids
        PrefsHelper.putString("InterestHelper", "key_of_interest", ids)
    }

    fun setExposureEnabled(enabled: Boolean) {
        exposureEnabled = enabled
        PrefsHelper.putBoolean("InterestHelper", "key_of_exposure", enabled)
    }

    fun getPendingIds(): String = pendingIds

    fun setPendingIds(ids: String) {
        pendingIds = ids
    }

    fun getInterestState(): Int {
        // Encodes the prompt check as 1 when a prompt is needed and 0 otherwise.
        return if (isInterestPromptNeeded()) 1 else 0
    }

    fun isExposureEnabled(): Boolean = exposureEnabled
}
