package com.renvozo.webview.mtscript;

/**
 * How a page opened by the "link" command is shown.
 */
public class OpenWebViewConfig {
    public boolean isNeedShareButton;
    public boolean isHideActionBar;
}
