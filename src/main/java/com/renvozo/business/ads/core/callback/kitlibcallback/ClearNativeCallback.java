package com.renvozo.business.ads.core.callback.kitlibcallback;

/** The host's hook for clearing native ad pages, held by the startup ad client. */
public interface ClearNativeCallback {
}
