/*
 * Mutable holder giving public access to one account login connection bean.
 */
package app.model2;

import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;

public class LoginBeanHolder {
    public AccountSdkLoginConnectBean loginBean;

    public LoginBeanHolder(AccountSdkLoginConnectBean loginBean) {
        this.loginBean = loginBean;
    }
}
