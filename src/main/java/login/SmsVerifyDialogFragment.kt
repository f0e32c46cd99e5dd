/*
 * Half-screen step that checks an SMS code for a phone number given in the arguments. newInstance
 * stores the area code, phone and UI mode, and initPresenter reads them back. onCreateView builds
 * a HalfScreenVerifyPhone with this fragment as its callback, and onViewCreated binds it to the
 * inflated layout. When code input completes, startVerify hands the code to PhoneVerifyManager.
 * The result comes back through a ViewCallback that forwards error codes to the screen. Leaving
 * goes through goBack, which either asks first with an exit dialog or navigates back at once.
 */
package login

import account.api.StatisticsReporter
import bind.BindPresenter
import account.config.KeyboardUtils
import account.web.BaseAccountFragment
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.login.AccountAppealHelper
import com.renvozo.library.account.R
import com.renvozo.library.account.activity.BaseAccountSdkActivity
import com.renvozo.library.account.activity.screen.verify.HalfScreenVerifyPhone
import com.renvozo.library.account.activity.screen.verify.PhoneVerifyManager
import com.renvozo.library.account.common.enums.BindUIMode
import com.renvozo.library.account.common.enums.SceneType
import com.renvozo.library.account.util.AccountSdkBindHelper
import java.lang.ref.WeakReference

class SmsVerifyDialogFragment : BaseAccountFragment(), HalfScreenVerifyPhone.VerifyPhoneCallback, BindPresenter.BindView, KeyDownListener {
    private var verifyScreen: HalfScreenVerifyPhone? = null
    private var callback: ViewCallback? = null

    private var smsPresenter: BindPresenter? = null

    private var phoneNumber: String? = null
    private var areaCode: String? = null
    private var uiMode: BindUIMode? = null

    override fun initPresenter() {
        // newInstance always sets a bundle, so this non-null assertion holds only for instances
        // built there.
        val bundle = arguments!!
        phoneNumber = bundle.getString(EXTRA_PHONE_NUMBER)
        areaCode = bundle.getString(EXTRA_AREA_CODE)
        // The cast needs a value present; newInstance always stores one, using CANCEL_AND_BIND
        // when none is given.
        uiMode = bundle.getSerializable(EXTRA_UI_MODE) as BindUIMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "12", "1", "C12A1L2")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The host must be a BaseAccountSdkActivity or this cast throws; startVerify and
        // requestVerifyCode make the same cast.
        val activity = activity as BaseAccountSdkActivity
        verifyScreen = HalfScreenVerifyPhone(activity, this, true)
        return inflater?.inflate(R.layout.accountsdk_sms_verify_dialog_fragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Focus is cleared and both references are dropped before the screen's dialog is closed
        // and its timer cancelled.
        verifyScreen?.clearCodeFocus()

        callback = null
        smsPresenter = null
        verifyScreen?.dismissDialogAndCancelTimer()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is always consumed here; other keys return false so the caller handles them.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack()
            true
        } else false
    }

    override fun onResume() {
        super.onResume()
        verifyScreen?.requestCodeFocus()
    }

    override fun onStop() {
        super.onStop()
        verifyScreen?.clearFocusAndHideKeyboard()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        verifyScreen?.bindToView(view)
        verifyScreen?.let {
            val navigator = getNavigator()
            // The back icon is shown only when a navigator exists and agrees; otherwise the screen
            // keeps its default.
            if (navigator != null && navigator.shouldShowBackIcon(this)) {
                it.setBackIcon(R.drawable.accountsdk_mtrl_back_sel)
            }
        }
    }

    private fun startVerify(code: String) {
        val activity: BaseAccountSdkActivity = activity as BaseAccountSdkActivity
        // With no network the code is dropped and no verify request starts.
        if (!AccountAppealHelper.checkNetwork(activity, true)) {
            return
        }

        val screen = verifyScreen
        // verifyScreen is null before onCreateView, so input arriving then is ignored.
        if (screen == null) {
            return
        }
        KeyboardUtils.hideKeyboard(activity)
        // Each attempt replaces the stored listener; the field keeps it reachable until onDestroy
        // clears it.
        callback = ViewCallback(screen)
        PhoneVerifyManager().checkPhoneRegistered(activity, getCountryCode(), getPhoneNumber(), code, uiMode, callback)
    }

    override fun onResendClicked() {
        // Only reports the click; the code request itself goes through requestVerifyCode.
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "12", "2", "C12A2L2S4")
    }

    override fun onCodeInputComplete(content: String) {
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "12", "2", "C12A2L2S5")
        startVerify(content)
    }

    override fun getCountryCode(): String? {
        return areaCode
    }

    override fun getPhoneNumber(): String? {
        return phoneNumber
    }

    /**
     * Left empty: the number and area code stay fixed to the values from the arguments.
     */
    override fun onAreaAndPhoneChanged(areaCode: String, phoneNumber: String) {}
    override fun requestVerifyCode() {
        // A new presenter is made for each request and held so it outlives this call; onDestroy
        // clears it.
        smsPresenter = BindPresenter(this, getCountryCode(), getPhoneNumber())
        AccountSdkBindHelper.bindPhone(activity as BaseAccountSdkActivity, SceneType.HALF_SCREEN, getCountryCode(), getPhoneNumber(), smsPresenter!!)
    }

    override fun resetVerifyState() {
        this.verifyScreen?.showKeyboard()
    }

    override fun goBack() {
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "12", "2", "C12A2L2S2")

        // The exit dialog appears only when resend is enabled; a null screen or a false flag exits
        // at once.
        if (verifyScreen?.isResendEnabled == true) {
            verifyScreen?.showExitDialog()
        } else {
            onExitConfirmed()
        }
    }

    override fun onExitConfirmed() {
        val navigator = getNavigator()
        // Without a navigator, the whole hosting activity is finished.
        if (navigator != null) {
            navigator.goBack()
        } else {
            activity?.finish()
        }
    }

    /**
     * Holds the screen weakly so a pending result doesn't keep it alive; if the screen is gone,
     * the error code is dropped.
     */
    private class ViewCallback(view: HalfScreenVerifyPhone) : PhoneVerifyManager.ResultListener {
        private val viewRef: WeakReference<HalfScreenVerifyPhone>
        override fun onResult(code: Int) {
            val view = viewRef.get()
            view?.onErrorCode(code)
        }

        init {
            viewRef = WeakReference(view)
        }
    }

    companion object {
        /**
         * 绑定手机
         */
        private const val EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER"

        /**
         * 国家代码
         */
        private const val EXTRA_AREA_CODE = "EXTRA_AREA_CODE"

        /**
         * UI模式，默认为 取消并绑定
         */
        private const val EXTRA_UI_MODE = "EXTRA_UI_MODE"
        /**
         * Null area code or phone is simply left out of the bundle, so getCountryCode and
         * getPhoneNumber then return null.
         */
        fun newInstance(areaCode: String?, phoneNumber: String?, uiMode: BindUIMode?): SmsVerifyDialogFragment {
            val fragment = SmsVerifyDialogFragment()
            val bundle = Bundle()
            if (areaCode != null) {
                bundle.putString(EXTRA_AREA_CODE, areaCode)
            }
            if (phoneNumber != null) {
                bundle.putString(EXTRA_PHONE_NUMBER, phoneNumber)
            }
            if (uiMode == null) {
                bundle.putSerializable(EXTRA_UI_MODE, BindUIMode.CANCEL_AND_BIND)
            } else {
                bundle.putSerializable(EXTRA_UI_MODE, uiMode)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
