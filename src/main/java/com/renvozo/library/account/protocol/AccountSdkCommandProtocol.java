package com.renvozo.library.account.protocol;

import androidx.annotation.Nullable;

import scheme.SchemeProcessor;

/**
 * The JavaScript functions the account web pages call, by the host of their mtcommand:// URL
 * (case ignored), each carried out by one shared processor made on first use.
 */
public enum AccountSdkCommandProtocol {
    LOGIN("accountLogin", AccountSdkJsFunLogin.class),
    LOGIN_AUTH("accountLoginAuth", AccountSdkJsFunLoginAuth.class),
    LOGIN_CONNECTED("accountLoginConnected", AccountSdkJsFunLoginConnected.class),
    BIND_PHONE("accountBindPhone", AccountSdkJsFunBindPhone.class),
    OPEN_WEB_VIEW("accountOpenWebView", AccountSdkJsFunOpenWebView.class),
    LOCAL_STORAGE_SET("accountLocalStorageSet", AccountSdkJsFunLocalstorageset.class),
    GET_REGISTER_RESPONSE("accountGetRegisterResponse", AccountSdkJsFunGetRegisterResponse.class),
    CLOSE_WEB_PAGE("accountCloseWebPage", protocol.CloseWebPageProtocol.class),
    EVENT_POST("accountEventPost", protocol.EventPostProtocol.class),
    LOGOUT("accountLogout", protocol.LogoutProtocol.class),
    CLOSE_TRANS_ACTIVITY("accountCloseTransActivity", protocol.CloseTransActivityProtocol.class);

    private final String host;
    private final Class<? extends SchemeProcessor> processorClass;
    private SchemeProcessor processor;

    AccountSdkCommandProtocol(String host, Class<? extends SchemeProcessor> processorClass) {
        this.host = host;
        this.processorClass = processorClass;
    }

    /** The function called as host, or null for none (or a null host). */
    @Nullable
    public static AccountSdkCommandProtocol setHost(@Nullable String host) {
        if (host == null) {
            return null;
        }
        for (AccountSdkCommandProtocol protocol : values()) {
            if (protocol.host.equalsIgnoreCase(host)) {
                return protocol;
            }
        }
        return null;
    }

    @Nullable
    public synchronized SchemeProcessor getSchemeProcessor() {
        if (processor == null) {
            try {
                processor = processorClass.newInstance();
            } catch (Exception e) {
                return null;
            }
        }
        return processor;
    }

    /** Drops every processor's page, so a closed page is not held or called. */
    public static void clearCallBack() {
        for (AccountSdkCommandProtocol protocol : values()) {
            synchronized (protocol) {
                if (protocol.processor != null) {
                    protocol.processor.setCallback(null);
                }
            }
        }
    }
}
