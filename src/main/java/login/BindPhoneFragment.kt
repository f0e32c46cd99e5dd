/*
 * Shows a screen for entering a phone number to bind to an account, with an area code label, a
 * help icon for numbers that do not look like 11-digit numbers starting with 1, and a bottom
 * button row chosen by BindUIMode. newInstance stores the mode in the arguments; onViewCreated
 * reads it back, inflates the matching button layout, collects the views and then calls
 * bindListeners. Typing switches the help icon and the bind button's enabled state, and a bind tap
 * reads the trimmed inputs, checks the phone and the network, then hands a new BindPresenter to
 * AccountSdkBindHelper.bindPhoneWithCaptcha. startSmsVerify and requestPhoneFocus implement
 * BindPresenter.BindView; the first opens the SMS step as a fragment when a navigator exists,
 * otherwise as an activity. Statistics events are reported for opening, binding, closing,
 * cancelling and skipping.
 */
package login

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.renvozo.library.account.R
import com.renvozo.library.account.activity.BaseAccountSdkActivity
import com.renvozo.library.account.activity.screen.verify.AccountSdkSmsVerifyDialogActivity
import com.renvozo.library.account.common.enums.BindUIMode
import com.renvozo.library.account.common.enums.SceneType
import com.renvozo.library.account.util.AccountSdkBindHelper
import com.renvozo.library.account.widget.AccountHalfScreenTitleView
import com.renvozo.library.account.widget.AccountSdkClearEditText

import account.api.StatisticsReporter
import account.config.KeyboardUtils
import account.eventbus.AccountSdkFacade
import account.web.BaseAccountFragment
import com.renvozo.library.account.util.AccountSdkLoginUtils
import app.login.AccountAppealHelper
import app.login.LoginInputHelper
import app.model2.ActivityRef
import app.model2.ToggleHolder
import dialog.CommonDialog
import bind.BindPresenter
import org.greenrobot.eventbus.EventBus

/**
 * 绑定手机号界面，包括问号（海外手机号）、区号、自动弹出的软键盘以及绑定按钮
 * 点击绑定后，请求验证码，并弹出验证码的对话框（SmsVerifyDialogFragment）
 */
class BindPhoneFragment : BaseAccountFragment(), BindPresenter.BindView, KeyDownListener {
    /**
     * Set only by readInputs, with "+" stripped and the result trimmed, so " +86 " becomes "86";
     * it stays null until the first bind tap.
     */
    private var areaCode: String? = null
    private var presenter: BindPresenter? = null
    private var loginDialog: CommonDialog? = null
    private var areaCodeView: TextView? = null
    private var phoneEdit: AccountSdkClearEditText? = null
    private var questionIcon: View? = null
    private var phoneNumber: String? = null
    /**
     * Holds the area code that the phone length filter was last applied for, as described in
     * onResume.
     */
    private var lastFilledPhone: String? = null
    private var bindButton: View? = null
    private var ignoreButton: View? = null  //“跳过”按钮
    private var cancelButton: View? = null //“取消”按钮
    /**
     * Replaced in onViewCreated when the arguments carry a mode.
     */
    private var uiMode: BindUIMode = BindUIMode.CANCEL_AND_BIND // 绑定的ui模式，默认是取消/绑定

    companion object {

        /**
         * factory method to create instance of [BindPhoneFragment].
         */
        @JvmStatic
        fun newInstance(mode: BindUIMode?): BindPhoneFragment {
            val fragment = BindPhoneFragment()
            // With a null mode no arguments are set, so onViewCreated skips its read and the
            // default CANCEL_AND_BIND layout is used.
            mode?.let {
                // The key must match the one read in onViewCreated.
                fragment.arguments = Bundle().apply { putSerializable("EXTRA_UI_MODE", mode) }
            }
            return fragment
        }
    }

    /**
     * Copies the current label and edit text into the fields; the bind click calls it before
     * validating, so checks always see the latest input.
     */
    private fun readInputs() {
        areaCodeView?.run {
            areaCode = text.toString().replace("+", "").trim()
        }
        phoneEdit?.run {
            phoneNumber = text.toString().trim()
        }
    }

    private fun updateBindButtonEnabled() {
        bindButton?.run {
            // Enabled only when the help icon is GONE and the edit is not empty. For example,
            // "13800000000" hides the icon and enables the button, "12345" shows the icon and
            // disables it, and an empty edit disables it.
            isEnabled = when {
                questionIcon!!.visibility != View.GONE -> false //海外手机号
                phoneEdit?.text?.length!! > 0 -> true
                else -> false
            }
        }
    }

    private fun showKeyboard() {
        val hostActivity = hostActivity
        // Skipped while the host is missing or finishing, so no keyboard is requested for a
        // closing screen.
        if (hostActivity == null || hostActivity.isFinishing) {
            return
        }
        phoneEdit?.run {
            requestFocus()
            KeyboardUtils.showKeyboard(hostActivity, this)
        }
    }

