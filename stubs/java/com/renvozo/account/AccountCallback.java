package com.renvozo.account;

/**
 * Stand-in for the outside account SDK's callback: told once a logout has finished.
 */
public interface AccountCallback {
    void onLogoutFinished();
}
