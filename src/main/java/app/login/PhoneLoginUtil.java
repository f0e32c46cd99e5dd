/*
 * Sends the SMS code request and the verification-code login to the account server and handles
 * their replies. sendSmsCode records the phone in static fields, signs any captcha, and on success
 * tells its listener. loginByVerifyCode then submits the code, and a zero meta code goes on to
 * LoginSuccessUtil.handleLoginSuccess. Both callbacks hold the activity, view and listener only
 * through weak references and ask the activity to retain them; UI work is skipped once the
 * activity is gone or finishing. A captcha challenge in the SMS reply resends the request through
 * sendSmsCode with the captcha the user types.
 */
package app.login;

import com.renvozo.grace.http.HttpRequest2;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.c_2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.bean.AccountSdkSmsVerifyBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLoginUtils;
import com.renvozo.library.account.util.CaptchaDialogHelper;

import api.AccountApi;
import org.greenrobot.eventbus.EventBus;
import app.model2.ReadOnlyText;
import account.config.JsonUtils;
import app.net.download.StringResponseHandler;
import account.eventbus.AccountSdkFacade;
import account.api.StatisticsReporter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneLoginUtil {

   /**
    * Written by sendSmsCode with the last phone it was given; loginByVerifyCode does not update
    * these fields.
    */
   public static String phone;
   public static String phoneCc;

   /**
    * Broadcasts the text on the EventBus and shows it in an error dialog through runOnUiThread, so
    * it can be called from the network callbacks.
    */
   private static void showError(final BaseAccountSdkActivity activity, final String errorText) {
      EventBus.getDefault().post(new ReadOnlyText(errorText));
      activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            activity.showErrorMessage(errorText);
         }
      });
   }

   /**
    * 使用手机验证码登录
    */
   public static void loginByVerifyCode(BaseAccountSdkActivity baseAccountSdkActivity, @Nullable String captcha, final String phoneCc, final String phone, final String verifyCode) {
      // Sends the phone, code and client secret value under a fixed grant type. A non-empty
      // captcha is sent as given here, whereas sendSmsCode signs it first.
      final BaseAccountSdkActivity activity = baseAccountSdkActivity;
      AccountSdkLoginUtils.dismissHostDialogs(activity);
      final String grantType = "phone_login_by_login_verify_code";
      c_2 req = new c_2();
      String url = AccountSdkFacade.getClientSecret() + AccountApi.PHONE_LOGIN_PATH;
      req.url(url);
      HashMap<String, String> params = AccountApi.getCommonParams();
      params.put("client_secret", AccountSdkFacade.getClientSecretValue());
      params.put("grant_type", grantType);
      params.put("phone_cc", phoneCc);
      params.put("phone", phone);
      params.put("verify_code", verifyCode);
      if (!TextUtils.isEmpty(captcha)){
         params.put("captcha", captcha);
      }

      String unionSignContent = "";
      AccountApi.applyParams(req, false, unionSignContent, params, false);
      // The callback keeps phoneCc and phone so it can build the phone appeal URL for the confirm
      // dialog.
      AccountApi.getHttpClient().enqueue(req, new PhoneLoginCallback(activity, phoneCc, phone));
   }
   /**
    * 发送短信验证码
    */
   public static void sendSmsCode(BaseAccountSdkActivity activity, final SceneType sceneType, final String phoneCc, final String phone, String captchaInput, ImageView captchaImageView, @Nullable SmsVerifyListener listener) {
      // The static phone fields are set before the request is sent, so they hold this phone even
      // when the request fails.
      AccountSdkLoginUtils.dismissHostDialogs(activity);
      PhoneLoginUtil.phoneCc = phoneCc;
      PhoneLoginUtil.phone = phone;
      c_2 req = new c_2();
      String url = AccountSdkFacade.getClientSecret() + AccountApi.SMS_CODE_PATH;
      req.url(url);
      HashMap<String, String> params = AccountApi.getCommonParams();
      params.put("phone_cc", phoneCc);
      params.put("phone", phone);

      String captcha = null;
      if (!TextUtils.isEmpty(captchaInput)) {
         // The raw input is signed, and the signed value is both sent and passed through the
         // callback to the listener's onVerified.
         captcha = AccountAppealHelper.generateSign(captchaInput);
         params.put("captcha", captcha);
      }

      // login_scene_type is added only for a non-null scene other than FULL_SCREEN.
      if (SceneType.FULL_SCREEN != sceneType && sceneType != null) {
         params.put("login_scene_type", sceneType.getType());
      }

      String unionSignContent = "";
      AccountApi.applyParams(req, false, unionSignContent, params, false);
      AccountApi.getHttpClient().enqueue(req, new SmsVerifyCallback(activity, sceneType, phoneCc, phone, captchaImageView, listener, captcha));
   }
   /**
    * Holds the activity weakly so a pending request does not hold it. The constructor registers
    * this callback with the activity through retainReference.
    */
   private static class PhoneLoginCallback extends StringResponseHandler {

      private final WeakReference<BaseAccountSdkActivity> activityRef;
      private final String phoneCc;
      private final String phone;
      PhoneLoginCallback(BaseAccountSdkActivity activity, String phoneCc, String phone) {
         this.activityRef = new WeakReference<>(activity);
         this.phoneCc = phoneCc;
         this.phone = phone;
         activity.retainReference(this);
      }
      @Override
      public void onException(HttpRequest2 req, Exception e) {
         final BaseAccountSdkActivity activity = activityRef.get();
         // No UI work and no error dialog once the activity is gone or finishing.
         if (activity == null || activity.isFinishing())
            return;
         AccountSdkLoginUtils.dismissHost(activity);
         showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
      }
      @Override
      public void onResponse(int statusCode, Map<String, List<String>> headers, String string) {
         final BaseAccountSdkActivity activity = activityRef.get();
         // Unlike onException, this reply is still processed when the activity is gone, so a
         // successful login is still handled with a null activity; only the UI calls check
         // isAvailable.
         boolean isAvailable = activity != null && !activity.isFinishing();
         if (isAvailable) {
            AccountSdkLoginUtils.dismissHost(activity);
         }
         if (statusCode == 200) {
            try {
               AccountSdkLoginResponseBean accountSdkLoginResponseBean = JsonUtils.fromJson(string, AccountSdkLoginResponseBean.class);
               if (accountSdkLoginResponseBean != null) {
                  AccountSdkLoginResponseBean.MetaBean metaBean = accountSdkLoginResponseBean.getMeta();
                  if(metaBean != null && metaBean.getCode() == 0) {
                     // On code 0, getResponse must be non-null; its register_process flag chooses
                     // which statistics event is reported.
                     if(accountSdkLoginResponseBean.getResponse().isRegister_process()) {
                        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "4", "3", "C4A3L2");
                     } else {
                        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "4", "3", "C4A3L1");
                     }
                     String loginResponseString = JsonUtils.toJson(accountSdkLoginResponseBean.getResponse());
                     String platform = "";
                     LoginSuccessUtil.handleLoginSuccess(activity, 0, platform, loginResponseString, false);
                  } else if (metaBean != null && metaBean.getCode() == 40719 && !TextUtils.isEmpty(metaBean.getMsg())) {
                     // The message is broadcast even without an activity; the confirm dialog, with
                     // the appeal URL and sid, needs a live one.
                     EventBus.getDefault().post(new ReadOnlyText(metaBean.getMsg()));
                     if (isAvailable) {
                        AccountSdkLoginUtils.showConfirmDialog(
                              activity,
                              metaBean.getMsg(),
                              AccountAppealHelper.buildPhoneAppealUrl(phoneCc, phone),
                              metaBean.getSid());
                     }
                  }else if (metaBean != null && metaBean.getCode() == 24004) {
                     if (isAvailable) {
                        // For this code, the message is shown and the request is marked handled,
                        // both only while the activity is live.
                        showError(activity, metaBean.getMsg());
                        activity.onRequestHandled();
                     }
                  } else if (metaBean != null && !TextUtils.isEmpty(metaBean.getMsg()) && isAvailable) {
                     // Any other code shows the server message, and only when that message is
                     // non-empty.
                     showError(activity, metaBean.getMsg());
                  }
               }
            } catch (JsonSyntaxException e) {
               e.printStackTrace();
               if (isAvailable) {
                  showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
               }
            }
         } else {
            if (isAvailable) {
               showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
         }
      }
   }
   /**
    * Receives the outcome of sendSmsCode: onVerified gets the phone and the signed captcha, which
    * is null when none was sent; onError covers exception, non-200, null-bean and parse failures.
    */
   public interface SmsVerifyListener {
      void onVerified(String phoneCc, String phone, @Nullable String captcha);
      void onError();
   }
   /**
    * The listener and captcha view are held weakly, so they depend on the activity's
    * retainReference calls in the constructor to stay reachable.
    */
   private static class SmsVerifyCallback extends StringResponseHandler {

      private final WeakReference<BaseAccountSdkActivity> activityRef;
      private final SceneType sceneType;
      private final String phoneCc;
      private final String phone;
      private final WeakReference<ImageView> viewRef;
      private final WeakReference<SmsVerifyListener> listenerRef;
      private final String captcha;

      SmsVerifyCallback(BaseAccountSdkActivity activity, SceneType sceneType, String phoneCc, String phone, ImageView captchaImageView, SmsVerifyListener listener, String captcha) {
         this.activityRef = new WeakReference<>(activity);
         this.sceneType = sceneType;
         this.phoneCc = phoneCc;
         this.phone = phone;
         this.viewRef = new WeakReference<>(captchaImageView);
         this.listenerRef = new WeakReference<SmsVerifyListener>(listener);
         this.captcha = captcha;

         activity.retainReference(this);
         activity.retainReference(listener);
         activity.retainReference(captchaImageView);
      }
      @Override
      public void onException(HttpRequest2 req, Exception e) {
         final BaseAccountSdkActivity activity = activityRef.get();
         if (activity == null || activity.isFinishing())
            return;
         SmsVerifyListener listener = listenerRef.get();
         AccountSdkLoginUtils.dismissHost(activity);
         showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
         if(listener != null) {
            listener.onError();
         }
      }
      @Override
      public void onResponse(int statusCode, Map<String, List<String>> headers, String string) {
         final BaseAccountSdkActivity activity = activityRef.get();
         boolean isAvailable = activity != null && !activity.isFinishing();
         // Returns early when the activity is gone, so the listener gets no callback in that case.
         if (!isAvailable)
            return;
         SmsVerifyListener listener = listenerRef.get();
         AccountSdkLoginUtils.dismissHost(activity);
         if (statusCode == 200) {
            try {
               AccountSdkSmsVerifyBean accountSdkSmsVerifyBean = JsonUtils.fromJson(string, AccountSdkSmsVerifyBean.class);
               if (accountSdkSmsVerifyBean != null) {
                  AccountSdkSmsVerifyBean.MetaBean metaBean = accountSdkSmsVerifyBean.getMeta();
                  if (metaBean != null && metaBean.getCode() == 0) {
                     // Marks the request handled before the listener receives the phone and the
                     // captcha that was sent.
                     activity.onRequestHandled();
                     if (listener != null) {
                        listener.onVerified(phoneCc, phone, captcha);
                     }
                  } else if (metaBean != null && metaBean.getCode() == 40719 && !TextUtils.isEmpty(metaBean.getMsg())) {
                     // For this code with a message, the confirm dialog with the appeal URL and
                     // sid is shown, and the listener is not called.
                     activity.onRequestHandled();
                     AccountSdkLoginUtils.showConfirmDialog(
                           activity,
                           metaBean.getMsg(),
                           AccountAppealHelper.buildPhoneAppealUrl(phoneCc, phone),
                           metaBean.getSid());
                  } else if (metaBean != null && !CaptchaDialogHelper.handleCaptchaErrorCode(activity, metaBean.getCode(),
                        metaBean.getMsg(), viewRef.get(),
                        new CaptchaDialogHelper.CaptchaSubmitListener() {
                           @Override
                           public void onCaptchaSubmit(String captcha, ImageView captchaImageView) {
                              // Retries with the newly typed captcha and view, reusing this
                              // callback's scene, phone and listener; sendSmsCode signs the new
                              // captcha again.
                              sendSmsCode(activity, sceneType, phoneCc, phone, captcha, captchaImageView, listener);
                           }
                        })) {
                     // Reached when handleCaptchaErrorCode returns false for this code; the
                     // message is shown, and the listener is not called.
                     activity.onRequestHandled();
                     showError(activity, metaBean.getMsg());
                  }
               } else {
                  // A null bean counts as a generic request error and is also reported to the
                  // listener.
                  showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                  if(listener != null) {
                     listener.onError();
                  }
               }
            } catch (JsonSyntaxException e) {
               e.printStackTrace();
               showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
               if (listener != null) {
                  listener.onError();
               }
            }
         } else {
            // A non-200 status shows the generic request error and calls the listener's onError.
            showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            if (listener != null) {
               listener.onError();
            }
         }
      }
   }
}
