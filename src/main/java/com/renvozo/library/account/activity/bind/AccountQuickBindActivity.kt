/*
 * Full-screen page that binds a phone number through an operator's one-tap token, with an SMS path
 * as a fallback. onCreate builds the UI in initView, reading the bind mode from the intent and the
 * operator from MobileOperatorHelper. The operator name then picks which provider performQuickBind
 * asks for a token. Each token callback feeds requestQuickLogin, which builds the request and
 * passes it to a lazily created PhoneBindRequester. An inner EventReceiver, registered in onCreate
 * and unregistered in onDestroy, closes the page when exit, skip or enabled success events arrive
 * on EventBus.
 */
package com.renvozo.library.account.activity.bind

import account.api.StatisticsReporter
import account.config.KeyboardUtils
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import app.account.login.PhoneBindRequester
import app.account.login.QuickBindPresenter
import app.login.AccountAppealHelper
import app.login.QuickLogin
import app.model2.ActivityRef
import app.model2.FlagHolder
import app.model2.ToggleHolder
import com.renvozo.library.account.R
import com.renvozo.library.account.activity.BaseAccountSdkActivity
import com.renvozo.library.account.bean.AccountSdkBindDataBean
import com.renvozo.library.account.common.enums.BindUIMode
import com.renvozo.library.account.common.enums.BindUIMode.CANCEL_AND_BIND
import com.renvozo.library.account.common.enums.BindUIMode.IGNORE_AND_BIND
import com.renvozo.library.account.common.enums.SceneType.FULL_SCREEN
import com.renvozo.library.account.open.MobileOperator
import com.renvozo.library.account.util.AccountSdkLoginUtils
import com.renvozo.library.account.util.AccountLocalStore
import com.renvozo.library.account.util.AgreementTextHelper
import com.renvozo.library.account.util.MobileOperatorHelper
import com.renvozo.library.account.widget.AccountCustomButton
import com.renvozo.library.account.widget.AccountSdkNewTopBar
import com.renvozo.library.account.widget.AccountSdkSecondTitleLayout
import login.agreement.OperatorAgreementTexts
import login.assoc.AssocPhoneLogin
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import quicklogin.operator.CmccParams
import quicklogin.operator.CtccParams
import quicklogin.operator.LegacyParams
import quicklogin.operator.QuickLoginFactory
import quicklogin.operator.TokenCallback

/**
 * 一键绑定页面
 */
