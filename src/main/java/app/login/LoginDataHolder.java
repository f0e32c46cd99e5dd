/*
 * Keeps a single login data bean in a shared static field.
 */
package app.login;

import com.renvozo.library.account.bean.AccountSdkLoginDataBean;

public class LoginDataHolder {
    public static AccountSdkLoginDataBean loginDataBean;
}
