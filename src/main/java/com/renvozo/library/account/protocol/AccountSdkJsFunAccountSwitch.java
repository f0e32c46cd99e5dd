package com.renvozo.library.account.protocol;

/**
 * The account web page's JavaScript callback that receives the result of accountSwitch: NAME is the
 * function the app calls back with its result.
 */
public class AccountSdkJsFunAccountSwitch {
    public static final String NAME = "accountSwitch";
}
