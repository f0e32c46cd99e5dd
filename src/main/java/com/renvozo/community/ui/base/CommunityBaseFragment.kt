/*
 * Fragment counterpart of the base activity, with its own permission and keyboard helpers. When
 * enabled, it registers on the EventBus and as keyboard listener in onAttach, and onDetach undoes
 * both. Subclasses supply the layout through getLayoutId, which onCreateView inflates without
 * attaching it to the container. onBackPressed returns false unless overridden, so a hosting
 * container activity falls back to its default back handling.
 */
package com.renvozo.community.ui.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.renvozo.community.album.base.util.PermissionHelper
import com.renvozo.community.util.KeyboardController
import com.renvozo.community.util.KeyboardListener
import com.renvozo.community.util.LoadingDialogUtils
import com.renvozo.community.util.Placeholder
import com.renvozo.community.util.SoftKeyboardHelper
import org.greenrobot.eventbus.EventBus

abstract class CommunityBaseFragment : Fragment(), KeyboardController, KeyboardListener {

    private var eventBusEnabled = false
    private var keyboardCallbackEnabled = false
    private val permissionHelper = PermissionHelper()
    private val keyboardHelper = SoftKeyboardHelper()
    private val loadingUtils = LoadingDialogUtils()
    private val resultHelper = Placeholder()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (eventBusEnabled) {
            EventBus.getDefault().register(this)
        }
        if (keyboardCallbackEnabled) {
            // The host activity the fragment has just been attached to receives the registration,
            // and the fragment itself is the listener.
            attachKeyboardListener(activity!!, this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDetach() {
        super.onDetach()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Unregistration runs whatever keyboardCallbackEnabled is set to.
        detachKeyboardListener(activity!!)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Unlike the activity, this does not call super first; the result goes straight to
        // dispatchPermissionResult.
        dispatchPermissionResult(requestCode, permissions, grantResults)
    }

    abstract fun getLayoutId(): Int

    override fun hideKeyboard(editText: EditText, force: Boolean) {
        keyboardHelper.hideKeyboard(editText, force)
    }

    /**
     * Return true to consume the back press. CommunityContainerActivity asks this first and uses
     * the default back handling only when the answer is not true.
     */
    open fun onBackPressed() = false

    open fun dispatchPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The spread copies the Array<out String> into the Array<String> the helper expects.
        permissionHelper.onRequestPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
    }

    open fun attachKeyboardListener(activity: Activity, callback: KeyboardListener) {
        keyboardHelper.register(activity, callback)
    }

    open fun detachKeyboardListener(activity: Activity) {
        keyboardHelper.unregister(activity)
    }
}
