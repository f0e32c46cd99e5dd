package com.renvozo.library.account.protocol;

/**
 * The account web page's JavaScript callback that receives the result of selectRegion: NAME is the
 * function the app calls back with its result.
 */
public class AccountSdkJsFunSelectRegion {
    public static final String NAME = "selectRegion";
}
