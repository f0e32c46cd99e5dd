package com.renvozo.mtcpweb.jsbridge;

/**
 * What the page's commands ask of the web fragment that shows it: close the page, register the
 * page's own handler of the back key or the close button, show a toast.
 */
public interface OnJsExecuteListener {

    void onCallWebClose();

    /** The back key on the page at url dispatches the page event eventName instead. */
    void onRegistBackEvent(String url, String eventName);

    /** The close button on the page at url dispatches the page event eventName instead. */
    void onRegistCloseEvent(String url, String eventName);

    void onShotToast(String text);
}
