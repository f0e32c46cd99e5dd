package com.renvozo.library.account.yy;

/**
 * Hears how a YY authorization ends; each event does nothing unless overridden.
 */
public interface DetailLayoutListener {

    default void onAuthorize(String session, String nickName, String imageUrl) {
    }

    default void onAuthorizeError(int errorState) {
    }

    default void onLogoff() {
    }

    default void onFail() {
    }
}
