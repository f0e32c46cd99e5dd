/*
 * A lifecycle observer that receives IntPair events on the main thread and routes them by their
 * first value. A first value of 0 runs ensureReady, 1 and 2 call recordEvent with and without
 * saving the current time, and 3 passes the second value to applyState. Pause records type 6
 * without a date and resume applies state 6. Destroy unregisters this object from EventBus and
 * clears the static instance.
 */
package com.renvozo.mtcommunity.widget.shadow

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import geometry.IntPair
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.renvozo.mtcommunity.common.bean.InitBean.GuideCover
import shadow.ShadowGuideConfig

class Shadow : LifecycleObserver {
    private var stopped = false

    companion object {
        private var instance: Shadow? = null
        val TAG = "[Shadow]"
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        EventBus.getDefault().unregister(this)
        instance = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun onPause() {
        recordEvent(false, 6)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun onResume() {
        applyState(6)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onStop() {
    }

    /**
     * When daily is true, the current time is saved through saveInterceptDate. Type 3 sets
     * stopped, and nothing in this class clears it again.
     */
    private fun recordEvent(daily: Boolean, type: Int) {
        if (daily) {
            ShadowGuideConfig.saveInterceptDate(System.currentTimeMillis())
        }

        if (type == 3) {
            stopped = true
        }
    }

    private fun applyState(type: Int) {
    }

    /**
     * When the guide cover is due to show, the callback is cleared and the cover dismissed before
     * the readiness check. A failed check throws NullPointerException.
     */
    private fun ensureReady() {
        if (ShadowGuideConfig.isShouldShow) {
            setCallback(null)
            ShadowGuideConfig.dismissCover()
        }
        if (!isReady()) {
            throw NullPointerException()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onEvent(event: IntPair) {
        // Events whose first value falls outside 0 to 3 are ignored.
        when {
            event.getFirst() == 0 -> {
                ensureReady()
            }
            event.getFirst() == 1 -> {
                recordEvent(true, event.getSecond())
            }
            event.getFirst() == 2 -> {
                recordEvent(false, event.getSecond())
            }
            event.getFirst() == 3 -> {
                applyState(event.getSecond())
            }
        }
    }

    private fun setCallback(cover: GuideCover?) {

    }

    private fun isReady(): Boolean {
        return true
    }
}
