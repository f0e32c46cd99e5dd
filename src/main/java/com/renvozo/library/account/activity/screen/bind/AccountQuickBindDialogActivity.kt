/*
 * Hosts a quick-bind screen. start builds an intent that may carry a BindUIMode, and onCreate
 * hands that mode to a QuickBindFragment placed in the ll_login container. An inner subscriber
 * listens on the default EventBus from onCreate until onDestroy. It closes the activity on an
 * ActivityRef or ToggleHolder event, or on a FlagHolder whose isEnabled is true.
 */
package com.renvozo.library.account.activity.screen.bind

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.renvozo.library.account.R
import com.renvozo.library.account.activity.PageTracking
import com.renvozo.library.account.activity.screen.AccountSdkFragmentTransactionActivity
import com.renvozo.library.account.common.enums.BindUIMode
import account.config.KeyboardUtils
import app.model2.ActivityRef
import app.model2.FlagHolder
import app.model2.ToggleHolder
import login.QuickBindFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@PageTracking
class AccountQuickBindDialogActivity : AccountSdkFragmentTransactionActivity() {
    /**
     * Registered in onCreate and unregistered in onDestroy, so bus events can only close this
     * activity while it exists.
     */
    private val eventSubscriber3 = EventSubscriber()

    companion object {
        @JvmStatic
        fun start(context: Context, initMode: BindUIMode?) {
            // The flags assignment replaces any other flags, and NEW_TASK lets callers start this
            // screen from a Context that is not an activity, such as the application.
            Intent(context, AccountQuickBindDialogActivity::class.java).apply {
                initMode?.run {
                    // Left out when initMode is null, so onCreate then reads a null extra and
                    // passes null to the fragment.
                    putExtra("EXTRA_BIND_UI_MODE", initMode)
                }
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }.run {
                context.startActivity(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eventSubscriber3.register()
        setContentView(R.layout.accountsdk_login_screen_activity)
        val fragment = QuickBindFragment.newInstance(intent.getSerializableExtra("EXTRA_BIND_UI_MODE") as BindUIMode?)
        pushFragment(fragment)
        // Commits synchronously and does not throw if state is already saved, so the fragment is
        // in the container before onCreate returns.
        supportFragmentManager.beginTransaction().replace(containerId, fragment
        ).commitNowAllowingStateLoss()
    }

    override fun getContainerId() = R.id.ll_login

    inner class EventSubscriber {

        fun register() {
            EventBus.getDefault().register(this)
        }

        fun unregister() {
            EventBus.getDefault().unregister(this)
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onExitEvent(ev: ActivityRef) {
            finish()
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onSuccessEvent(ev: FlagHolder) {
            if (ev.isEnabled) {
                finish()
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onSkipEvent(ev: ToggleHolder) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        eventSubscriber3.unregister()
    }

    override fun onStop() {
        super.onStop()
        // Hides the soft keyboard whenever the screen stops; any error from that call is ignored.
        try {
            KeyboardUtils.hideSoftInput(this)
        } catch (e: Throwable) {
            //ignore
        }
    }
}
