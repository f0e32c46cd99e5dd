/*
 * Base activity that sends runtime-permission results to a PermissionHelper and soft-keyboard work
 * to a SoftKeyboardHelper. It can also register itself on the default EventBus and as its own
 * keyboard listener. Both switches are read once in onCreate, so a subclass must set them before
 * super.onCreate runs. onDestroy undoes both registrations. The permission and keyboard methods
 * are open, so subclasses can route them elsewhere.
 */
package com.renvozo.community.ui.base

import android.app.Activity
import android.content.res.Resources
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.renvozo.community.album.base.util.PermissionResultListener
import com.renvozo.community.album.base.util.PermissionHelper
import com.renvozo.community.util.KeyboardController
import com.renvozo.community.util.KeyboardListener
import com.renvozo.community.util.LoadingDialogUtils
import com.renvozo.community.util.Placeholder
import com.renvozo.community.util.SoftKeyboardHelper
import org.greenrobot.eventbus.EventBus
import kotlin.math.roundToInt

open class CommunityBaseActivity : AppCompatActivity(), KeyboardController,
        KeyboardListener {

    private var eventBusEnabled = false
    /**
     * Set through setKeyboardCallbackEnabled and checked only in onCreate, so changing it after
     * onCreate neither attaches nor detaches the listener.
     */
    private var keyboardCallbackEnabled = false

    private val permissionHelper = PermissionHelper()
    private val keyboardHelper = SoftKeyboardHelper()
    private val loadingUtils = LoadingDialogUtils()
    private val resultHelper = Placeholder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (eventBusEnabled) {
            EventBus.getDefault().register(this)
        }
        if (keyboardCallbackEnabled) {
            // The activity passes itself both as the host and as the KeyboardListener that
            // receives the keyboard callbacks.
            attachKeyboardListener(this, this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This check ignores eventBusEnabled: unregister runs whenever isRegistered(this) returns true.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Runs on every destroy, whether or not onCreate attached a listener.
        detachKeyboardListener(this)
    }

    protected fun setKeyboardCallbackEnabled(enabled: Boolean) {
        this.keyboardCallbackEnabled = enabled
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Routing through the open dispatchPermissionResult lets a subclass intercept each result
        // after the framework's own handling has run.
        dispatchPermissionResult(requestCode, permissions, grantResults)
    }

    override fun hideKeyboard(editText: EditText, force: Boolean) {
        keyboardHelper.hideKeyboard(editText, force)
    }

    open fun showKeyboard(editText: EditText) {
        keyboardHelper.showKeyboard(editText)
    }

    open fun requestPermission(activity: Activity, permission: String, denyFunc: (() -> Unit)?, grantedRunnable: () -> Unit) {
        permissionHelper.requestPermission(activity, permission, denyFunc, grantedRunnable)
    }

    open fun requestPermissions(activity: Activity, permissions: Array<String>, resultListenerAsync: PermissionResultListener) {
        permissionHelper.requestPermissions(activity, permissions, resultListenerAsync)
    }

    open fun dispatchPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The spread builds a new Array<String> from the Array<out String>, which is the type the
        // helper's method takes.
        permissionHelper.onRequestPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
    }

    open fun attachKeyboardListener(activity: Activity, callback: KeyboardListener) {
        keyboardHelper.register(activity, callback)
    }

    open fun detachKeyboardListener(activity: Activity) {
        keyboardHelper.unregister(activity)
    }

    fun dpToPx(dp: Float): Int {
        // Uses the system display density rather than this activity's resources. For example, at
        // density 2.75, 10dp gives 27.5, which roundToInt turns into 28.
        return (Resources.getSystem().displayMetrics.density * dp).roundToInt()
    }
}
