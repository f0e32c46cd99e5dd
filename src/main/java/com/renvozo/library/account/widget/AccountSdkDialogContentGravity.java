package com.renvozo.library.account.widget;

/**
 * How an account dialog aligns its message text.
 */
public enum AccountSdkDialogContentGravity {
    LEFT,
    CENTER
}
