/*
 * Turns a login response JSON string into stored session data and a follow-up event.
 * handleLoginSuccess maps the JSON onto a connect bean and fills in the platform, user, tokens and
 * per-client tokens. It derives a login type, starts the session handler if it is idle, and then
 * either redirects to a profile web page through openProfileIfNeeded or saves the user history,
 * connect data and success bean before posting an ActivityConfig or ActivityOptions event.
 * getLoginTypeFromJson tells a registration from a plain login, and the parse helpers build
 * AccountModuleClientBean lists from one object or from a module_client_token map.
 */
package app.login;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.bean.AccountModuleClientBean;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.bean.AccountSdkLoginSuccessBean;
import com.renvozo.library.account.bean.AccountSdkUserHistoryBean;
import com.renvozo.library.account.open.MobileOperator;
import com.renvozo.library.account.protocol.AccountSdkJsFunGetRegisterResponse;
import com.renvozo.library.account.util.AccountLocalStore;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.AccountTokenStore;
import com.renvozo.library.application.BaseApplication;

import org.greenrobot.eventbus.EventBus;
import app.model2.ActivityConfig;
import app.model2.ActivityOptions;
import account.config.JsonUtils;
import account.eventbus.AccountSdkFacade;
import account.eventbus.Session;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装logint，login的成功参数为json文本
 * 将json解析并分发
 *
 */

public class LoginSuccessUtil {
   /**
    * Wraps one client object in a one-element list. client_id is required: when it is absent,
    * getString throws and the method returns null, while a null input gives an empty list. Missing
    * tokens stay null and missing expiry times become 0.
    */
   public static ArrayList<AccountModuleClientBean> parseModuleClients(JSONObject jsonObject) {
      if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
         AccountSdkLog.i("AccountSdkLoginSuccessUtil getModuleClientListFromJsonObject");
      }
      ArrayList<AccountModuleClientBean> mcList = new ArrayList<>();
      if (jsonObject != null) {
         try {
            AccountModuleClientBean mc = new AccountModuleClientBean();
            mc.setClient_id(jsonObject.getString("client_id"));
            mc.setAccess_token(jsonObject.optString("access_token", null));
            mc.setRefresh_token(jsonObject.optString("refresh_token", null));
            mc.setExpires_at(jsonObject.optLong("expires_at", 0));
            mc.setRefresh_expires_at(jsonObject.optLong(
                  "refresh_expires_at", 0));
            mcList.add(mc);
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }
      return mcList;
   }

   /**
    * jsonObject must not be null, and each value in the map must itself be a JSON object. One bean
    * is built per key, with the key used as the client id; empty keys are skipped, and an absent
    * map yields an empty list. Example: {"module_client_token":{"a1":{"access_token":"t"}}} gives
    * one bean with client id a1, access token t, a null refresh token and both expiry times 0.
    */
   public static ArrayList<AccountModuleClientBean> parseModuleClientTokens(JSONObject jsonObject) {
      JSONObject moduleClients = jsonObject.optJSONObject("module_client_token");
      Iterator<String> keys;
      String appid;

      ArrayList<AccountModuleClientBean> mcList = new ArrayList<>();

      if (moduleClients != null) {
         keys = moduleClients.keys();
         while (keys.hasNext()) {
            appid = keys.next();
            if (!TextUtils.isEmpty(appid)) {
               AccountModuleClientBean mc = new AccountModuleClientBean();
               JSONObject fos = moduleClients.optJSONObject(appid);
               mc.setClient_id(appid);
               mc.setAccess_token(fos.optString("access_token", null));
               mc.setRefresh_token(fos.optString("refresh_token", null));
               mc.setExpires_at(fos.optLong("expires_at", 0));
               mc.setRefresh_expires_at(fos.optLong(
                     "refresh_expires_at", 0));
               mcList.add(mc);
            }
         }
      }
      return mcList;
   }

