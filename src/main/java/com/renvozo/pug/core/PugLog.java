/*
 * Static logging facade in which each method passes a tag and a message, or a format with
 * arguments, to the shared PugManagerImpl instance at a fixed numeric level from 0 to 4. The
 * record methods call printAndRecord, the print methods call print, and the throwable methods call
 * printAndRecordE, which is given no level. The short-name methods and logDefaultFormat only
 * delegate to the level 0, 1 or 4 record methods, so they behave exactly like them. initManager
 * hands a DetailLayoutListener to the manager's init, and nothing in this class makes that call
 * happen before the others.
 */
package com.renvozo.pug.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PugLog {

    /**
     * Level 1 is also what i, info, log, recordMessage and logDefaultFormat end up using.
     */
    public static void recordLevel1(@NonNull final String tag, @NonNull final Object message) {
        PugManagerImpl.getInstance().printAndRecord(1, tag, message);
    }

    /**
     * The detail string goes to the four-argument printAndRecord overload, next to the message
     * rather than in place of it.
     */
    public static void recordLevel1Detail(@NonNull final String tag, @NonNull final Object message, @NonNull final String detail) {
        PugManagerImpl.getInstance().printAndRecord(1, tag, message, detail);
    }

    /**
     * args may be null or empty and are passed on unchanged, so the format is applied by the
     * manager, not here.
     */
    public static void recordLevel1Format(@NonNull final String tag, @NonNull String format, @Nullable Object... args) {
        PugManagerImpl.getInstance().printAndRecord(1, tag, format, args);
    }

    public static void recordLevel4(@NonNull final String tag, @NonNull final Object message) {
        PugManagerImpl.getInstance().printAndRecord(4, tag, message);
    }

    public static void recordLevel4Detail(@NonNull final String tag, @NonNull final Object message, @NonNull final String detail) {
        PugManagerImpl.getInstance().printAndRecord(4, tag, message, detail);
    }

    public static void recordLevel4Format(@NonNull final String tag, @NonNull String format, @Nullable Object... args) {
        PugManagerImpl.getInstance().printAndRecord(4, tag, format, args);
    }

    /**
     * Unlike recordThrowableFormat, only null follows the throwable, so no format text is
     * supplied.
     */
    public static void recordThrowable(@NonNull final String tag, @NonNull final Throwable throwable) {
        PugManagerImpl.getInstance().printAndRecordE(tag, throwable, null);
    }

    public static void recordThrowableFormat(@NonNull final String tag, @NonNull final Throwable throwable, @NonNull String format, @Nullable Object... args) {
        PugManagerImpl.getInstance().printAndRecordE(tag, throwable, format, args);
    }

    /**
     * Level 2 has a record and a format method but no short-name alias.
     */
    public static void recordLevel2(@NonNull final String tag, @NonNull final Object message) {
        PugManagerImpl.getInstance().printAndRecord(2, tag, message);
    }

    public static void recordLevel2Format(@NonNull final String tag, @NonNull String format, @Nullable Object... args) {
        PugManagerImpl.getInstance().printAndRecord(2, tag, format, args);
    }

    //---------------------------- init ----------------------------

    public static void initManager(@NonNull final DetailLayoutListener listener) {
        // Delegates straight to the manager's init.
        PugManagerImpl.getInstance().init(listener);
    }

    //---------------------------- 仅打印 ----------------------------

    public static void printLevel1(@NonNull final String tag, @NonNull final Object message) {
        // Calls print rather than printAndRecord; print variants exist only for level 1 and for
        // formatted level 4.
        PugManagerImpl.getInstance().print(1, tag, message);
    }

    public static void printLevel1Format(@NonNull final String tag, @NonNull String format, @Nullable Object... args) {
        PugManagerImpl.getInstance().print(1, tag, format, args);
    }

    public static void printLevel4Format(@NonNull final String tag, @NonNull String format, @Nullable Object... args) {
        PugManagerImpl.getInstance().print(4, tag, format, args);
    }

    public static void logDefaultFormat(@NonNull final String tag, @NonNull String format, @Nullable Object... args) {
        // Goes through recordLevel1Format, so the default level is 1.
        recordLevel1Format(tag, format, args);
    }

    /**
     * Level 0 is the lowest level used here, and d, debug and verbose all map to it.
     */
    public static void recordLevel0(@NonNull final String tag, @NonNull final Object message) {
        PugManagerImpl.getInstance().printAndRecord(0, tag, message);
    }

    public static void recordLevel0Format(@NonNull final String tag, @NonNull String format, @Nullable Object... args) {
        PugManagerImpl.getInstance().printAndRecord(0, tag, format, args);
    }

    /**
     * Like level 2, level 3 has no short-name alias.
     */
    public static void recordLevel3(@NonNull final String tag, @NonNull final Object message) {
        PugManagerImpl.getInstance().printAndRecord(3, tag, message);
    }

    public static void recordLevel3Format(@NonNull final String tag, @NonNull String format, @Nullable Object... args) {
        PugManagerImpl.getInstance().printAndRecord(3, tag, format, args);
    }

    //---------------------------- short names ----------------------------

    /** Level 0, as recordLevel0. */
    public static void d(@NonNull final String tag, @NonNull final Object message) {
        recordLevel0(tag, message);
    }

    public static void debug(@NonNull final String tag, @NonNull final Object message) {
        // Same as d.
        recordLevel0(tag, message);
    }

    public static void verbose(@NonNull final String tag, @NonNull final Object message) {
        // Maps to level 0 as well, so verbose and debug output share one level.
        recordLevel0(tag, message);
    }

    /** Level 1, as recordLevel1. */
    public static void i(@NonNull final String tag, @NonNull final Object message) {
        recordLevel1(tag, message);
    }

    public static void info(@NonNull final String tag, @NonNull final Object message) {
        // info, log and recordMessage are all identical to i.
        recordLevel1(tag, message);
    }

    public static void log(@NonNull final String tag, @NonNull final Object message) {
        recordLevel1(tag, message);
    }

    public static void recordMessage(@NonNull final String tag, @NonNull final Object message) {
        recordLevel1(tag, message);
    }

    /** Level 4, as recordLevel4. */
    public static void e(@NonNull final String tag, @NonNull final Object message) {
        recordLevel4(tag, message);
    }

    public static void error(@NonNull final String tag, @NonNull final Object message) {
        // Same as e.
        recordLevel4(tag, message);
    }
}
