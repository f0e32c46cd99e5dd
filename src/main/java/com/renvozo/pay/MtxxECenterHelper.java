package com.renvozo.pay;

/**
 * Whether the e-center and wallet entries show. Both are payment services this build does not
 * carry, so neither shows.
 */
public class MtxxECenterHelper {

    public static boolean isNeedShowECenter() {
        return false;
    }

    public static boolean isNeedShowWallet() {
        return false;
    }
}
