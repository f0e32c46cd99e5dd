/*
 * Holds one shared OkHttpClient limited to HTTP/1.1 and carrying a redirect interceptor. getClient
 * builds it on first use with double-checked locking on the class. setTimeouts swaps in a rebuilt
 * copy, so a caller that keeps an older reference keeps the older timeouts.
 */
package com.danikula.videocache.lib3

import java.util.concurrent.TimeUnit

import kotlin.math.max
import util.ChaosLog
import okhttp3.OkHttpClient
import okhttp3.Protocol

object OkHttpClientHolder {

    @Volatile
    private var client : OkHttpClient? = null

    //最小超时时间：1200
    private var minConnectTimeout = 1200L
    private var minReadTimeout = 2000L
    private var connectTimeout = 1200L
    private var readTimeout = 2000L

    private var timeoutLogged = false

    @JvmStatic
    fun getClient():OkHttpClient{

        if(client == null) {
            synchronized(OkHttpClientHolder::class.java){
                if (client == null) {
                client = OkHttpClient.Builder().connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .protocols(listOf<Protocol>(Protocol.HTTP_1_1))
                    .addInterceptor(appserver.ServerRedirect.interceptor())
                    .build()

                if (!timeoutLogged) {
                    ChaosLog.log("first create OKHttpClient with Timeout: ${connectTimeout} ")
                }

                timeoutLogged = true
                }
            }
        }

        return client!!
    }

    @JvmStatic
    fun getConnectTimeout():Long{
        return connectTimeout
    }

    //仅当超时时间变大时重建客户端
    @JvmStatic
    fun setTimeouts(newConnectTimeout:Long,newReadTimeout:Long){
        // Example: with 1200/2000 stored, a request of 1500/1000 rebuilds with connect 1500 and
        // read max(1000, 2000) = 2000. The fields then store the requested 1500 and 1000, not the
        // clamped values.
        if(newConnectTimeout > connectTimeout || newReadTimeout > readTimeout) {
            synchronized(OkHttpClientHolder::class.java) {
                this.client = getClient()
                    .newBuilder()
                    .connectTimeout(max(newConnectTimeout, minConnectTimeout), TimeUnit.MILLISECONDS)
                    .readTimeout(max(newReadTimeout, minReadTimeout), TimeUnit.MILLISECONDS)
                    .build()
            }
            connectTimeout = newConnectTimeout
            readTimeout = newReadTimeout
        }
    }

}
