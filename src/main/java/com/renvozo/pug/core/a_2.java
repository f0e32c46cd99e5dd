package com.renvozo.pug.core;

/**
 * The log under its short names: a records at level 1, d at 0, r at 2; b and c print formatted
 * lines at levels 0 and 1; g records a throwable; k starts the log with its settings.
 */
public final class a_2 {

    private a_2() {
    }

    public static void k(b_2 config) {
        PugManagerImpl.getInstance().init(config);
    }

    public static void a(String tag, String message) {
        PugLog.recordLevel1(tag, message);
    }

    public static void d(String tag, String message) {
        PugLog.recordLevel0(tag, message);
    }

    public static void r(String tag, String message) {
        PugLog.recordLevel2(tag, message);
    }

    public static void b(String tag, String format, Object... args) {
        PugManagerImpl.getInstance().print(0, tag, format, args);
    }

    public static void c(String tag, String format, Object... args) {
        PugLog.printLevel1Format(tag, format, args);
    }

    public static void g(String tag, Throwable throwable) {
        PugLog.recordThrowable(tag, throwable);
    }
}
