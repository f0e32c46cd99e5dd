/*
 * Base Fragment that mirrors the Activity base but is tied to attach and detach. onAttach
 * registers with EventBus and attaches the keyboard monitor when their flags are set, and onDetach
 * unregisters and detaches. Permission results, loading dialogs and state views each pass through
 * an open method that subclasses can override, and dialogs go into the childFragmentManager.
 * getLayoutId supplies the inflated layout, and onBackPressed lets a hosting
 * MelveBexContainerActivity ask the fragment to consume Back.
 */
package com.renvozo.community.album.ui.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.renvozo.community.album.R
import com.renvozo.community.album.base.util.PermissionHelper
import com.renvozo.community.album.util.KeyboardListener
import com.renvozo.community.album.util.LoadingDialogUtils
import com.renvozo.community.album.util.SoftKeyboardMonitor
import com.renvozo.community.album.util.StateViewManager
import org.greenrobot.eventbus.EventBus

/**
 * 私有相册基础 Fragment。
 */
abstract class MelveBexBaseFragment : Fragment(), KeyboardListener {

    /** Fragment 是否在 attach 时注册事件总线。 */
    private var eventBusEnabled: Boolean = false

    /** 是否在 attach 时注册软键盘回调。 */
    private var permissionCallbackEnabled: Boolean = false

    /** findViewById 查询缓存。 */
    private val viewCache = mutableMapOf<Int, View?>()

    private val permissionHelper = PermissionHelper()
    private val keyboardUtils = SoftKeyboardMonitor()
    private val loadingDialogUtils = LoadingDialogUtils()
    private val stateViewUtils = StateViewManager()

    /** 子类调用以在 attach 时注册事件总线。 */
    protected fun setEventBusEnabled(enabled: Boolean) {
        this.eventBusEnabled = enabled
    }

    /** 子类调用以在 attach 时注册软键盘回调。 */
    protected fun setPermissionCallbackEnabled(enabled: Boolean) {
        this.permissionCallbackEnabled = enabled
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The flags are read at attach time, so subclasses must set them before the fragment is
        // attached, for example in an init block; a later change applies only on the next attach.
        if (eventBusEnabled) {
            EventBus.getDefault().register(this)
        }
        if (permissionCallbackEnabled) {
            // The !! throws if no Activity is available at attach time. The monitor is attached to
            // the host Activity, not to this fragment's view.
            registerCallback(activity!!, this)
        }
    }

    open fun registerCallback(activity: Activity, callback: KeyboardListener) {
        keyboardUtils.attach(activity, callback)
    }

    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDetach() {
        super.onDetach()
        // As in the Activity base, unregister depends only on isRegistered, not on
        // eventBusEnabled.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Detach runs on every detach, even when attach was skipped because
        // permissionCallbackEnabled was false.
        hideSoftKeyboard(activity!!)
    }

    open fun hideSoftKeyboard(activity: Activity) {
        keyboardUtils.detach(activity)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Unlike the Activity base, super is not called here; every result goes straight to
        // dispatchPermissionResult.
        dispatchPermissionResult(requestCode, permissions, grantResults)
    }

    open fun dispatchPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    open fun hideSoftKeyboardFor(editText: EditText) {
        keyboardUtils.hideKeyboard(editText)
    }

    open fun showSoftKeyboardFor(editText: EditText) {
        keyboardUtils.showKeyboard(editText)
    }

    fun showLoadingDialogRes(messageRes: Int) {
        // Dialogs are added to childFragmentManager, so they belong to this fragment rather than
        // to the host Activity.
        showLoadingDialogRes(childFragmentManager, messageRes)
    }

    /**
     * Takes a string resource id, while showLoadingDialogIn takes literal text. Both use the same
     * loadingDialogUtils instance that dismissLoadingDialog uses.
     */
    open fun showLoadingDialogRes(fm: FragmentManager?, messageRes: Int) {
        loadingDialogUtils.showProgress(fm, messageRes)
    }

    fun showLoadingDialogMsg(message: String?) {
        showLoadingDialogIn(childFragmentManager, message)
    }

    open fun showLoadingDialogIn(fm: FragmentManager?, message: String?) {
        loadingDialogUtils.showMessage(fm, message)
    }

    open fun dismissLoadingDialog() {
        loadingDialogUtils.dismissLoading()
    }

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
     * These overrides only reach the KeyboardListener defaults and fire only while the monitor is
     * attached.
     */
    override fun onKeyboardShown(keyboardHeight: Int) {
        super.onKeyboardShown(keyboardHeight)
    }

    override fun onKeyboardHidden() {
        super.onKeyboardHidden()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * The default false lets MelveBexContainerActivity fall back to normal back handling.
     * Override and return true to consume the press.
     */
    open fun onBackPressed(): Boolean = false

    /**
     * Open and called from onDestroyView; MelveBexListFragment and its subclasses override it to
     * clear their own caches.
     */
    open fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Tries melveBexStateViewContainer inside this fragment's view, then the parent of the
     * fragment's root view, then the Activity decor view. Before onCreateView or after
     * onDestroyView, view is null, so only the decor view remains.
     */
    protected open fun findStateViewContainer(): ViewGroup? =
        (view?.findViewById<View>(R.id.melveBexStateViewContainer) ?: view?.parent as? ViewGroup
            ?: activity?.window?.decorView) as? ViewGroup

}
