package account.eventbus

import androidx.annotation.MainThread
import app.model2.ActivityConfig
import app.model2.ActivityOptions

/**
 * Login callback. If the callback is use，make sure null checking
 */
interface LoginCallback {
    @MainThread
    fun onRegistered(EventRegisterCallback: ActivityOptions?)

    @MainThread
    fun onLoggedIn(EventLoginCallback: ActivityConfig?)

    fun onFailure(exception: Exception)
}
