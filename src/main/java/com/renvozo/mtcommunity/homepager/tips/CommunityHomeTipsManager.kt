/*
 * Holds a pending request and a host listener so the home guide tip can be tried now and retried
 * later. reactToMainActivity stores both and tries at once, refreshTips retries with the stored
 * state, and reset clears it. A successful try posts IntPair(0) on the default EventBus.
 */
package com.renvozo.mtcommunity.homepager.tips

import com.renvozo.meitupic.routingannotation.ExportedMethod
import kr.DetailLayoutListener
import org.greenrobot.eventbus.EventBus
import shadow.ShadowGuideConfig
import geometry.IntPair

/**
 * 引导逻辑放到这里处理。
 */
object CommunityHomeTipsManager {
    private var pending = false
    private var host: DetailLayoutListener? = null

    @JvmStatic
    @ExportedMethod
    fun reactToMainActivity(listener: DetailLayoutListener?): Boolean {
        if (listener == null) return false
        pending = true
        host = listener
        return tryShowTips()
    }

    fun reset() {
        pending = false
        host = null
    }

    fun refreshTips() {
        tryShowTips()
    }

    /**
     * Returns true only when a request is pending, the host gives a tips anchor, tab 0 is current
     * and today's intercept check passes.
     */
    private fun tryShowTips(): Boolean {
        if (!pending) {
            return false
        }
        val host = host ?: return false
        host.getTipsAnchor() ?: return false
        if (host.getCurrentTabIndex() != 0) {
            return false
        }
        ShadowGuideConfig.setInterceptEnabled(true)
        val intercept = ShadowGuideConfig.shouldInterceptToday()
        if (!intercept) {
            return false
        }
        EventBus.getDefault().post(IntPair(0))
        return true
    }
}
