package com.renvozo.business.ads.core.callback.backgroundcallback;

public class MtbAdDataShowCallback {
}
