/*
 * Drives phone verification for binding. checkPhoneRegistered asks the server whether the phone
 * already has an account, then either logs in with the code or shows a bind-failure dialog.
 * requestPhoneLogin sends the association request, whose reply succeeds, shows the
 * association-failure dialog for meta code 40801, or shows an error toast. Each request runs
 * asynchronously with a static callback that holds the activity and manager strongly or weakly and
 * reads them again on reply; UI steps go through runOnUiThread. Results go out as FlagHolder
 * events on the default EventBus: 1 on the association path, 0 on the code-login path.
 */
package com.renvozo.library.account.activity.screen.verify;

import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.bean.AccountSdkAssocPhoneBean;
import com.renvozo.library.account.bean.AccountSdkIsRegisteredBean;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.bean.AccountSdkLoginSuccessBean;
import com.renvozo.library.account.bean.AccountSdkUserHistoryBean;
import com.renvozo.library.account.common.enums.BindUIMode;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLoginUtils;
import com.renvozo.library.account.util.AccountLocalStore;

import account.api.StatisticsReporter;
import account.config.JsonUtils;
import account.eventbus.AccountSdkFacade;
import account.eventbus.ReferenceHolder;

import app.model2.FlagHolder;
import app.net.download.StringResponseHandler;

import dialog.DialogBuilder;

import org.greenrobot.eventbus.EventBus;

