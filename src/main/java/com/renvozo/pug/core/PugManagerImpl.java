/*
 * Logs for the whole process through one instance. print sends a line to android.util.Log at the
 * priority mapped from its level. printAndRecord also appends the line, with time, level and tag,
 * to pug.log in the folder that init named. Before init, or after init with no folder, lines are
 * only printed.
 */
package com.renvozo.pug.core;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The app's log: prints each line to android.util.Log at the priority of its level (0 debug,
 * 1 info, 2 warn, 3 and 4 error), and records lines in a file once init names a folder.
 */
final class PugManagerImpl {

    private static final PugManagerImpl INSTANCE = new PugManagerImpl();
    private static final int[] PRIORITIES = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ERROR};

    private volatile File recordFile;

    private PugManagerImpl() {
    }

    static PugManagerImpl getInstance() {
        return INSTANCE;
    }

    void init(DetailLayoutListener config) {
        String dir = config == null ? null : config.getLogDirectory();
        recordFile = dir == null ? null : new File(dir, "pug.log");
    }

    private static int priority(int level) {
        // Clamps the level to 0..4 before indexing, so -1 maps to DEBUG and 7 to ERROR instead of
        // throwing.
        return PRIORITIES[Math.max(0, Math.min(level, PRIORITIES.length - 1))];
    }

    private static String format(String format, Object... args) {
        // With no args the text is returned unparsed, so a literal % in a plain message is safe to
        // pass; a null format becomes "null".
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            // A pattern that doesn't fit its args is logged raw instead of throwing.
            return format;
        }
    }

    void print(int level, String tag, Object message) {
        Log.println(priority(level), tag, String.valueOf(message));
    }

    void print(int level, String tag, String format, Object... args) {
        print(level, tag, (Object) format(format, args));
    }

    void printAndRecord(int level, String tag, Object message) {
        print(level, tag, message);
        record(level, tag, String.valueOf(message));
    }

    void printAndRecord(int level, String tag, Object message, String detail) {
        printAndRecord(level, tag, message + " " + detail);
    }

    void printAndRecord(int level, String tag, String format, Object... args) {
        printAndRecord(level, tag, (Object) format(format, args));
    }

    void printAndRecordE(String tag, Throwable throwable, String format, Object... args) {
        // With a null format only the stack trace is logged, at level 3 (error).
        String message = (format == null ? "" : format(format, args) + "\n") + Log.getStackTraceString(throwable);
        printAndRecord(3, tag, message);
    }

    private synchronized void record(int level, String tag, String message) {
        // Reads the volatile field once, so a concurrent init can't swap the file between the
        // check and the write.
        File file = recordFile;
        if (file == null) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Opens in append mode and closes after each line, so each line is flushed before the call
        // returns.
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(time + " " + level + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            // the record is best effort; the line was printed
        }
    }
}
