package com.renvozo.library.account.activity;

/**
 * The account web page in a see-through window: a page that only runs account commands. Its
 * closeTransActivity command (protocol.CloseTransActivityProtocol) closes it with L5.
 */
public class AccountSdkWebViewTransActivity extends AccountSdkWebViewActivity {

    /** Closes the see-through page at once, with no closing animation. */
    public void L5() {
        finish();
        overridePendingTransition(0, 0);
    }
}
