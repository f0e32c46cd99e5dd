/*
 * Serializable holder of an ad page's data, filled once by its constructor and read through public
 * final fields.
 */
package com.renvozo.mtcpweb.entity;

import com.renvozo.mtcpweb.constants.ContentType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What an ad's web page needs: its report parameters, the app it offers and how its deep links are
 * intercepted.
 */
public class AdvertiseWebModel implements Serializable {
    public final HashMap<String, String> params;
    public final String pageId;
    public final WebViewDownloadModel downloadModel;
    public final boolean debug;
    public final String appKey;
    public final boolean isInterceptSwitchOpen;
    public final boolean isAlwaysIntercept;
    /**
     * Chooses one of the ContentType ways of opening a deep link; the constructor does not check
     * it, so it may be null.
     */
    public final ContentType contentType;
    public final int blockDeepLinkTime;

    public AdvertiseWebModel(Map<String, String> params, String pageId, WebViewDownloadModel downloadModel,
                             boolean debug, String appKey, boolean isInterceptSwitchOpen,
                             boolean isAlwaysIntercept, ContentType contentType, int blockDeepLinkTime) {
        // The entries are copied into a new HashMap, so later changes to the caller's map don't
        // reach this one, and a null map becomes empty. The HashMap field type keeps the object
        // Serializable.
        this.params = params == null ? new HashMap<>() : new HashMap<>(params);
        this.pageId = pageId;
        this.downloadModel = downloadModel;
        this.debug = debug;
        this.appKey = appKey;
        this.isInterceptSwitchOpen = isInterceptSwitchOpen;
        this.isAlwaysIntercept = isAlwaysIntercept;
        this.contentType = contentType;
        this.blockDeepLinkTime = blockDeepLinkTime;
    }
}
