/*
 * Carries a caller's login choices to AccountSdkFacade.startLoginWithOptions, which reads the ui
 * to pick full or half screen and hands on the login data bean. The setters return this, so calls
 * chain, e.g. new LoginOptions(UI.HALF_SCREEN).setLoginScene(scene).
 */
package account.eventbus;

import com.renvozo.library.account.bean.AccountSdkLoginDataBean;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.open.DefaultLoginScene;
import com.renvozo.library.account.open.UI;

/**
 * What a caller asks of a login: full or half screen, the first scene, a known phone and the
 * dialog data to show.
 */
public class LoginOptions {

    /**
     * Final and never null, because the constructor turns null into FULL_SCREEN.
     */
    private final UI ui;
    /**
     * Never null either, because setLoginScene maps null back to DEFAULT.
     */
    private DefaultLoginScene loginScene = DefaultLoginScene.DEFAULT;
    private AccountSdkPhoneExtra phoneExtra;
    /**
     * Stays null unless set; startLoginWithOptions copies it to LoginDataHolder only when
     * non-null.
     */
    private AccountSdkLoginDataBean loginDataBean;

    public LoginOptions(UI ui) {
        this.ui = ui == null ? UI.FULL_SCREEN : ui;
    }

    public UI getUi() {
        return ui;
    }

    public DefaultLoginScene getLoginScene() {
        return loginScene;
    }

    public LoginOptions setLoginScene(DefaultLoginScene loginScene) {
        this.loginScene = loginScene == null ? DefaultLoginScene.DEFAULT : loginScene;
        return this;
    }

    public AccountSdkPhoneExtra getPhoneExtra() {
        return phoneExtra;
    }

    public LoginOptions setPhoneExtra(AccountSdkPhoneExtra phoneExtra) {
        this.phoneExtra = phoneExtra;
        return this;
    }

    public AccountSdkLoginDataBean getLoginDataBean() {
        return loginDataBean;
    }

    public LoginOptions setLoginDataBean(AccountSdkLoginDataBean loginDataBean) {
        this.loginDataBean = loginDataBean;
        return this;
    }

    @Override
    public String toString() {
        // Only the ui and the scene are printed; the phone extra and the data bean are left out.
        return "LoginOptions{ui=" + ui + ", loginScene=" + loginScene + "}";
    }
}
