package com.renvozo.library.account.protocol;

/**
 * Carries out a third-party login that an account web page asks for; action is the page's
 * login action code.
 */
public interface LoginActionCallback {
    void loginWechat(int action);

    void loginQq(int action);

    void loginWeibo(int action);

    void loginGoogle(int action);

    void loginFacebook(int action);

    void loginYy(int action);
}