   /**
    * Returns 2 when register_process is true and 1 otherwise, including for empty or unparsable
    * JSON. Example: {"register_process":true} gives 2, and "{}" gives 1.
    */
   public static int getLoginTypeFromJson(String loginJson) {
      if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
         AccountSdkLog.i("AccountSdkLogin loginSuccess");
      }
      int result = 1;
      if (!TextUtils.isEmpty(loginJson)) {
         JSONObject jsonObject = null;
         try {
            jsonObject = new JSONObject(loginJson);
         } catch (JSONException e) {
         }
         if (jsonObject != null) {
            boolean isRegisterProcess = jsonObject.optBoolean("register_process", false);
            result = isRegisterProcess ? 2 : 1;
         }

         if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.i("AccountSdkLogin typeEvent:" + result);
         }
      }
      return result;
   }

   /**
    * jsonUser must not be null. When platform equals a mobile operator name, it is stored as
    * one_click with an empty platform; otherwise it is stored as platform. The isNull checks keep
    * a missing or JSON-null phone_cc, email or phone as Java null rather than the text optString
    * would return.
    */
   public static void saveUserHistory(JSONObject jsonUser, String platform) {
      AccountSdkUserHistoryBean history = new AccountSdkUserHistoryBean();
      history.setUid(jsonUser.optString("id"));
      history.setAvatar(jsonUser.optString("avatar"));
      history.setScreen_name(jsonUser.optString("screen_name"));
      boolean easyLogin = false;
      String phoneCc = jsonUser.isNull("phone_cc") ? null : jsonUser.optString("phone_cc");
      history.setPhone_cc(phoneCc);
      for (MobileOperator type : MobileOperator.values()) {
         if (type.getOperatorName().equals(platform)) {
            easyLogin = true;
            break;
         }
      }
      if (easyLogin) {
         history.setOne_click(platform);
         history.setPlatform("");
      } else {
         history.setPlatform(platform);
      }
      String emailString = jsonUser.isNull("email") ? null : jsonUser.optString("email");
      String phoneString = jsonUser.isNull("phone") ? null : jsonUser.optString("phone");
      history.setEmail(emailString);
      history.setPhone(phoneString);

      AccountLocalStore.saveHistoryUser(history);
   }

   /**
    * Parses the full login JSON again into a success bean and stores it locally.
    */
   public static void saveLoginSuccessData(String jsonString) {
      AccountSdkLoginSuccessBean bean = JsonUtils.fromJson(jsonString, AccountSdkLoginSuccessBean.class);
      AccountLocalStore.saveLoginSuccessInfo(bean);
   }

   /**
    * singleActivity may be null, and platform is used only when the JSON carries none. isM is
    * copied into the posted event's active flag. Order matters here: the session is started and
    * the stored register response is cleared before openProfileIfNeeded, which may set it again.
    */
   public static void handleLoginSuccess(@Nullable Activity singleActivity, int theme, String platform, String loginJson, boolean isM) {

      if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
         AccountSdkLog.i(">>> Login Success ! theme is " + theme);
      }

      // loginJson must map to a non-null bean here, because getPlatform is called on the result
      // straight away.
      AccountSdkLoginConnectBean connectBean = JsonUtils.fromJson(loginJson, AccountSdkLoginConnectBean.class);
      if (TextUtils.isEmpty(connectBean.getPlatform())) {
         connectBean.setPlatform(platform);
      }
      String access_token = null;
      String uid = null;

      // Parses loginJson on its own, separately from the parse below.
      final int typeEvent = getLoginTypeFromJson(loginJson);
      boolean is_show_user_info_form;

      JSONObject jsonObject = null;
      if (!TextUtils.isEmpty(loginJson)) {
         try {
            jsonObject = new JSONObject(loginJson);
         } catch (JSONException e) {
         }
         if (jsonObject != null) {

            JSONObject suggested_info = jsonObject.optJSONObject("suggested_info");
            if (suggested_info != null) {
               connectBean.setSuggested_info_ex(suggested_info.toString());
            }

            JSONObject jsonUser = jsonObject.optJSONObject("user");
            if (jsonUser != null) {

               uid = jsonUser.optString("id");
               connectBean.setUser_ex(jsonUser.toString());
               connectBean.setId_ex(uid);
            }
            // optString gives empty text when access_token is absent, and optLong gives 0 for a
            // missing expiry.
            access_token = jsonObject.optString("access_token");
            connectBean.setAccess_token(access_token);
            connectBean.setWebview_token(jsonObject.optString("webview_token"));
            connectBean.setExpires_at(jsonObject.optLong("expires_at"));
            connectBean.setModuleClients(parseModuleClientTokens(jsonObject));
         }
      }

      // Any non-null platform gives 3, including the empty string set above; otherwise a plain
      // login gives 2 and a registration gives 1, which is the reverse of typeEvent. Example: a
      // null platform with register_process true gives typeEvent 2 and loginType 1.
      int loginType = connectBean.getPlatform() != null ? 3 : typeEvent == 1 ? 2 : 1;


      Session session = AccountSdkFacade.getSessionHandler();
      if (session != null && !session.isActive()) {
         session.onStart();
      }
      // Cleared so that only this login's JSON can be stored there; openProfileIfNeeded fills it
      // again when it opens the profile page.
      AccountSdkJsFunGetRegisterResponse.registerResponse = null;

      // A true result means the profile page was started, so nothing below is saved or posted. The
      // temporary access token that openProfileIfNeeded stores is saved in both cases.
      boolean showUserInfo = openProfileIfNeeded(singleActivity, loginJson, loginType);
      if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
         AccountSdkLog.d(">>>> loginSuccessAction ! showUserInfo=" + showUserInfo);
      }
      if (!showUserInfo) {
         if (jsonObject != null) {
            JSONObject jsonUser = jsonObject.optJSONObject("user");
            if (jsonUser != null) {
               saveUserHistory(jsonUser, connectBean.getPlatform());
            }
         }
         // The history entry is written first, then the connect data under the login client id,
         // then the success bean; all three happen only on this non-profile path.
         AccountTokenStore.saveLoginConnect(connectBean, AccountSdkFacade.getLoginClientId());

         saveLoginSuccessData(loginJson);

         // A null use_sdk_profile counts as enabled, the same rule openProfileIfNeeded applies;
         // only an explicit false forces the form flag to false.
         Boolean is_pc_force_show = AccountSdkFacade.getClientConfigs().getUse_sdk_profile();
         if (!TextUtils.isEmpty(loginJson) && (is_pc_force_show == null || is_pc_force_show)) {
            JSONObject configs = null;
            try {
               configs = new JSONObject(loginJson);
               is_show_user_info_form = configs != null && configs.optBoolean("show_user_info_form", false);
            } catch (JSONException e) {
               is_show_user_info_form = false;
               e.printStackTrace();
            }
         } else {
            is_show_user_info_form = false;
         }

         if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.d(">>>> loginSuccessAction ! UserMessage=" + AccountSdkFacade.getUserEx());
         }

         // typeEvent 2, a registration, posts ActivityOptions, and typeEvent 1 posts
         // ActivityConfig. Each event carries the form flag as visible and isM as active.
         if (typeEvent == 1) {
            ActivityConfig config = new ActivityConfig(singleActivity, connectBean.getPlatform(), loginJson);
            config.visible = is_show_user_info_form;
            config.active = isM;
            EventBus.getDefault().post(config);
         } else if (typeEvent == 2) {
            ActivityOptions options = new ActivityOptions(singleActivity, connectBean.getPlatform(), loginJson);
            options.visible = is_show_user_info_form;
            options.active = isM;
            EventBus.getDefault().post(options);
         } else {
            ActivityConfig config = new ActivityConfig(singleActivity, connectBean.getPlatform(), loginJson);
            config.visible = is_show_user_info_form;
            config.active = isM;
            EventBus.getDefault().post(config);
         }
      } else {
         if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.w("需要先完善下资料页");
         }
      }
   }

   /**
    * 登录后，需要跳转到补全资料
    */
   public static boolean openProfileIfNeeded(@Nullable final Activity activity, final String loginJson, int profileType) {
      // Whenever the JSON parses, its access_token is saved as a temporary token. The profile page
      // opens only when show_user_info_form is true and use_sdk_profile is not false; the login
      // JSON is then parked in registerResponse for that page. With a null activity, the
      // application context starts the page. Returns true only when the page was started; empty or
      // invalid JSON returns false.
      boolean showUserInfoForm = false;
      if (!(TextUtils.isEmpty(loginJson))) {
         try {
            JSONObject jsonObject = new JSONObject(loginJson);
            AccountTokenStore.saveTempAccessToken(BaseApplication.getApplication(),
                  jsonObject.optString("access_token"));
            showUserInfoForm = jsonObject.optBoolean("show_user_info_form");
            Boolean is_pc_force_show = AccountSdkFacade.getClientConfigs().getUse_sdk_profile();
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
               AccountSdkLog.d("AccountSdkLogin showUserInfo show_user_info_form:"
                     + showUserInfoForm + " , use_sdk_profile=" + is_pc_force_show);
            }
            if (showUserInfoForm && (is_pc_force_show == null || is_pc_force_show)) {
               AccountSdkJsFunGetRegisterResponse.registerResponse = loginJson;
               // Example: profileType 3 gives "&profile_type=3", appended to the profile page's
               // query.
               String params = "&profile_type=" + profileType;
               AccountSdkWebViewActivity.startWithContext(
                     activity == null ? BaseApplication.getApplication() : activity,
                     AccountSdkFacade.getLoginClientId(),
                     "/index.html#/client/dispatch?action=profile", params);
               return true;
            }
         } catch (JSONException e) {
            //ignore
         }
      }
      return false;
   }

}
