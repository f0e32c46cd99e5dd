package com.renvozo.library.account.yy;

/**
 * A listener of a YY authorization that handles its success, error and log-off.
 */
public interface AuthorizeCallback extends DetailLayoutListener {

    @Override
    void onAuthorize(String session, String nickName, String imageUrl);

    @Override
    void onAuthorizeError(int errorState);

    @Override
    void onLogoff();
}
