package com.renvozo.library.analytics;

/** Log levels of the analytics SDK, lowest first; OFF logs nothing. */
public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    OFF
}
