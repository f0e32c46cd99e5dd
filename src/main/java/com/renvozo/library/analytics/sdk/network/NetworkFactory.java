/*
 * Hands out NetworkClient instances that wrap one lazily built OkHttpClient shared across the
 * process. getOkHttpClient builds that client on first call and returns the cached instance
 * afterward. Both createClient overloads wrap the shared client in a new OkHttpNetworkClient, so
 * connection pooling and configuration are common to all of them.
 */
package com.renvozo.library.analytics.sdk.network;

import androidx.annotation.NonNull;

import com.renvozo.library.analytics.sdk.content.TeemoContext;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import appserver.ServerRedirect;
import okhttp3.OkHttpClient;

public class NetworkFactory {
    /**
     * Null until the first getOkHttpClient call, then reused by every client this factory creates.
     */
    private static OkHttpClient gOkHttpClient;

    private static class MyTrustManager implements X509TrustManager {
        private MyTrustManager() {
        }

        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
        }

        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private static class TrustAllHostnameVerifier implements HostnameVerifier {
        private TrustAllHostnameVerifier() {
        }

        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    public static NetworkClient createClient(TeemoContext context) {
        return new OkHttpNetworkClient(getOkHttpClient());
    }

    public static NetworkClient createClient(@NonNull String appKey) {
        return new OkHttpNetworkClient(getOkHttpClient());
    }

    public static OkHttpClient getOkHttpClient() {
        // Unlocked fast path for the common case. The second check under the class lock keeps two
        // threads racing on first use from each building a client.
        if (gOkHttpClient != null) {
            return gOkHttpClient;
        }
        synchronized (NetworkFactory.class) {
            if (gOkHttpClient != null) {
                return gOkHttpClient;
            }
            // Connect, read and write each time out after 10000 ms (10 s). OkHttp retries failed
            // connections, and every request passes through the interceptor supplied by
            // ServerRedirect.
            OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(10000L, TimeUnit.MILLISECONDS).readTimeout(10000L, TimeUnit.MILLISECONDS).writeTimeout(10000L, TimeUnit.MILLISECONDS).retryOnConnectionFailure(true)
                    .addInterceptor(ServerRedirect.interceptor());
            OkHttpClient c = builder.build();
            gOkHttpClient = c;
            return c;
        }
    }

    static SSLContext getSSLContext(TrustManager manager) {
        SSLContext sslcontext = null;
        try {
            sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, new TrustManager[]{manager}, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
        }
        return sslcontext;
    }
}
