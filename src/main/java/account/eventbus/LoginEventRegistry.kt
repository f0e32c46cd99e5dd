package account.eventbus

import android.app.Activity
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * 登录回调管理，如果当前页面有登录回调处理，则注册
 */
class LoginEventRegistry {

    companion object {
        var isLifecycleReady = false
            private set
        private var activityCallbacks: ConcurrentHashMap<Activity, ArrayList<EventSubscriber>>? = null

        /**
         * Does nothing unless isLifecycleReady is true and callback is non-null. A callback
         * already attached to the same activity is rejected, matched with ==.
         */
        @JvmStatic
        @Synchronized
        fun register(activity: Activity, callback: LoginCallback?) {
            if (isLifecycleReady) {
                if (callback != null) {
                    val callbacks = activityCallbacks?.get(activity)
                    if (callbacks != null && callbacks.any { it.callback == callback }) {
                        Log.w("AccountLog", "registerEvent fail ! callback already registered!")
                        return
                    }
                    val eventBusImpl = EventSubscriber(callback)
                    // Once any result has been delivered, the subscriber removes itself from this
                    // activity's list.
                    eventBusImpl.register(object : EventSubscriber.Listener {
                        override fun onFinished(eventBusImpl: EventSubscriber) {
                            (activityCallbacks?.get(activity))?.remove(eventBusImpl)
                        }
                    })
                    if (activityCallbacks == null) {
                        activityCallbacks = ConcurrentHashMap()
                    }
                    // Appends to the activity's existing list or starts a new one. The map is
                    // keyed by the Activity instance.
                    activityCallbacks!!.put(activity, (callbacks ?: arrayListOf<EventSubscriber>()).apply { add(eventBusImpl) })
                }
            } else {
                Log.w("AccountLog", "registerEvent fail ! application lifecycle is not ready")
            }
        }
    }
}
