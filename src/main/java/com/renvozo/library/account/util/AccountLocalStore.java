/*
 * Persists two JSON lists of account data in the private SharedPreferences file
 * "ACCOUNT_PERSISTENT_TABLE", each list ordered newest first. Under "PREFERENCES_USER_IFNO" it
 * keeps up to eight login-success records with their tokens. Under "PREFERENCES_HISTORY_USER_IFNO"
 * it keeps at most two login-history entries, and the latest one picks the preferred login
 * platform. Every history read and write first checks PlatformSupportCache.isHistoryLoginOpen():
 * when that is off, reads return "" or null and writes do nothing. Each write parses the stored
 * JSON, changes the list and writes it back whole with apply(), which updates the in-memory
 * preferences at once and writes to disk later.
 */
package com.renvozo.library.account.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.renvozo.library.account.bean.AccountSdkClientConfigs;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.bean.AccountSdkLoginSuccessBean;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.bean.AccountSdkUserExBean;
import com.renvozo.library.account.bean.AccountSdkUserHistoryBean;
import com.renvozo.library.account.open.MobileOperator;
import com.renvozo.library.application.BaseApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import events.EventDispatcher;
import app.model2.LoginBeanHolder;
import app.model2.TextCarrier;
import account.config.JsonUtils;
import account.eventbus.AccountSdkFacade;
import account.PlatformSupportCache;

/**
 * 账号登录信息数据存储
 */
public class AccountLocalStore {

    /**
     * 清除登录历史记录
     */
    public static void clearLoginHistory() {
        Context context = BaseApplication.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_PERSISTENT_TABLE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Drops the whole history list. Unlike the other history methods, this one does not check
        // whether history login is open, so it clears the key in every case.
        editor.remove("PREFERENCES_HISTORY_USER_IFNO");
        editor.apply();
    }

    /**
     * 获取最可用的登录方式
     */
    @Nullable
    public static AccountSdkPlatform getAvailablePlatform(AccountSdkClientConfigs sdkClientConfigs) {
        //获取最新的登录方式
        String latestPlatform = AccountLocalStore.getLatestHistoryPlatform();
        //判断登录平台是否开关开启
        AccountSdkPlatform accountSdkPlatform = null;
        // The platform string from the latest history entry is matched against each
        // AccountSdkPlatform value. A string that matches none of them, or an empty string, leaves
        // accountSdkPlatform null, and the method then returns null.
        if (!TextUtils.isEmpty(latestPlatform)){
            AccountSdkPlatform[] platforms = AccountSdkPlatform.values();
            for (AccountSdkPlatform platform : platforms){
                if (platform.getValue().equals(latestPlatform)){
                    accountSdkPlatform = platform;
                    break;
                }
            }
        }
        if(accountSdkPlatform != null){
            // Platforms in this list count as disabled: the latest platform is returned only if it
            // is not in the list.
            List<AccountSdkPlatform> needCheckPlatform = AccountSdkFacade.getPlatforms();
            boolean yy = sdkClientConfigs.getEnable_yy();
            //yy 开关关闭时，把 YY_LIVE 也加入需要检查的平台
            if(null!= needCheckPlatform && !needCheckPlatform.isEmpty()){
                // When the client config turns YY off, YY_LIVE is added to the disabled set.
                // Example: facade list [A] with enable_yy false becomes [A, YY_LIVE], so a latest
                // platform of YY_LIVE gives null and A also gives null.
                if(!yy){
                    if(!needCheckPlatform.contains(AccountSdkPlatform.YY_LIVE)){
                        needCheckPlatform.add(AccountSdkPlatform.YY_LIVE);
                    }
                }
            }else{
                if(!yy){
                    // There is no facade list to extend, so a new list holding only YY_LIVE is
                    // built. This way the YY switch still applies when no other platform is
                    // disabled.
                    needCheckPlatform = new ArrayList<>();
                    needCheckPlatform.add(AccountSdkPlatform.YY_LIVE);
                }
            }
            // A null or empty disabled set skips this check, so the matched platform is returned
            // as is at the end.
            if (needCheckPlatform != null && !needCheckPlatform.isEmpty()) {
                boolean isAvailable = !needCheckPlatform.contains(accountSdkPlatform);
                if (isAvailable) {
                    return accountSdkPlatform;
                } else {
                    return null;
                }
            }
        }
        return accountSdkPlatform;
    }

