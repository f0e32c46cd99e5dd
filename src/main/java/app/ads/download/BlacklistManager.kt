/*
 * Blocks or unblocks one user through BlacklistApi and reports the outcome twice: a CursorState
 * event on the default EventBus, and a Handler message that shows a toast and calls the listener
 * when one is present. pendingAction records which request is in flight, so the shared callback
 * knows which one finished, and it refuses a second request until a response resets it. showDialog
 * asks for confirmation and leads into addToBlacklist once login is confirmed; call setUser before
 * the first showDialog, because the dialog text is fixed when the dialog is built.
 */
package app.ads.download

import android.os.Handler
import android.os.Message
import api.requests.BlacklistApi
import org.greenrobot.eventbus.EventBus
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import app.model.CursorState
import utils.NetworkUtils
import toast.ToastUtil
import java.lang.ref.WeakReference

/**
 * Adds a user to or removes them from the blacklist and posts the result as an event.
 */
class BlacklistManager(private val userId: Long?) {
    private val repository = BlacklistApi()
    /**
     * Set just before a request is sent and reset to -1 at the end of both callback paths; while
     * it is 0 or 1, addToBlacklist and removeFromBlacklist return without doing anything.
     */
    private var pendingAction: Int = -1 // 0=add, 1=remove, -1=none
    private var user: UserBean? = null
    private var listener: BlacklistListener? = null
    private var alertDialog: CommonAlertDialog? = null

    interface BlacklistListener {
        fun onRemoved(success: Boolean)
        fun onAdded(success: Boolean)
    }

    /**
     * One callback serves both requests and branches on pendingAction, so that field must be set
     * before blockUser or unblockUser is called. It refers to handler, declared below, only inside
     * its methods, which run after construction has finished.
     */
    private val callback = object : BaseResponseCallback<ResponseBean>() {
        override fun handleResponseSuccess(bean: ResponseBean, isCache: Boolean) {
            super.handleResponseSuccess(bean, isCache)
            when (pendingAction) {
                0 -> {
                    EventBus.getDefault().post(CursorState(userId!!, true))
                    handler.obtainMessage(MSG_ADD_SUCCESS).sendToTarget()
                }
                1 -> {
                    EventBus.getDefault().post(CursorState(userId!!, false))
                    handler.obtainMessage(MSG_REMOVE_SUCCESS).sendToTarget()
                }
            }
            pendingAction = -1
        }

        override fun handleResponseFailure(bean: ResponseBean?) {
            super.handleResponseFailure(bean)
            when (pendingAction) {
                0 -> {
                    // The user is already on the blacklist: report it as added, then still show the message
                    if (bean?.error_code == ERROR_ALREADY_BLOCKED) {
                        EventBus.getDefault().post(CursorState(userId!!, true))
                        handler.obtainMessage(MSG_ADD_SUCCESS).sendToTarget()
                    }
                    handler.obtainMessage(MSG_ADD_FAILED, bean?.msg).sendToTarget()
                }
                1 -> {
                    // A failed remove posts no CursorState. bean may be null, which gives a null
                    // message that the handler then skips.
                    handler.obtainMessage(MSG_REMOVE_FAILED, bean?.msg).sendToTarget()
                }
            }
            pendingAction = -1
        }
    }

    private val handler = MessageHandler(this)

    /**
     * Holds the manager only weakly, so queued messages do not keep it alive; once it is
     * collected, handleMessage drops them. The no-argument Handler binds to the looper of the
     * thread that creates the manager.
     */
    private class MessageHandler(manager: BlacklistManager) : Handler() {
        private val managerRef = WeakReference(manager)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val manager = managerRef.get() ?: return
            when (msg.what) {
                MSG_ADD_SUCCESS -> {
                    ToastUtil.showResToast(R.string.blacklist_add_success)
                    manager.listener?.onAdded(true)
                }
                MSG_ADD_FAILED -> {
                    // A null or empty message shows no toast, and unlike the success paths no
                    // listener is called.
                    val message = msg.obj as String?
                    if (!message.isNullOrEmpty()) {
                        ToastUtil.showShortToast(message)
                    }
                }
                MSG_REMOVE_SUCCESS -> {
                    ToastUtil.showResToast(R.string.blacklist_remove_success)
                    manager.listener?.onRemoved(true)
                }
                MSG_REMOVE_FAILED -> {
                    val message = msg.obj as String?
                    if (!message.isNullOrEmpty()) {
                        ToastUtil.showShortToast(message)
                    }
                }
            }
        }
    }

    fun addToBlacklist() {
        if (pendingAction != -1) {
            return
        }
        // Without a network, a toast is shown and pendingAction stays -1, so the call can simply
        // be repeated.
        if (!NetworkUtils.isNetworkAvailable(com.renvozo.library.application.BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            return
        }
        pendingAction = 0
        repository.blockUser(userId!!, callback)
    }

    fun removeFromBlacklist() {
        if (pendingAction != -1) {
            return
        }
        if (!NetworkUtils.isNetworkAvailable(com.renvozo.library.application.BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            return
        }
        pendingAction = 1
        repository.unblockUser(userId!!, callback)
    }

    fun setUser(user: UserBean?) {
        this.user = user
    }

    fun showDialog(activity: androidx.appcompat.app.AppCompatActivity?) {
        if (activity == null) {
            return
        }
        if (alertDialog == null) {
            // Only user type 1 selects the alternative warning text; a null user gets the default
            // text.
            val isMT = user?.type == 1
            alertDialog = CommonAlertDialog.Builder(activity)
                .setMessage(if (isMT) R.string.blacklist_alert_tips_mt else R.string.blacklist_alert_tips)
                .setPositiveButton(R.string.sure) { _, _ ->
                    alertDialog!!.dismiss()
                    // A logged-in user is blocked right away; otherwise the login flow starts and
                    // this tap sends no block request.
                    com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper.getInstance().action(
                        activity,
                        object : com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper.LoginActionCallback() {
                            override fun onNotLoggedIn() {
                                com.renvozo.mtcommunity.accounts.AccountLoginHelper.loginWithDefaultTag(
                                    activity,
                                    7
                                )
                            }

                            override fun onLoggedIn() {
                                addToBlacklist()
                            }
                        }
                    )
                }
                .setNegativeButton(R.string.meitu_cancel) { _, _ -> alertDialog!!.dismiss() }
                .setCanceledOnTouchOutside(false)
                .createWithStyle(2)
        }
        // The dialog is built once and reused, so later calls keep the activity and message chosen
        // on the first call.
        alertDialog!!.show()
    }

    companion object {
        private const val MSG_ADD_SUCCESS = 1
        private const val MSG_ADD_FAILED = 2
        private const val MSG_REMOVE_SUCCESS = 3
        private const val MSG_REMOVE_FAILED = 4
        /**
         * The add-failure branch treats this error code as a successful add.
         */
        private const val ERROR_ALREADY_BLOCKED = 3090002L
    }
}
