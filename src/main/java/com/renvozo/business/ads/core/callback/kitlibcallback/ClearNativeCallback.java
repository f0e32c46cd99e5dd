package com.renvozo.business.ads.core.callback.kitlibcallback;

public class ClearNativeCallback {
}
