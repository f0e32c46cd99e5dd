package com.tencent.map.geolocation;

/** Stand-in for the Tencent location SDK's request (a device location service, not rebuilt). */
public class TencentLocationRequest {
    private boolean allowCache;
    private int requestLevel;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setAllowCache(boolean allowCache) {
        this.allowCache = allowCache;
        return this;
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }
}