    private fun showOverseaPhoneDialog() {
        val context: Context = hostActivity ?: return
        // Show the dialog already built and return, so repeated taps never create a second one.
        if (loginDialog != null) {
            loginDialog?.show()
            return
        }
        // Built once, cannot be dismissed by back or outside taps, and is reused on later taps.
        loginDialog = CommonDialog.Builder(context).setCancelable(false)
                .setTitle(context.resources.getString(R.string.accountsdk_login_dialog_title))
                .setMessage(context.resources.getString(R.string.accountsdk_login_oversea_phone_dialog_content))
                .setNegativeButton(context.resources.getString(R.string.accountsdk_cancel))
                .setPositiveButton(context.resources.getString(R.string.accountsdk_oversea_bind))
                .setButtonListener(object : CommonDialog.ButtonListener {
                    override fun onConfirm() {
                        loginDialog?.run {
                            dismiss()
                        }
                        // Starts a new bind flow in CANCEL_AND_BIND mode, then finishes the
                        // current host.
                        AccountSdkFacade.startBindWithNewData(hostActivity, BindUIMode.CANCEL_AND_BIND, true)
                        hostActivity?.run {
                            finish()
                        }
                    }

                    override fun onCancel() {
                        loginDialog?.run {
                            dismiss()
                        }
                    }

                    override fun onNeutral() {}
                }).build()
        loginDialog?.show()
    }

    /**
     * go back
     */
    private fun goBack() {
        // With a navigator the fragment stack is popped; without one the whole host activity is
        // closed.
        val navigator = fragmentNavigator
        if (navigator != null) {
            navigator.goBack()
        } else {
            hostActivity?.run { finish() }
        }
    }

    override fun startSmsVerify(areaCode: String?, phoneNumber: String?) {
        val hostActivity = hostActivity
        if (hostActivity == null || hostActivity.isFinishing) {
            return
        }
        // Set inside also, so the activity fallback runs only when no navigator performed the
        // switch.
        var hasSwitchFragment = false
        fragmentNavigator?.run {
            // The SMS step gets the same uiMode, so its buttons match this screen.
            switchFragment(this@BindPhoneFragment, SmsVerifyDialogFragment.newInstance(areaCode, phoneNumber, uiMode)).also {
                hasSwitchFragment = true
            }
        }
        if (!hasSwitchFragment) {
            AccountSdkSmsVerifyDialogActivity.startActivity(hostActivity, areaCode, phoneNumber, uiMode)
        }
    }

