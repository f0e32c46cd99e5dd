/*
 * Base Activity that registers with EventBus and attaches a SoftKeyboardMonitor in onCreate when
 * its flags are set, and undoes both in onDestroy. It also forwards permission results to a
 * PermissionHelper and shows loading dialogs and page state views through LoadingDialogUtils and
 * StateViewManager. Most public entry points only call an open method (registerCallback,
 * dispatchPermissionResult, the *In methods, hideSoftKeyboard), so subclasses change behavior by
 * overriding those hooks. State views go into the container that findStateViewContainer picks.
 */
package com.renvozo.community.album.ui.base

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.renvozo.community.album.R
import com.renvozo.community.album.base.util.PermissionHelper
import com.renvozo.community.album.util.KeyboardListener
import com.renvozo.community.album.util.LoadingDialogUtils
import com.renvozo.community.album.util.SoftKeyboardMonitor
import com.renvozo.community.album.util.StateViewManager
import org.greenrobot.eventbus.EventBus

/**
 * 提供私有相册活动基础能力：状态页、软键盘、权限回调和事件总线注册。
 */
open class MelveBexBaseActivity : AppCompatActivity(), KeyboardListener {

    /**
     * Read only in onCreate, so a subclass must call setEventBusEnabled before super.onCreate; a
     * later change has no effect on registration. When true, the Activity must declare subscriber
     * methods that EventBus accepts.
     */
    private var eventBusEnabled: Boolean = false
    /**
     * Also read only in onCreate; when true, registerCallback attaches the SoftKeyboardMonitor
     * with this Activity as its KeyboardListener.
     */
    private var permissionCallbackEnabled: Boolean = false
    private val viewCache = mutableMapOf<Int, View>()

    private val permissionHelper = PermissionHelper()
    /**
     * The same monitor instance receives attach in onCreate and detach in onDestroy.
     */
    private val keyboardUtils = SoftKeyboardMonitor()
    private val loadingDialogUtils = LoadingDialogUtils()
    private val stateViewUtils = StateViewManager()

    protected fun setEventBusEnabled(enabled: Boolean) {
        this.eventBusEnabled = enabled
    }

    protected fun setPermissionCallbackEnabled(enabled: Boolean) {
        this.permissionCallbackEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (eventBusEnabled) {
            EventBus.getDefault().register(this)
        }
        if (permissionCallbackEnabled) {
            registerCallback(this, this)
        }
    }

    /**
     * Open hook called from onCreate. An override that skips super leaves the monitor unattached,
     * but onDestroy still calls hideSoftKeyboard.
     */
    open fun registerCallback(activity: Activity, callback: KeyboardListener) {
        keyboardUtils.attach(activity, callback)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This check does not look at eventBusEnabled, so unregister is called exactly when isRegistered
        // reports true for this instance.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Runs after the EventBus cleanup and regardless of permissionCallbackEnabled, so detach
        // is called even when attach never ran.
        hideSoftKeyboard(this)
    }

    /**
     * Calls detach on the keyboard monitor, and onDestroy relies on it for teardown, so an
     * override should keep the super call.
     */
    open fun hideSoftKeyboard(activity: Activity) {
        keyboardUtils.detach(activity)
    }

    open fun hideSoftKeyboardFor(editText: EditText) {
        keyboardUtils.hideKeyboard(editText)
    }

    open fun showSoftKeyboard(editText: EditText) {
        keyboardUtils.showKeyboard(editText)
    }

    /**
     * 权限请求结果先交给父类，再转发给 PermissionHelper。
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        dispatchPermissionResult(requestCode, permissions, grantResults)
    }

    /**
     * Open hook. An override that does not call super keeps the result from reaching
     * PermissionHelper.
     */
    open fun dispatchPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * 使用模块封装的 Loading 弹窗。
     */
    fun showLoadingDialog(message: String?) {
        // Uses the Activity's supportFragmentManager, whereas the fragment base uses its
        // childFragmentManager.
        showLoadingDialogIn(supportFragmentManager, message)
    }

    open fun showLoadingDialogIn(fm: FragmentManager?, message: String?) {
        loadingDialogUtils.showMessage(fm, message)
    }

    open fun dismissLoadingDialog() {
        loadingDialogUtils.dismissLoading()
    }

    /**
     * 展示页面级的加载/空态提示，统一委托给 StateViewManager。
     */
    fun showLoading() {
        showLoadingIn(findStateViewContainer())
    }

    open fun showLoadingIn(container: ViewGroup?) {
        stateViewUtils.showNoNet(container)
    }

    fun hideLoading() {
        hideLoadingIn(findStateViewContainer())
    }

    open fun hideLoadingIn(container: ViewGroup?) {
        stateViewUtils.hideNoNet(container)
    }

    fun showEmpty() {
        showEmptyIn(findStateViewContainer())
    }

    open fun showEmptyIn(container: ViewGroup?) {
        stateViewUtils.showLoading(container)
    }

    fun hideEmpty() {
        hideEmptyIn(findStateViewContainer())
    }

    open fun hideEmptyIn(container: ViewGroup?) {
        stateViewUtils.hideLoading(container)
    }

    /**
     * Both keyboard callbacks only reach the KeyboardListener defaults. They fire only if
     * permissionCallbackEnabled was set before onCreate, and subclasses override them to react.
     */
    override fun onKeyboardShown(keyboardHeight: Int) {
        super.onKeyboardShown(keyboardHeight)
    }

    override fun onKeyboardHidden() {
        super.onKeyboardHidden()
    }

    /**
     * Prefers melveBexStateViewContainer from the layout and otherwise falls back to the
     * window's decor view. Returns null only when there is no window or its decor view is not a
     * ViewGroup.
     */
    protected open fun findStateViewContainer(): ViewGroup? {
        val selfContainer = findViewById<ViewGroup?>(R.id.melveBexStateViewContainer)
        if (selfContainer != null) {
            return selfContainer
        }
        return window?.decorView as? ViewGroup
    }
}
