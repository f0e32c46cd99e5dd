/*
 * Forwards the first EventBus event of three types (ActivityConfig, ReadOnlyText, ActivityOptions)
 * to a LoginCallback on the main thread. register stores a Listener and subscribes this object on
 * the default bus. Each handler then unsubscribes, tells the listener it finished and drops the
 * listener, so one subscriber serves a single outcome.
 */
package account.eventbus

import app.model2.ActivityConfig
import app.model2.ActivityOptions
import app.model2.ReadOnlyText
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 注册一个基于EventBus的监听类
 */
class EventSubscriber(val callback: LoginCallback) {

    private var listener: Listener? = null

    fun register(receiver: Listener) {
        listener = receiver
        EventBus.getDefault().register(this)
    }

    fun unregister() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventLoginCallback(event: ActivityConfig) {
        this.callback.onLoggedIn(event)
        this.unregister()
        listener?.onFinished(this)
        listener = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventLoginFailCallback(event: ReadOnlyText) {
        // The failure event's text becomes the message of a plain Exception handed to onFailure.
        this.callback.onFailure(Exception(event.text))
        this.unregister()
        listener?.onFinished(this)
        listener = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventRegisterCallback(event: ActivityOptions) {
        this.callback.onRegistered(event)
        this.unregister()
        listener?.onFinished(this)
        listener = null
    }

    interface Listener {
        fun onFinished(subscriber: EventSubscriber)
    }
}