    /**
     * Called once from onViewCreated after all views are assigned; the safe calls skip any button
     * whose id the inflated layout lacks, since findViewById then returns null.
     */
    fun bindListeners() {
        questionIcon?.run {
            setOnClickListener {
                // Taps that isFastClick reports as too quick are dropped.
                if (BaseAccountSdkActivity.isFastClick()) {
                    return@setOnClickListener
                }
                showOverseaPhoneDialog()
            }
        }
        phoneEdit?.run {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    val phoneStr = s.toString()
                    if (!TextUtils.isEmpty(phoneStr)) {
                        // Only exactly 11 characters starting with "1" hide the icon; "1380013800"
                        // (10 characters) or "+4420" shows it. The area code is not consulted.
                        if (phoneStr.startsWith("1") && phoneStr.length == 11) {
                            questionIcon?.run {
                                visibility = View.GONE
                            }
                        } else {
                            questionIcon?.run {
                                visibility = View.VISIBLE
                            }
                        }
                    }
                    updateBindButtonEnabled()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { //ignore
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // An empty edit hides the icon here, because afterTextChanged only changes the
                    // icon for non-empty text.
                    if (s.isEmpty()) {
                        questionIcon?.run {
                            visibility = View.GONE
                        }
                    }
                }
            })
        }

        bindButton?.run {
            setOnClickListener {
                val type = SceneType.HALF_SCREEN
                // Reported before validation, so every tap is counted even when the checks fail.
                StatisticsReporter.reportEvent(type, "12", "2", "C12A2L1S1")
                readInputs()
                // The && stops at the first failure, so the network check runs only for a phone
                // number that passes.
                if (LoginInputHelper.checkPhone((hostActivity as BaseAccountSdkActivity), areaCode, phoneNumber) &&
                        AccountAppealHelper.checkNetwork((hostActivity as BaseAccountSdkActivity), true)) {
                    // A new presenter is created for each accepted tap, replacing the previous
                    // one, and is kept so onDestroy can release it.
                    presenter = BindPresenter(this@BindPhoneFragment, this@BindPhoneFragment.areaCode, this@BindPhoneFragment.phoneEdit?.text.toString())
                    AccountSdkBindHelper.bindPhoneWithCaptcha((hostActivity as BaseAccountSdkActivity), this@BindPhoneFragment.areaCode, phoneNumber, null,
                            null, null, null, presenter, null, type)
                }
            }
        }

        cancelButton?.run {
            setOnClickListener {
                StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "12", "2", "C12A2L1S3")
                hostActivity?.run {
                    // The ActivityRef is posted on the default EventBus before finish, while the
                    // host is still alive.
                    EventBus.getDefault().post(ActivityRef(this))
                    finish()
                }
            }
        }

        ignoreButton?.run {
            setOnClickListener {
                StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "12", "2", "C12A2L1S4")
                // 处理跳过操作
                EventBus.getDefault().post(ToggleHolder(true).also { it.setActivity(hostActivity) })
                hostActivity?.run {
                    finish()
                }
            }
        }
    }

    override fun requestPhoneFocus() {
        val hostActivity = hostActivity
        // Uses the same guard as showKeyboard.
        if (hostActivity == null || hostActivity.isFinishing) {
            return
        }
        phoneEdit?.run {
            requestFocus()
            KeyboardUtils.showKeyboard(this@BindPhoneFragment.hostActivity, phoneEdit)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reported only on first creation, not when the fragment is recreated from saved state.
        if (savedInstanceState == null) {
            StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "12", "1", "C12A1L1")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater?.inflate(R.layout.accountsdk_login_bind_dialog_fragment, container, false)

    override fun onDestroy() {
        super.onDestroy()
        // Closes any overseas dialog still showing and drops the presenter reference.
        loginDialog?.dismiss()
        presenter = null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the back key is consumed and routed to goBack; every other key is passed on.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack()
            true
        } else {
            false
        }
    }

    override fun onResume() {
        super.onResume()
        fragmentNavigator?.run {
            // The keyboard opens only when this fragment is on top of the navigator; without a
            // navigator it is never opened here. post delays it until the view has processed its
            // pending work.
            if (isTopFragment(this@BindPhoneFragment)) {
                phoneEdit?.post {
                    showKeyboard()
                }
            }
        }

        // lastFilledPhone holds the area code the length filter was last set for. The filter is
        // applied on the first resume, then again only when the current areaCode differs from
        // that stored value. areaCode is set only by readInputs on a bind click, so the
        // first call gets whatever areaCode holds at that point.
        if (lastFilledPhone == null || (areaCode != null && areaCode != lastFilledPhone)) {
            lastFilledPhone = areaCode
            LoginInputHelper.setPhoneLengthFilter(hostActivity, this.areaCode, phoneEdit)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.run {
            // Arguments exist only when newInstance received a mode, so this cast reads the value
            // stored there.
            uiMode = getSerializable("EXTRA_UI_MODE") as BindUIMode
        }
        if (view != null) {
            questionIcon = view.findViewById(R.id.iv_question)

            areaCodeView = view.findViewById<View>(R.id.tv_area_code) as TextView

            phoneEdit = view.findViewById<View>(R.id.et_login_phone_num) as AccountSdkClearEditText

            val viewStub = view.findViewById<View>(R.id.vs_bottom_buttons) as ViewStub
            viewStub.apply {
                // The stub inflates with the host activity's inflater.
                layoutInflater = LayoutInflater.from(hostActivity)
                // Each of the two modes has its own layout, and all three button ids are looked up
                // after inflation whichever layout was used.
                layoutResource = when (uiMode) {
                    BindUIMode.CANCEL_AND_BIND -> {
                        R.layout.accountsdk_cancel_and_bind
                    }
                    BindUIMode.IGNORE_AND_BIND -> {
                        R.layout.accountsdk_ignore_and_bind
                    }
                }
            }
            val bottomButtons = viewStub.inflate()
            bindButton = bottomButtons.findViewById(R.id.btn_bind)
            ignoreButton = bottomButtons.findViewById(R.id.btn_ignore)
            cancelButton = bottomButtons.findViewById(R.id.btn_cancel)

            // The Done action hides the keyboard and consumes the event; other actions fall
            // through to the default handling.
            phoneEdit?.imeOptions = EditorInfo.IME_ACTION_DONE
            phoneEdit?.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(hostActivity)
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }

            (view.findViewById<View>(R.id.title_bar) as AccountHalfScreenTitleView).run {
                // The back icon appears only when the navigator asks for it; close always reports
                // and then runs goBack.
                if (fragmentNavigator?.shouldShowBackIcon(this@BindPhoneFragment) == true) {
                    setBackImageResource(R.drawable.accountsdk_mtrl_back_sel)
                }
                setOnCloseListener {
                    StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "12", "2", "C12A2L1S2")
                    goBack()
                }
            }
            // Runs last, because the listeners read the button fields assigned above.
            bindListeners()
        }
    }
}
