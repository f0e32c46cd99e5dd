package com.renvozo.mtcpweb.constants;

/** Time limits of the web component's HTTP client, in milliseconds. */
public class HttpParams {
    public static final long SOCKET_CONNECT_TIME_OUT = 15_000;
    public static final long SOCKET_READ_TIME_OUT = 15_000;
    public static final long SOCKET_WRITE_TIME_OUT = 15_000;
}
