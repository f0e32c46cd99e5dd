/*
 * Compares a given phone country code with the one stored on the logged-in account, and keeps a
 * country code in preferences. matchCountryCode loads the connect bean for the login client and
 * parses its user_ex JSON into an MTAccountBean. It caches the parsed bean in a static field that
 * getAccount returns. saveCountryCode and getSavedCountryCode share one preference key;
 * CountryLocator in this package is the writer.
 */
package location;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.util.AccountTokenStore;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.mtcommunity.accounts.MTAccountBean;

import account.eventbus.AccountSdkFacade;
import app.prefs.PreferenceUtils;

public class AccountHelper {

    /**
     * Written only by matchCountryCode. It holds the parsed bean, or null after a JSON parse
     * failure. It keeps its previous value when there is no access token or user_ex is empty.
     */
    private static MTAccountBean account;

    // 返回1表示手机区号一致，0表示不一致，-1表示无法判断
    public static int matchCountryCode(int phoneCC) {
        AccountSdkLoginConnectBean connectBean = AccountTokenStore.loadConnectBean(AccountSdkFacade.getLoginClientId());
        if (AccountTokenStore.hasAccessToken(connectBean)) {
            if (TextUtils.isEmpty(connectBean.getUser_ex())) {
                return -1;
            }
            try {
                // Replaces the shared field on each successful parse, so getAccount reflects the
                // most recent call.
                account = GsonHolder.get().fromJson(connectBean.getUser_ex(), MTAccountBean.class);
            } catch (JsonSyntaxException e) {
                account = null;
                e.printStackTrace();
            }
            if (account == null || TextUtils.isEmpty(account.getPhone())) {
                return -1;
            }

            // For example, a stored phone_cc of 86 with an argument of 86 returns 1, and an
            // argument of 44 returns 0.
            return account.getPhone_cc() == phoneCC ? 1 : 0;
        }

        return -1;
    }

    /**
     * 返回保存的国家码
     */
    public static String getSavedCountryCode() {
        String countryCode = PreferenceUtils.getString(BaseApplication.getApplication(),
                "key_of_country_code");

        return countryCode;
    }

    public static MTAccountBean getAccount() {
        return account;
    }

    /**
     * Protected static, so classes in this package, such as CountryLocator, can call it.
     */
    protected static void saveCountryCode(@NonNull String countryCode) {
        PreferenceUtils.putString2(BaseApplication.getApplication(), "key_of_country_code",
                countryCode);
    }

}