import api.AccountApi;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneVerifyManager {

    /**
     * Rebuilt, and the earlier one dismissed, on each show; touched only from the UI thread.
     */
    DialogBuilder assocFailDialog;
    /**
     * Follows the same rebuild and UI-thread rule as assocFailDialog; dismissBindFailDialog checks
     * isShowing before closing it.
     */
    DialogBuilder bindFailDialog;

    /**
     * Receives the server meta code only when the is-registered check returns a null-free meta
     * with a non-zero code and a non-empty message. It is not called on success, network failure
     * or parse failure.
     */
    public interface ResultListener {
        void onResult(int errorCode);
    }

    public PhoneVerifyManager() {
    }

    /**
     * First step: closes the host dialogs, posts phone_cc, phone and verify_code with the common
     * params to the is-registered path, and hands the reply to IsRegisteredCallback. It returns at
     * once.
     */
    public void checkPhoneRegistered(final BaseAccountSdkActivity activity, final String phoneCc, final String phone, final String verifyCode, final BindUIMode bindUIMode, ResultListener mResultListener) {
        AccountSdkLoginUtils.dismissHostDialogs(activity);
        HttpRequest2 request = new HttpRequest2();
        request.url(AccountSdkFacade.getClientSecret() + AccountApi.PATH_IS_REGISTERED);

        HashMap<String, String> params = AccountApi.getCommonParams();
        params.put("phone_cc", phoneCc);
        params.put("phone", phone);
        params.put("verify_code", verifyCode);
        // The token goes into prepareRequest and, when non-empty, into an Access-Token header;
        // with no token the header is left off.
        String tempToken = AccountApi.getAccessToken(AccountSdkFacade.getAccessToken());
        AccountApi.prepareRequest(request, false, tempToken, params, true);

        if (!TextUtils.isEmpty(tempToken)) {
            request.addHeader("Access-Token", tempToken);
        }

        // The callback keeps the inputs so that code login or the bind-failure dialog can reuse
        // them after the reply.
        IsRegisteredCallback callback = new IsRegisteredCallback(this, activity, phoneCc, phone, verifyCode, bindUIMode, mResultListener);

        HttpClient.getInstance().requestAsync(request, callback);
    }

    /**
     * 请求登录接口
     */
    final void requestPhoneLogin(BaseAccountSdkActivity activity, final String phoneCc, final String phone,
                                 final String verifyCode, boolean PasswordNeeded, BindUIMode bindUIMode) {

        // Sends the association request for the same phone fields. It is called by the two dialog
        // retry listeners, and PasswordNeeded is the only difference between their requests.
        AccountSdkLoginUtils.dismissHostDialogs(activity);

        String url = AccountSdkFacade.getClientSecret() + AccountApi.PATH_ASSOC_PHONE;

        HttpRequest2 request = new HttpRequest2();
        request.url(url);

        HashMap<String, String> params = AccountApi.getCommonParams();
        params.put("phone_cc", phoneCc);
        params.put("phone", phone);
        params.put("verify_code", verifyCode);
        // When false the allow_update key is absent from the params rather than sent as 0.
        if (PasswordNeeded) {
            params.put("allow_update", "1");
        }
        String tempToken = AccountApi.getAccessToken(AccountSdkFacade.getAccessToken());
        AccountApi.prepareRequest(request, false, tempToken, params, true);

        if (!TextUtils.isEmpty(tempToken)) {
            request.addHeader("Access-Token", tempToken);
        }

        // bindUIMode is kept in the callback so that a 40801 reply can build the
        // association-failure dialog with it.
        LoginRequestCallback callback = new LoginRequestCallback(this, activity, phoneCc, phone, verifyCode, bindUIMode);

        HttpClient.getInstance().requestAsync(request, callback);
    }

    /**
     * 关联手机号并登陆
     */
    @WorkerThread
    private void handleAssocPhoneResponse(final BaseAccountSdkActivity activity, String phoneCc,
                                          String phone, String verifyCode,
                                          String result, BindUIMode bindUIMode) {
        // Parses the association reply and chooses by meta code: 0 stores the account and finishes
        // the activity, 40801 shows the association-failure dialog, and anything else toasts the
        // server message. flagHolder is set only on success, so the finally block posts
        // FlagHolder(1, false) on every outcome except 40801, including a null bean or meta and
        // parse errors.
        FlagHolder flagHolder = null;
        // 弹出关联失败弹窗时不发送结果事件
        boolean assocFailDialogShown = false;
        try {
            AccountSdkAssocPhoneBean bean = JsonUtils.fromJson(result, AccountSdkAssocPhoneBean.class);

            // A null bean or meta shows no message; only the failure event from finally reports
            // it.
            if (bean == null) {
                return;
            }
            AccountSdkAssocPhoneBean.MetaBean meta = bean.getMeta();
            if (meta == null) {
                return;
            }
            if (meta.getCode() == 0) {
                //更新本地账号登陆存储信息
                List<AccountSdkLoginSuccessBean> userList = JsonUtils.fromJsonToList(AccountLocalStore.getUserInfoJson(), AccountSdkLoginSuccessBean.class);
                if (userList != null && !userList.isEmpty()) {
                    AccountSdkLoginSuccessBean userBean = userList.get(0);
                    AccountLocalStore.updateAccountList("update", "0", userBean);
                }

                // The dialog dismissal is skipped once the activity is finishing, but
                // finishActivity below still runs in both cases.
                if (!activity.isFinishing()) {
                    // 消失绑定失败弹窗
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissBindFailDialog();
                        }
                    });
                }

                // Set before finishActivity so that the finally block posts success.
                flagHolder = new FlagHolder(1, true);
                finishActivity(activity);

            } else if (meta.getCode() == 40801) {
                // Set before the dialog is queued so that finally posts nothing. The dialog's
                // cancel listener posts the failure event instead, and its sure listener starts a
                // new request that posts its own.
                assocFailDialogShown = true;
                showAssocFailDialog(activity, phoneCc, phone, verifyCode, bindUIMode);
            } else {
                // Any other code toasts the server message; showErrorMessage drops it when the
                // activity is finishing.
                showErrorMessage(activity, meta.getMsg());
            }

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            if (!activity.isFinishing()) {
                showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
        } finally {
            if (!assocFailDialogShown) {
                if (flagHolder == null) {
                    flagHolder = new FlagHolder(1, false);
                }
                EventBus.getDefault().post(flagHolder);
            }
        }
    }

    /**
     * Queues finish() on the UI thread because this runs from a network callback; closeActivity
     * does the same on the code-login path.
     */
    private void finishActivity(final BaseAccountSdkActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    private void showAssocFailDialog(final BaseAccountSdkActivity activity, final String phoneCc,
                                     final String phone, final String verifyCode, final BindUIMode bindUIMode) {
        // The task reads and replaces assocFailDialog, so it is queued on the UI thread to keep
        // that field's rule.
        activity.runOnUiThread(new AssocFailDialogTask(this, activity, bindUIMode, phoneCc, phone, verifyCode));
    }

    private void closeActivity(final BaseAccountSdkActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    private void showBindFailDialog(final BaseAccountSdkActivity activity, final AccountSdkIsRegisteredBean.UserData userData, final String phoneCc,
                                    final String phone, final String verifyCode, final BindUIMode bindUIMode) {
        // The same pattern for the bind-failure dialog; userData supplies the screen name and
        // avatar it shows.
        activity.runOnUiThread(new BindFailDialogTask(this, activity, userData, bindUIMode, phoneCc, phone, verifyCode));
    }

    /**
     * 判断该手机号是否已经注册过账号，如果没有注册过，走登录流程；如果已经注册过该手机号，弹出绑定失败弹窗
     */
    private static class IsRegisteredCallback extends StringResponseHandler {
        /**
         * Each holder is strong when the activity is already finishing at construction and weak
         * otherwise; the listener and manager holders follow the same choice.
         */
        private final ReferenceHolder<BaseAccountSdkActivity> activityRef;
        private final String phoneCc;
        private final String phone;
        private final String verifyCode;
        private final BindUIMode bindUIMode;
        private final ReferenceHolder<PhoneVerifyManager.ResultListener> listenerRef;
        private final ReferenceHolder<PhoneVerifyManager> presenterRef;

        IsRegisteredCallback(PhoneVerifyManager presenter, BaseAccountSdkActivity activity, String phoneCc, String phone, String verifyCode, BindUIMode bindUIMode, PhoneVerifyManager.ResultListener listener) {
            this.activityRef = activity.isFinishing() ? ReferenceHolder.ofStrong(activity) : ReferenceHolder.ofWeak(activity);
            this.phoneCc = phoneCc;
            this.phone = phone;
            this.verifyCode = verifyCode;
            this.bindUIMode = bindUIMode;
            this.listenerRef = activity.isFinishing() ? ReferenceHolder.ofStrong(listener) : ReferenceHolder.ofWeak(listener);
            this.presenterRef = activity.isFinishing() ? ReferenceHolder.ofStrong(presenter) : ReferenceHolder.ofWeak(presenter);
            // The callback, listener and manager are each also registered with
            // activity.holdReference, alongside the holders above.
            activity.holdReference(this);
            activity.holdReference(listener);
            activity.holdReference(presenter);
        }


        /**
         * Network failure closes the host dialog and shows the generic error toast; the
         * ResultListener is not told.
         */
        @Override
        public void onException(HttpRequest2 request, Exception e) {
            BaseAccountSdkActivity activity = this.activityRef.get();
            // Returns early when the activity is gone, or when the holder reports no value and the
            // activity is finishing. The same test guards both methods here and the methods of the
            // other callbacks.
            if (activity == null || !(this.activityRef.hasValue() || !activity.isFinishing())) {
                return;
            }

            AccountSdkLoginUtils.dismissHost(activity);
            PhoneVerifyManager presenterRef = this.presenterRef.get();
            if (presenterRef != null) {
                presenterRef.showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headers, String result) {
            BaseAccountSdkActivity activity = this.activityRef.get();
            if (activity == null || !(this.activityRef.hasValue() || !activity.isFinishing())) {
                return;
            }

            // Without the manager there is no follow-up request or dialog, so the reply is dropped
            // here.
            PhoneVerifyManager presenter = this.presenterRef.get();
            if (presenter == null) {
                return;
            }

            PhoneVerifyManager.ResultListener listener = this.listenerRef.get();

            // Non-200 statuses, a null bean and parse errors all end in the same generic error
            // toast.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                try {
                    AccountSdkIsRegisteredBean isRegisteredBean = JsonUtils.fromJson(result, AccountSdkIsRegisteredBean.class);
                    if (isRegisteredBean != null) {
                        AccountSdkIsRegisteredBean.MetaBean meta = isRegisteredBean.getMeta();
                        // Code 0 with a response branches on is_registered: 0 starts code login,
                        // and any other value shows the bind-failure dialog with that account's
                        // user data.
                        if (meta != null && meta.getCode() == 0) {
                            AccountSdkIsRegisteredBean.ResponseInfo isRegistered = isRegisteredBean.getResponse();
                            if (isRegistered != null && !TextUtils.isEmpty(isRegistered.getIs_registered() + "")) {
                                AccountSdkIsRegisteredBean.UserData userData = isRegistered.getUser();
                                if (isRegistered.getIs_registered() == 0) {
                                    // 未注册过走登录流程
                                    presenter.requestLoginWithCode(activity, phoneCc, phone, verifyCode);

                                } else {
                                    // 弹出绑定失败dialog
                                    presenter.showBindFailDialog(activity, userData, phoneCc, phone, verifyCode, bindUIMode);
                                }
                            }
                        } else {
                            // A null meta, or a non-zero code without a message, shows nothing.
                            // With a message, the listener gets the code first and then the
                            // message is toasted.
                            if (meta != null && !TextUtils.isEmpty(meta.getMsg())) {
                                if (listener != null) {
                                    listener.onResult(meta.getCode());
                                }
                                presenter.showErrorMessage(activity, meta.getMsg());
                            }
                        }
                    } else {
                        presenter.showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                    }

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    presenter.showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                }

            } else {
                presenter.showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
            // Reached on every handled outcome past the guards, so the host dialog closes after
            // the follow-up request or dialog has been queued.
            AccountSdkLoginUtils.dismissHost(activity);
        }
    }

    /**
     * Handles the association reply. It posts FlagHolder(1, false) itself for non-200 statuses and
     * exceptions, and leaves 200 bodies to handleAssocPhoneResponse, which posts its own event.
     */
    private static class LoginRequestCallback extends StringResponseHandler {
        private final String phoneCc;
        private final String phone;
        private final String verifyCode;
        private final BindUIMode bindUIMode;
        private final ReferenceHolder<BaseAccountSdkActivity> activityRef;
        private final ReferenceHolder<PhoneVerifyManager> presenterRef;

        /**
         * Keeps no listener; holder strength follows the activity's finishing state, as in
         * IsRegisteredCallback.
         */
        LoginRequestCallback(PhoneVerifyManager presenter, BaseAccountSdkActivity activity, String phoneCc, String phone, String verifyCode, BindUIMode bindUIMode) {
            this.phoneCc = phoneCc;
            this.phone = phone;
            this.verifyCode = verifyCode;
            this.bindUIMode = bindUIMode;
            presenterRef = activity.isFinishing() ? ReferenceHolder.ofStrong(presenter) : ReferenceHolder.ofWeak(presenter);
            activityRef = activity.isFinishing() ? ReferenceHolder.ofStrong(activity) : ReferenceHolder.ofWeak(activity);
            activity.holdReference(this);
            activity.holdReference(presenter);
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headers, String result) {
            BaseAccountSdkActivity activity = activityRef.get();
            PhoneVerifyManager presenterRef = this.presenterRef.get();
            // canUseResult gates only the UI and parsing work. On 200 with no usable activity or
            // manager, the body is not parsed and no event is posted, while a non-200 still posts
            // the failure event.
            boolean canUseResult = true;
            if (activity == null || !(activityRef.hasValue() || !activity.isFinishing())) {
                canUseResult = false;
            } else {
                AccountSdkLoginUtils.dismissHost(activity);
            }

            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (canUseResult && presenterRef != null) {
                    // handleAssocPhoneResponse is marked @WorkerThread and moves each UI step onto
                    // the UI thread itself.
                    presenterRef.handleAssocPhoneResponse(activity, phoneCc, phone,
                            verifyCode, result, bindUIMode);
                }
            } else {
                EventBus.getDefault().post(new FlagHolder(1, false));
                if (canUseResult && presenterRef != null) {
                    presenterRef.showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                }
            }
        }

        @Override
        public void onException(HttpRequest2 request, Exception e) {
            // The event goes out before the guard, so listeners learn of the failure even when the
            // activity is gone.
            EventBus.getDefault().post(new FlagHolder(1, false));
            BaseAccountSdkActivity activity = activityRef.get();
            if (activity == null || !(activityRef.hasValue() || !activity.isFinishing())) {
                return;
            }

            AccountSdkLoginUtils.dismissHost(activity);
            AccountSdkLoginUtils.dismissHost(activity);
            PhoneVerifyManager presenter = presenterRef.get();
            if (presenter != null) {
                presenter.showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));

            }
        }
    }

    /**
     * Does nothing when no bind-failure dialog exists or it is already hidden. It is called from
     * the success path of handleAssocPhoneResponse and from the bind-phone listener.
     */
    @MainThread
    final void dismissBindFailDialog() {
        if (bindFailDialog != null && bindFailDialog.isShowing())
            bindFailDialog.dismiss();
    }

    /**
     * Second step for an unregistered phone: posts the same phone fields to PATH_LOGIN and hands
     * the reply to PhoneLoginCallback. That callback needs only the activity and manager, because
     * success just stores the account and closes the screen.
     */
    private void requestLoginWithCode(BaseAccountSdkActivity activity, String phoneCc, String phone, String verifyCode) {

        AccountSdkLoginUtils.dismissHostDialogs(activity);

        String url = AccountSdkFacade.getClientSecret() + AccountApi.PATH_LOGIN;
        HttpRequest2 request = new HttpRequest2();
        request.url(url);

        HashMap<String, String> params = AccountApi.getCommonParams();
        params.put("phone_cc", phoneCc);
        params.put("phone", phone);
        params.put("verify_code", verifyCode);
        String tempToken = AccountApi.getAccessToken(AccountSdkFacade.getAccessToken());
        AccountApi.prepareRequest(request, false, tempToken, params, true);

        if (!TextUtils.isEmpty(tempToken)) {
            request.addHeader("Access-Token", tempToken);
        }

        PhoneLoginCallback callback = new PhoneLoginCallback(this, activity);

        HttpClient.getInstance().requestAsync(request, callback);
    }

    /**
     * Callable from any thread because the toast is queued on the UI thread. Nothing is shown when
     * the activity is already finishing at call time.
     */
    private void showErrorMessage(final BaseAccountSdkActivity activity, final String errorMsg) {
        if (activity.isFinishing()) {
            return;
        }
        // 切到主线程展示错误提示
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showToast(errorMsg);
            }
        });
    }

    /**
     * Reply handler for code login. Its events use FlagHolder with 0, and it posts an event on
     * every outcome, including when the activity is gone.
     */
    private static class PhoneLoginCallback extends StringResponseHandler {
        private final ReferenceHolder<PhoneVerifyManager> presenterRef;
        private final ReferenceHolder<BaseAccountSdkActivity> activityRef;

        PhoneLoginCallback(PhoneVerifyManager presenter, BaseAccountSdkActivity activity) {
            presenterRef = activity.isFinishing() ? ReferenceHolder.ofStrong(presenter) : ReferenceHolder.ofWeak(presenter);
            activityRef = activity.isFinishing() ? ReferenceHolder.ofStrong(activity) : ReferenceHolder.ofWeak(activity);
            activity.holdReference(this);
            activity.holdReference(presenter);
        }

        @Override
        public void onException(HttpRequest2 request, Exception e) {
            EventBus.getDefault().post(new FlagHolder(0, false));
            BaseAccountSdkActivity activity = activityRef.get();
            if (activity == null || !(activityRef.hasValue() || !activity.isFinishing())) {
                return;
            }
            AccountSdkLoginUtils.dismissHost(activity);
            PhoneVerifyManager presenter = presenterRef.get();
            if (presenter != null) {
                presenter.showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headers,
                               String result) {
            BaseAccountSdkActivity activity = activityRef.get();
            PhoneVerifyManager presenter = presenterRef.get();

            boolean canUseResult = true;
            // canUseResult also turns false when the manager is gone, but the storage updates and
            // the event still happen.
            if (activity == null || !(activityRef.hasValue() || !activity.isFinishing())) {
                canUseResult = false;
            } else {
                AccountSdkLoginUtils.dismissHost(activity);
                if (presenter == null) {
                    canUseResult = false;
                }
            }

            if (statusCode == HttpURLConnection.HTTP_OK) {

                FlagHolder flagHolder = null;
                try {
                    AccountSdkLoginResponseBean bean = JsonUtils.fromJson(result, AccountSdkLoginResponseBean.class);
                    if (bean != null) {
                        AccountSdkLoginResponseBean.MetaBean meta = bean.getMeta();

                        // On code 0 the account list and history user are written before the
                        // success event, even when the activity is no longer usable.
                        if (meta != null && meta.getCode() == 0) {

                            //更新本地账号登陆存储信息
                            AccountLocalStore.updateAccountList("update", "0",
                                    bean.getResponse());

                            AccountSdkUserHistoryBean userHistoryBean = new AccountSdkUserHistoryBean();
                            // History is recorded only when the response has a user; uid and
                            // phone_cc are turned into strings by concatenation.
                            if (bean.getResponse() != null && bean.getResponse().getUser() != null) {
                                userHistoryBean.setUid(bean.getResponse().getUid() + "");
                                userHistoryBean.setPhone_cc(bean.getResponse().getUser().getPhone_cc() + "");
                                userHistoryBean.setPhone(bean.getResponse().getUser().getPhone());
                                AccountLocalStore.updateHistoryUser(userHistoryBean);
                            }

                            flagHolder = new FlagHolder(0, true);
                            StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "12", "3", "C12A3L1");

                            if (canUseResult) {
                                presenter.closeActivity(activity);
                            }
                            // Returning inside try still runs finally, which posts the success
                            // event set just above.
                            return;
                        } else if (meta != null && !TextUtils.isEmpty(meta.getMsg())) {
                            if (canUseResult) {
                                presenter.showErrorMessage(activity, meta.getMsg());
                            }
                        }
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    if (canUseResult) {
                        presenter.showErrorMessage(activity,
                                activity.getResources()
                                        .getString(R.string.accountsdk_login_request_error));
                    }
                } finally {
                    if (flagHolder == null) {
                        flagHolder = new FlagHolder(0, false);
                    }
                    EventBus.getDefault().post(flagHolder);
                }

            } else {
                // A non-200 reply posts the failure event directly, outside the try block, and
                // toasts only when the activity and manager are usable.
                EventBus.getDefault().post(new FlagHolder(0, false));
                if (canUseResult) {
                    presenter.showErrorMessage(activity,
                            activity.getResources().getString(R.string.accountsdk_login_request_error));
                }
            }
        }
    }
}
