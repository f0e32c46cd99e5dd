package com.renvozo.grace.http.impl;

import java.net.InetAddress;

/**
 * Told of each call's connection, failure and time taken.
 */
public interface HttpEventListener {

    void onConnect(String url, InetAddress address, int port);

    void onError(String url, Exception e);

    void onFinish(String url, float millis);
}