    /**
     * 保存登录成功信息
     */
    public static void saveLoginSuccessInfo(AccountSdkLoginSuccessBean bean) {
        // Stops before touching storage when there is no bean. The failure is logged only when
        // debug logging is on.
        if (bean == null || TextUtils.isEmpty(bean.getUid() + "")) {
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.logError(">>>> keepLoginSuccessInfo failed !!! " + (bean == null ? "bean is null" : " uid is " + bean.getUid()));
            }
            return;
        }
        // The elapsed-realtime start time is used only for the debug log of how long the save
        // took.
        long startTime = SystemClock.elapsedRealtime();
        Context context = BaseApplication.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_PERSISTENT_TABLE", Context.MODE_PRIVATE);

        String data = preferences.getString("PREFERENCES_USER_IFNO", "");

        // With nothing stored yet, the bean becomes a one-element list.
        if (TextUtils.isEmpty(data)) {
            List<AccountSdkLoginSuccessBean> litSuccessBean = new ArrayList<>();
            litSuccessBean.add(bean);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("PREFERENCES_USER_IFNO", JsonUtils.toJson(litSuccessBean));
            editor.apply();
        } else {
            // If the stored JSON fails to parse to a list, nothing is written and the stored value
            // is left as it was.
            List<AccountSdkLoginSuccessBean> litSuccessBean = JsonUtils.fromJsonList(data, AccountSdkLoginSuccessBean.class);
            if (litSuccessBean != null) {

                // 如果用户之前已经保存过，就移到最前面，不再新加
                boolean exist = false;
                // Uids are compared as primitives with ==. When one matches, that entry is removed
                // and the new bean is put at index 0, so a returning user moves to the front with
                // fresh data and the list does not grow.
                for (int i = 0; i < litSuccessBean.size(); i++) {
                    if (bean.getUid() == (litSuccessBean.get(i).getUid())) {
                        litSuccessBean.remove(i);
                        litSuccessBean.add(0, bean);
                        exist = true;
                    }
                }

                if (!exist) {
                    // 如果超过限定的大小，那么最后一个删除
                    if (litSuccessBean.size() == 8) {
                        litSuccessBean.remove(7);
                    }

                    // 排序， 最新加入的在最前面
                    litSuccessBean.add(0, bean);
                }

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("PREFERENCES_USER_IFNO", JsonUtils.toJson(litSuccessBean));
                editor.apply();
            }
        }
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.logDebug(">>>> keepLoginSuccessInfo done ! time cost " + (SystemClock.elapsedRealtime() - startTime));
        }
    }

    /**
     * 获取用户登录历史记录
     */
    public static String getHistoryUserJson() {
        // Returns the raw history JSON string, or "" when history login is off or nothing is
        // stored. Callers must parse it themselves.
        if (!PlatformSupportCache.isHistoryLoginOpen()) {
            return "";
        }
        Context context = BaseApplication.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_PERSISTENT_TABLE", Context.MODE_PRIVATE);
        return preferences.getString("PREFERENCES_HISTORY_USER_IFNO", "");
    }

    /**
     * 获取用户最后一次登录的授权方式
     */
    @Nullable
    public static AccountSdkUserHistoryBean getLatestHistoryUser() {
        if (!PlatformSupportCache.isHistoryLoginOpen()) {
            return null;
        }
        Context context = BaseApplication.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_PERSISTENT_TABLE", Context.MODE_PRIVATE);

        String userData = preferences.getString("PREFERENCES_HISTORY_USER_IFNO", "");

        // Index 0 is the most recent entry because saveHistoryUser always inserts at the front. An
        // empty or unparsable list gives null.
        if (!TextUtils.isEmpty(userData)) {
            List<AccountSdkUserHistoryBean> litUserHistoryBean = JsonUtils.fromJsonList(userData, AccountSdkUserHistoryBean.class);
            if (litUserHistoryBean != null && !litUserHistoryBean.isEmpty()) {
                return litUserHistoryBean.get(0);
            }
        }
        return null;
    }

    /**
     * 获取保存的用户信息
     */
    public static String getUserInfoJson() {
        // Raw login-success list JSON, not gated by the history switch. It returns "" when nothing
        // has been saved.
        Context context = BaseApplication.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_PERSISTENT_TABLE", Context.MODE_PRIVATE);
        return preferences.getString("PREFERENCES_USER_IFNO", "");
    }

    /**
     * 获取最后登录的用户信息
     */
    public static String getLatestUserInfoJson() {
        Context context = BaseApplication.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_PERSISTENT_TABLE", Context.MODE_PRIVATE);

        // Re-serializes only the front entry, which saveLoginSuccessInfo and the "switch" action
        // keep as the current account. It returns "" if nothing is stored or the list is empty.
        String data = preferences.getString("PREFERENCES_USER_IFNO", "");
        if (!TextUtils.isEmpty(data)) {
            List<AccountSdkLoginSuccessBean> litSuccessBean = JsonUtils.fromJsonList(data, AccountSdkLoginSuccessBean.class);
            if (litSuccessBean != null && litSuccessBean.size() > 0) {
                return JsonUtils.toJson(litSuccessBean.get(0));
            }
        }
        return "";
    }

    /**
     * 获取历史登录的方式
     */
    public static String getLatestHistoryPlatform() {
        if (!PlatformSupportCache.isHistoryLoginOpen()) {
            return "";
        }
        Context context = BaseApplication.getApplication();

        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_PERSISTENT_TABLE", Context.MODE_PRIVATE);
        // getAvailablePlatform reads this result. An entry saved from a one-click login has an
        // empty platform, so that path gives "" and no preferred platform.
        String userData = preferences.getString("PREFERENCES_HISTORY_USER_IFNO", "");
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.logError("Read history login info : " + userData);
        }

        String latestPlatform = "";
        if (!TextUtils.isEmpty(userData)) {
            List<AccountSdkUserHistoryBean> litUserHistoryBean = JsonUtils.fromJsonList(userData, AccountSdkUserHistoryBean.class);
            if (litUserHistoryBean != null && !litUserHistoryBean.isEmpty()) {
                latestPlatform = litUserHistoryBean.get(0).getPlatform();
            }
        }
        return latestPlatform;
    }

    /**
     * 保存用户登录历史记录
     */
    public static void saveHistoryUser(AccountSdkUserHistoryBean bean) {
        // The uid is a String here, unlike the numeric uid in the login-success list. An empty uid
        // is never stored.
        if (bean == null || TextUtils.isEmpty(bean.getUid())) {
            return;
        }
        if (!PlatformSupportCache.isHistoryLoginOpen()) {
            return;
        }

        Context context = BaseApplication.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_PERSISTENT_TABLE", Context.MODE_PRIVATE);

        String data = preferences.getString("PREFERENCES_HISTORY_USER_IFNO", "");

        // With no stored history, the bean becomes the only entry.
        if (TextUtils.isEmpty(data)) {
            List<AccountSdkUserHistoryBean> litUserHistoryBean = new ArrayList<>();
            litUserHistoryBean.add(bean);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("PREFERENCES_HISTORY_USER_IFNO", JsonUtils.toJson(litUserHistoryBean));
            editor.apply();
        } else {
            List<AccountSdkUserHistoryBean> litUserHistoryBean = JsonUtils.fromJsonList(data, AccountSdkUserHistoryBean.class);
            if (litUserHistoryBean != null) {
                // History holds at most two entries. Example: [A, B] plus A' (same uid as A) gives
                // [A', B]. [A, B] plus C gives [C, A] because B is dropped. [A, B] plus a bean
                // with B's uid also drops index 1, giving [B', A].
                if (litUserHistoryBean.size() == 2) {
                    AccountSdkUserHistoryBean firstBean = litUserHistoryBean.get(0);
                    if (bean.getUid().equals(firstBean.getUid())) {
                        litUserHistoryBean.remove(0);
                        litUserHistoryBean.add(0, bean);
                    } else {
                        litUserHistoryBean.remove(1);
                        litUserHistoryBean.add(0, bean);
                    }
                } else if (litUserHistoryBean.size() == 1) {
                    AccountSdkUserHistoryBean firstBean = litUserHistoryBean.get(0);
                    if (bean.getUid().equals(firstBean.getUid())) {
                        litUserHistoryBean.clear();
                    }
                    litUserHistoryBean.add(0, bean);
                }
                // Lists of any other size are written back unchanged, without the new bean.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("PREFERENCES_HISTORY_USER_IFNO", JsonUtils.toJson(litUserHistoryBean));
                editor.apply();
            }
        }
    }

    /**
     * 更新用户登录历史记录
     */
    public static void updateHistoryUser(AccountSdkUserHistoryBean bean) {
        try {
            if (bean == null || TextUtils.isEmpty(bean.getUid())) {
                return;
            }

            if (!PlatformSupportCache.isHistoryLoginOpen()) {
                return;
            }

            Context context = BaseApplication.getApplication();
            SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_PERSISTENT_TABLE", Context.MODE_PRIVATE);
            String data = preferences.getString("PREFERENCES_HISTORY_USER_IFNO", "");
            // Updates only an entry that already exists and never adds one, so an empty store ends
            // the call here.
            if (TextUtils.isEmpty(data)) {
                return;
            }

            List<AccountSdkUserHistoryBean> litUserHistoryBean = JsonUtils.fromJsonList(data, AccountSdkUserHistoryBean.class);
            if (litUserHistoryBean == null || litUserHistoryBean.isEmpty()) {
                return;
            }

            // Only the first entry with the same uid is merged. Each field is copied only when the
            // incoming value is non-empty, so a partial bean cannot blank out stored avatar,
            // email, name or phone data.
            for (AccountSdkUserHistoryBean userHistoryBean : litUserHistoryBean) {
                if (bean.getUid().equals(userHistoryBean.getUid())) {
                    if (!TextUtils.isEmpty(bean.getAvatar())) {
                        userHistoryBean.setAvatar(bean.getAvatar());
                    }

                    if (!TextUtils.isEmpty(bean.getEmail())) {
                        userHistoryBean.setEmail(bean.getEmail());
                    }

                    if (!TextUtils.isEmpty(bean.getScreen_name())) {
                        userHistoryBean.setScreen_name(bean.getScreen_name());
                    }

                    if (!TextUtils.isEmpty(bean.getPhone())) {
                        userHistoryBean.setPhone(bean.getPhone());
                    }

                    if (!TextUtils.isEmpty(bean.getPhone_cc())) {
                        userHistoryBean.setPhone_cc(bean.getPhone_cc());
                    }
                    break;
                }
            }

            // The list is written back even if no uid matched. In that case the stored content is
            // only re-serialized.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("PREFERENCES_HISTORY_USER_IFNO", JsonUtils.toJson(litUserHistoryBean));
            editor.apply();
        } catch (Exception e) {
            // A parse or JSON failure is printed and swallowed, which leaves the stored history as
            // it was.
            e.printStackTrace();
        }
    }

    /**
     * 删除用户登录历史记录
     *
     * @param bean 要删除的历史记录
     */
    public static void removeHistoryUser(AccountSdkUserHistoryBean bean) {
        // An entry is removed only if both uid and platform match. A one-click entry has an empty
        // platform, so this check returns before it can be removed.
        String uid = bean.getUid();
        String platform = bean.getPlatform();
        //检查数据是否为空
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(platform)) {
            return;
        }

        if (!PlatformSupportCache.isHistoryLoginOpen()) {
            return;
        }

        Context context = BaseApplication.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_PERSISTENT_TABLE", Context.MODE_PRIVATE);
        String data = preferences.getString("PREFERENCES_HISTORY_USER_IFNO", "");
        if (!TextUtils.isEmpty(data)) {
            List<AccountSdkUserHistoryBean> litUserHistoryBean = JsonUtils.fromJsonList(data, AccountSdkUserHistoryBean.class);
            if (litUserHistoryBean != null && !litUserHistoryBean.isEmpty()) {
                // The iterator's remove() is used so that entries can be dropped while iterating
                // without a ConcurrentModificationException. Every matching entry is removed, not
                // just the first.
                for (Iterator<AccountSdkUserHistoryBean> iterator = litUserHistoryBean.iterator(); iterator.hasNext(); ) {
                    AccountSdkUserHistoryBean item = iterator.next();
                    if (uid.equals(item.getUid()) && platform.equals(item.getPlatform())) {
                        iterator.remove();
                    }
                }
                SharedPreferences.Editor editor = preferences.edit();
                if (!litUserHistoryBean.isEmpty()) {
                    editor.putString("PREFERENCES_HISTORY_USER_IFNO", JsonUtils.toJson(litUserHistoryBean));
                    editor.apply();
                } else {
                    // When the last entry goes, the key is removed rather than storing "[]". Later
                    // reads then see an empty string and return null or "" as for a fresh install.
                    editor.remove("PREFERENCES_HISTORY_USER_IFNO");
                    editor.apply();
                }
            }
        }
    }

    /**
     * Applies a list action to the stored login-success accounts. "switch" moves the account at
     * index to the front and makes it the active login, "remove" deletes the account at index, and
     * "update" replaces the account whose uid equals updateAccount's. Any other action leaves the
     * list as it is, but it is still re-saved and the connect-bean cache is still cleared.
     */
    public static void updateAccountList(String action, String index, AccountSdkLoginSuccessBean updateAccount) {
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(index)) {
            return;
        }
        Context context = BaseApplication.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_PERSISTENT_TABLE", Context.MODE_PRIVATE);
        String data = preferences.getString("PREFERENCES_USER_IFNO", "");
        if (!TextUtils.isEmpty(data)) {
            List<AccountSdkLoginSuccessBean> litSuccessBean = JsonUtils.fromJsonList(data, AccountSdkLoginSuccessBean.class);
            // index must be a decimal integer. Only the "remove" and "switch" branches check it
            // against the list size.
            int touchPosition;
            try {
                touchPosition = Integer.parseInt(index);
            } catch (NumberFormatException e) {
                return;
            }
            AccountSdkLoginSuccessBean accountSdkLoginSuccessBean = null;
            AccountSdkLoginConnectBean accountConnectBean = null;
            if ("switch".equals(action)) {
                if (litSuccessBean == null || touchPosition < 0 || touchPosition >= litSuccessBean.size()) {
                    return;
                }
                // The connect bean is built from the chosen account's token fields. It is later
                // saved under the login client id and posted as the new login state. The client id
                // is turned into a String for it.
                accountConnectBean = new AccountSdkLoginConnectBean();
                // Example: [A, B, C] with index "2" becomes [C, A, B], so C is what
                // getLatestUserInfoJson returns afterwards.
                accountSdkLoginSuccessBean = litSuccessBean.remove(touchPosition);
                litSuccessBean.add(0, accountSdkLoginSuccessBean);
                accountConnectBean.setAccess_token(accountSdkLoginSuccessBean.getAccess_token());
                accountConnectBean.setExpires_at(accountSdkLoginSuccessBean.getExpires_at());
                accountConnectBean.setRefresh_expires_at(accountSdkLoginSuccessBean.getRefresh_expires_at());
                accountConnectBean.setRefresh_time(accountSdkLoginSuccessBean.getRefresh_time());
                accountConnectBean.setRefresh_token(accountSdkLoginSuccessBean.getRefresh_token());
                accountConnectBean.setPlatform(accountSdkLoginSuccessBean.getPlatform());
                accountConnectBean.setClient_id(String.valueOf(accountSdkLoginSuccessBean.getClient_id()));
                accountConnectBean.setIs_register(accountSdkLoginSuccessBean.getIs_register());
            } else if ("remove".equals(action)) {
                if (litSuccessBean != null && litSuccessBean.size() > 0) {
                    if (touchPosition < litSuccessBean.size()) {
                        litSuccessBean.remove(touchPosition);
                    }
                }
            } else if ("update".equals(action) && updateAccount != null) {
                // Matches the first account with the same numeric uid and replaces the whole
                // record, tokens included, with updateAccount. If no uid matches, the list is
                // unchanged.
                for (int i = 0; i < litSuccessBean.size(); i++) {
                    if (updateAccount.getUid() == (litSuccessBean.get(i).getUid())) {
                        litSuccessBean.set(i, updateAccount);
                        break;
                    }
                }
            }
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.logInfo("updateAccountList updateAccount:" + JsonUtils.toJson(litSuccessBean));
            }
            // The new list is written before the cache is cleared and the events are posted.
            // Because apply() updates the in-memory preferences at once, a listener that reads
            // this store sees the new order.
            SharedPreferences.Editor editor = preferences.edit();
            // 将保存的用户信息重新赋值给更改后的用户list
            editor.putString("PREFERENCES_USER_IFNO", JsonUtils.toJson(litSuccessBean));
            editor.apply();
            // 清除缓存
            AccountTokenStore.clearConnectBeanCache();
            if ("switch".equals(action)) {
                // Only a switch changes the active account. It then records the account in the
                // login history, stores its tokens as the current connect bean, and posts both the
                // token holder and the full account JSON.
                saveHistoryFromLogin(accountSdkLoginSuccessBean);
                AccountTokenStore.saveConnectBeanForUid(accountConnectBean, AccountSdkFacade.getLoginClientId());
                EventDispatcher.getDefault().post(new LoginBeanHolder(accountConnectBean));
                EventDispatcher.getDefault().post(new TextCarrier(JsonUtils.toJson(accountSdkLoginSuccessBean)));
            } else if ("update".equals(action) && updateAccount != null) {
                // An update also refreshes the user info that the token store keeps.
                AccountTokenStore.saveUserInfo(updateAccount);
            }
        }
    }

    public static void updateAccountListFromJson(String action, String index, String updateAccountJson) {
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(index)) {
            return;
        }
        AccountSdkLoginSuccessBean updateAccount = null;
        // JSON is parsed only for "update". Other actions always pass null, and so does "update"
        // with empty JSON, in which case the list is only re-saved.
        if ("update".equals(action) && !TextUtils.isEmpty(updateAccountJson)) {
            updateAccount = JsonUtils.fromJson(updateAccountJson, AccountSdkLoginSuccessBean.class);
        }
        updateAccountList(action, index, updateAccount);
    }

    public static void saveHistoryFromLogin(@Nullable AccountSdkLoginSuccessBean successBean) {
        if (successBean == null) {
            return;
        }
        AccountSdkUserHistoryBean accountSdkUserHistoryBean = new AccountSdkUserHistoryBean();
        // Turns a login-success record into a history entry. The numeric uid is turned into a
        // String, so it is never empty and saveHistoryUser accepts it.
        accountSdkUserHistoryBean.setUid(successBean.getUid() + "");
        // Without a user object, only the uid is set, and the entry is saved with no profile or
        // platform.
        if (successBean.getUser() != null) {
            accountSdkUserHistoryBean.setAvatar(successBean.getUser().getAvatar());
            accountSdkUserHistoryBean.setEmail(successBean.getUser().getEmail());
            accountSdkUserHistoryBean.setPhone(successBean.getUser().getPhone());
            // phone_cc is concatenated into a String, so a null value would be stored as the text
            // "null".
            accountSdkUserHistoryBean.setPhone_cc(successBean.getUser().getPhone_cc() + "");
            accountSdkUserHistoryBean.setScreen_name(successBean.getUser().getScreen_name());
            String platform = successBean.getPlatform();
            boolean oneClick = false;
            MobileOperator[] mobileOperators = MobileOperator.values();
            // A platform equal to a mobile operator's name marks a one-click login.
            for (MobileOperator operator : mobileOperators) {
                if (operator.getOperatorName().equals(platform)) {
                    //如果是一键登录 负责写进对应一键登录方式
                    oneClick = true;
                    break;
                }
            }
            if (oneClick) {
                // For a one-click login, the operator name goes in one_click and the platform is
                // set to "", so getLatestHistoryPlatform later returns "" for this entry. Other
                // logins keep their platform string.
                accountSdkUserHistoryBean.setOne_click(platform);
                accountSdkUserHistoryBean.setPlatform("");
            } else {
                accountSdkUserHistoryBean.setPlatform(platform);
            }
        }
        AccountLocalStore.saveHistoryUser(accountSdkUserHistoryBean);
    }

    /**
     * 修改用户基础信息
     */
    public static void updateUserInfo(AccountSdkUserExBean bean) {
        if (bean == null) {
            return;
        }
        try {
            Context context = BaseApplication.getApplication();
            SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_PERSISTENT_TABLE", Context.MODE_PRIVATE);

            String data = preferences.getString("PREFERENCES_USER_IFNO", "");
            if (!TextUtils.isEmpty(data)) {
                // Only the front entry, the current account, is edited. Its user object is changed
                // in place and the whole list is saved again, so the other accounts are untouched.
                List<AccountSdkLoginSuccessBean> litUserBean = JsonUtils.fromJsonList(data, AccountSdkLoginSuccessBean.class);
                AccountSdkLoginSuccessBean.UserBean userBean = litUserBean.get(0).getUser();

                // As in updateHistoryUser, each profile field is replaced only when the incoming
                // value is non-empty, so a bean carrying a single change updates just that field.
                if (!TextUtils.isEmpty(bean.getScreen_name())) {
                    userBean.setScreen_name(bean.getScreen_name());
                }

                if (!TextUtils.isEmpty(bean.getCountry())) {
                    userBean.setCountry(bean.getCountry());
                }

                if (!TextUtils.isEmpty(bean.getCountry_name())) {
                    userBean.setCountry_name(bean.getCountry_name());
                }

                if (!TextUtils.isEmpty(bean.getProvince())) {
                    userBean.setProvince(bean.getProvince());
                }

                if (!TextUtils.isEmpty(bean.getProvince_name())) {
                    userBean.setProvince_name(bean.getProvince_name());
                }

                if (!TextUtils.isEmpty(bean.getCity())) {
                    userBean.setCity(bean.getCity());
                }

                if (!TextUtils.isEmpty(bean.getCity_name())) {
                    userBean.setCity_name(bean.getCity_name());
                }

                if (!TextUtils.isEmpty(bean.getLocation())) {
                    userBean.setLocation(bean.getLocation());
                }

                if (!TextUtils.isEmpty(bean.getAvatar())) {
                    userBean.setAvatar(bean.getAvatar());
                }

                if (!TextUtils.isEmpty(bean.getBirthday())) {
                    userBean.setBirthday(bean.getBirthday());
                }

                if (!TextUtils.isEmpty(bean.getGender())) {
                    userBean.setGender(bean.getGender());
                }

                SharedPreferences.Editor editor = preferences.edit();
                if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                    AccountSdkLog.logInfo("updateLoginInfo data 1: " + JsonUtils.toJson(litUserBean));
                }

                editor.putString("PREFERENCES_USER_IFNO", JsonUtils.toJson(litUserBean));
                editor.apply();
            }
        } catch (Exception e) {
            // Any exception, including one from an empty stored list or an entry with no user
            // object, is printed, and the stored data is left unchanged.
            e.printStackTrace();
        }
    }
}