class AccountQuickBindActivity : BaseAccountSdkActivity() {
    /**
     * Set once in initView and stays null when the helper finds no operator; the number text view
     * is only filled when it is non-null.
     */
    private var mobileOperator: MobileOperator? = null
    /**
     * Becomes "" when there is no operator. That empty value makes performQuickBind stop early,
     * and the same value is attached to every statistics event on this page.
     */
    private var operatorName: String? = null
    /**
     * Created on the first request that has a non-empty token, then reused for later taps.
     */
    private var quickBindPresenter: PhoneBindRequester? = null
    /**
     * Replaced in initView by the intent extra when one is present, so start() decides the mode.
     */
    private var bindUIMode: BindUIMode = CANCEL_AND_BIND // 绑定状态下UI， 是“取消+绑定”还是“忽略+绑定”

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.accountsdk_quick_bind_fullscreen)
        initView()
        StatisticsReporter.reportEventWithValue(FULL_SCREEN, "13", "1", "C13A1L1", operatorName)
        // Registration comes after initView; the receiver is unregistered in onDestroy, so
        // subscriptions last for the activity's lifetime.
        eventReceiver.register()
    }

    fun initView() {
        // When the extra is missing, the default CANCEL_AND_BIND is kept. start() always puts a
        // value, so this only matters for other launch paths.
        val intentBindUIMode = intent.getSerializableExtra("EXTRA_BIND_UI_MODE")
        if (intentBindUIMode != null) {
            bindUIMode = intentBindUIMode as BindUIMode
        }
        val topBar = findViewById<View>(R.id.accountsdk_login_top_bar) as AccountSdkNewTopBar
        val nameTv = findViewById<View>(R.id.tv_login_quick_number) as TextView
        val termsTv = findViewById<View>(R.id.tv_login_agreement) as TextView
        mobileOperator = MobileOperatorHelper.getMobileOperator(this)
        operatorName = mobileOperator?.operatorName ?: ""
        if (mobileOperator != null) {
            // The provider's token2 value is what the number text view shows; with no operator the
            // view keeps its layout text.
            val quickLoginProvider = QuickLoginFactory.getProvider(mobileOperator!!)
            val phoneNumber = quickLoginProvider.token2
            nameTv.text = phoneNumber
        }
        // Both calls receive the same operatorName, including "" when no operator was found.
        termsTv.text = OperatorAgreementTexts.getAgreementText(this, operatorName)
        AgreementTextHelper.showCmccAgreement(this, termsTv, operatorName)
        // 设置 TopBar 返回按钮
        topBar.setOnBackClickListener { v: View? ->
            StatisticsReporter.reportEventWithValue(FULL_SCREEN, "13", "2", "C13A2L1S2", operatorName)
            finish()
        }
        val secondTitle = findViewById<View>(R.id.second_title_layout) as AccountSdkSecondTitleLayout
        // Only the "ignore" mode swaps the subtitle; the cancel mode keeps the layout's default.
        if (bindUIMode === IGNORE_AND_BIND) { // 绑定状态下UI， 是“取消+绑定”还是“忽略+绑定”
            secondTitle.setSubTitle(resources.getString(R.string.accountsdk_bind_phone_second_tilte_zh))
        }
        val vs = findViewById<View>(R.id.vs_bottom_buttons) as ViewStub
        // The when covers both BindUIMode values and picks the button layout the ViewStub will
        // inflate.
        val layout = when (bindUIMode) {
            CANCEL_AND_BIND -> R.layout.accountsdk_cancel_and_bind_zh
            IGNORE_AND_BIND -> {
                R.layout.accountsdk_ignore_and_bind_zh
            }
        }
        // The inflater and resource must be set before inflate(). A ViewStub can be inflated only
        // once, so initView must not run twice.
        vs.layoutInflater = LayoutInflater.from(this)
        vs.layoutResource = layout
        val bottomButtons = vs.inflate()
        val mBtnBind = bottomButtons.findViewById<View>(R.id.btn_bind) as AccountCustomButton
        // findViewById returns null when the inflated layout lacks the id. For that reason both
        // buttons are handled with ?., and only a button present in the chosen layout gets a
        // listener.
        val mBtnIgnore = bottomButtons.findViewById<View>(R.id.btn_ignore)
        val btnCancel = bottomButtons.findViewById<View>(R.id.btn_cancel)
        mBtnBind.setText(R.string.accountsdk_quick_bind_button)
        mBtnBind.setButtonEnabled(true)
        // The custom button's own enabled state and the View enabled flag are both set to true.
        mBtnBind.isEnabled = true
        mBtnBind.setOnClickListener { performQuickBind() }
        btnCancel?.setOnClickListener {
            StatisticsReporter.reportEventWithValue(FULL_SCREEN, "13", "2", "C13A2L1S3", operatorName)
            finish()
        }
        mBtnIgnore?.setOnClickListener {
            StatisticsReporter.reportEventWithValue(FULL_SCREEN, "13", "2", "C13A2L1S4", operatorName)
            // Carries this activity to subscribers. This activity's own onSkipEvent also receives
            // ToggleHolder and calls finish.
            val toggleHolder = ToggleHolder(true)
            toggleHolder.setActivity(this@AccountQuickBindActivity)
            EventBus.getDefault().post(toggleHolder)
            finish()
        }
        val tvWithSms = findViewById<View>(R.id.tv_with_sms) as TextView
        tvWithSms.setText(R.string.accountsdk_login_quick_dialog_sure_zh)
        tvWithSms.setOnClickListener {
            StatisticsReporter.reportEventWithValue(FULL_SCREEN, "13", "2", "C13A2L1S7", operatorName)
            // The SMS path opens AccountSdkBindActivity with the stored user-info JSON and the
            // same bind mode, and this page stays open behind it.
            val bind = AccountSdkBindDataBean()
            bind.loginData = AccountLocalStore.getUserInfoJson()
            AccountSdkBindActivity.launch(this, bind, null, bindUIMode)
        }
        tvWithSms.visibility = View.VISIBLE
    }

    /**
     * 执行一键登录操作
     */
    private fun performQuickBind() {
        // Repeated taps are dropped so only one token request starts.
        if (isFastClick()) {
            return
        }
        StatisticsReporter.reportEventWithValue(FULL_SCREEN, "13", "2", "C13A2L1S1", operatorName)
        // The click statistic is already reported, but with no operator name or no network nothing
        // else happens.
        if (TextUtils.isEmpty(operatorName) || !AccountAppealHelper.checkNetwork(this, true)) {
            return
        }
        AccountSdkLoginUtils.dismissHostDialogs(this)
        // The operator is chosen by comparing names with QuickLogin's constants. A name that
        // matches none of the three does nothing.
        if (QuickLogin.cmccName == operatorName) {
            val cmccLoginProvider = QuickLoginFactory.getProvider(MobileOperator.CMCC)
            cmccLoginProvider.fetchToken(applicationContext, object : TokenCallback<CmccParams?> {
                override fun onTokenFetched(mobileOperator: MobileOperator, tokenModel: CmccParams?) {
                    // Provider state is cleared before the request in every branch, then the
                    // operator's constant name is passed rather than operatorName.
                    QuickLoginFactory.clearAll()
                    // A null token model becomes an empty token and a null map, which
                    // requestQuickLogin turns into an error toast.
                    requestQuickLogin(
                        MobileOperator.CMCC.operatorName,
                        tokenModel?.token ?: "",
                        tokenModel?.toMap()
                    )
                }
            })
        } else if (QuickLogin.ctccName == operatorName) {
            val ctccLoginProvider = QuickLoginFactory.getProvider(MobileOperator.CTCC)
            ctccLoginProvider.fetchToken(applicationContext, object : TokenCallback<CtccParams?> {
                override fun onTokenFetched(mobileOperator: MobileOperator, tokenModel: CtccParams?) {
                    QuickLoginFactory.clearAll()
                    requestQuickLogin(
                        MobileOperator.CTCC.operatorName,
                        tokenModel?.token ?: "",
                        tokenModel?.toMap()
                    )
                }
            })
        } else if (QuickLogin.cuccName == operatorName) {
            val cuccLoginProvider = QuickLoginFactory.getProvider(MobileOperator.CUCC)
            cuccLoginProvider.fetchToken(applicationContext, object : TokenCallback<LegacyParams?> {
                override fun onTokenFetched(mobileOperator: MobileOperator, tokenModel: LegacyParams?) {
                    QuickLoginFactory.clearAll()
                    requestQuickLogin(
                        MobileOperator.CUCC.operatorName,
                        tokenModel?.token ?: "",
                        tokenModel?.toMap()
                    )
                }
            })
        }
    }

    /**
     * 一键登录接口请求
     *
     * @param operator 运营商名称
     */
    private fun requestQuickLogin(operator: String, token: String, map: Map<String?, String?>?) {
        // Without a token the host is dismissed and an error is shown, and no request is sent.
        if (TextUtils.isEmpty(token)) { // 拉下来一键登录的token为空
            AccountSdkLoginUtils.dismissHost(this@AccountQuickBindActivity)
            showToast(resources.getString(R.string.accountsdk_login_request_error))
            return
        }
        if (quickBindPresenter == null) {
            quickBindPresenter = PhoneBindRequester(this, FULL_SCREEN, QuickBindPresenter(bindUIMode, this, AssocPhoneLogin(this)))
        }
        // is_operators and platform go in first, and the provider map is merged after them. A map
        // key with the same name, for example "platform", therefore overwrites the value set here.
        val requestParams: MutableMap<String?, String?> = HashMap()
        requestParams["is_operators"] = "1"
        requestParams["platform"] = operator
        if (map != null) {
            requestParams.putAll(map)
        }
        quickBindPresenter!!.checkRegistered(requestParams as Map<String, String>) // 开始一键登录
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // operatorName is non-null once initView has run, since it falls back to "".
        if (operatorName != null) {
            StatisticsReporter.reportEventWithValue(FULL_SCREEN, "13", "2", "C13A2L1S5", operatorName)
        }
    }

    override fun onStop() {
        super.onStop()
        // Any Throwable from hiding the keyboard is swallowed so onStop always completes.
        try {
            KeyboardUtils.hideKeyboard(this)
        } catch (t: Throwable) {
            // ignore
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the register call in onCreate, so the receiver stops getting events once
        // the activity is destroyed.
        eventReceiver.unregister()
    }

    /**
     * 处理绑定相关事件
     */
    private val eventReceiver: EventReceiver = EventReceiver()

    /**
     * EventBus 事件接收处理
     */
    inner class EventReceiver {

        // The inner object, not the activity, is the subscriber, so only its @Subscribe methods
        // get events.
        fun register() {
            EventBus.getDefault().register(this)
        }

        fun unregister() {
            EventBus.getDefault().unregister(this)
        }

        // Any ActivityRef event closes the page, whatever the event contains.
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onExitEvent(event: ActivityRef) {
            finish()
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onSkipEvent(event: ToggleHolder) {
            finish()
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onSuccessEvent(event: FlagHolder) {
            // A FlagHolder closes the page only when isEnabled() is true; otherwise it is ignored.
            if (event.isEnabled()) {
                finish()
            }
        }

    }

    companion object {

        /**
         * 跳转到 AccountQuickBindActivity
         */
        @JvmStatic
        fun start(context: Context, bindUIMode: BindUIMode?) {
            // A null mode becomes CANCEL_AND_BIND. FLAG_ACTIVITY_NEW_TASK lets a non-activity
            // context start the page.
            val intent = Intent(context, AccountQuickBindActivity::class.java)
            if (bindUIMode != null) {
                intent.putExtra("EXTRA_BIND_UI_MODE", bindUIMode)
            } else {
                intent.putExtra("EXTRA_BIND_UI_MODE", CANCEL_AND_BIND)
            }
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
