package com.renvozo.nativecrashreport;

/**
 * A native crash read back from its dump: the signal's description and number, and the native
 * frames as its stack trace.
 */
public class NativeError extends Error {
    private final int signal;

    public NativeError(String message, int signal) {
        super(message);
        this.signal = signal;
    }

    public int getSignal() {
        return signal;
    }

    public void setNativeStackTrace(StackTraceElement[] stack) {
        setStackTrace(stack);
    }
}
