/*
 * Keeps, per activity, the EventSubscribers created for login callbacks. Each one waits for a
 * single login, failure or registration event and leaves its activity's list once it fires. Any
 * still pending when the activity is destroyed are unregistered from the bus together. State lives
 * in the companion: a lazily created concurrent map from activity to subscriber list, and a flag
 * set once the lifecycle hook is installed.
 */
package account.eventbus

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * 登录回调管理，如果当前页面有登录回调处理，则注册
 */
class LoginEventRegistry {

    companion object {
        /**
         * Stays false until a register call reaches an activity whose application is non-null;
         * nothing here sets it back, so the hook is installed once.
         */
        var isLifecycleReady = false
            private set
        private var activityCallbacks: ConcurrentHashMap<Activity, ArrayList<EventSubscriber>>? = null

        /**
         * Drops and unregisters an activity's callbacks when the activity is destroyed.
         */
        private val releaseOnDestroy = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(activity: Activity) {
                activityCallbacks?.remove(activity)?.forEach { it.unregister() }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        }

        /**
         * The first call from an activity that has its application hooks the application's
         * activity lifecycle (releaseOnDestroy) and sets isLifecycleReady; until then nothing is
         * attached. Does nothing when callback is null. A callback already attached to the same
         * activity is rejected, matched with ==.
         */
        @JvmStatic
        @Synchronized
        fun register(activity: Activity, callback: LoginCallback?) {
            if (!isLifecycleReady) {
                activity.application?.let {
                    it.registerActivityLifecycleCallbacks(releaseOnDestroy)
                    isLifecycleReady = true
                }
            }
            if (isLifecycleReady) {
                if (callback != null) {
                    // The list fetched here is reused below, so a new subscriber is appended to
                    // the activity's existing list rather than replacing it.
                    val callbacks = activityCallbacks?.get(activity)
                    if (callbacks != null && callbacks.any { it.callback == callback }) {
                        Log.w("AccountLog", "registerEvent fail ! callback already registered!")
                        return
                    }
                    val eventBusImpl = EventSubscriber(callback)
                    // When the subscriber finishes, it is removed from this activity's list; the
                    // map entry itself stays, even if the list is left empty.
                    eventBusImpl.register(object : EventSubscriber.Listener {
                        override fun onFinished(eventBusImpl: EventSubscriber) {
                            (activityCallbacks?.get(activity))?.remove(eventBusImpl)
                        }
                    })
                    if (activityCallbacks == null) {
                        activityCallbacks = ConcurrentHashMap()
                    }
                    activityCallbacks!!.put(activity, (callbacks ?: arrayListOf<EventSubscriber>()).apply { add(eventBusImpl) })
                }
            } else {
                Log.w("AccountLog", "registerEvent fail ! application lifecycle is not ready")
            }
        }
    }
}
