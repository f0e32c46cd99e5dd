package com.renvozo.library.analytics.sdk.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A blocking HTTP client of the analytics SDK. */
public abstract class NetworkClient {

    /** The outcome of a request: httpCode -1 and an errorCode when no answer came. */
    public static class HttpResponse {
        public boolean isConnected;
        public int httpCode;
        /** 0 answered, 2 other failure, 3 no connection, 4 timeout. */
        public int errorCode;
        public byte[] body;
    }

    public abstract HttpResponse post(@NonNull String url, @Nullable byte[] content);

    public abstract HttpResponse get(@NonNull String url);
}
