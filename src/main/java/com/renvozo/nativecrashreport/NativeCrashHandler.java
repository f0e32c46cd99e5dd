/*
 * Catches native crashes through a native library that writes a dump file to external storage, and
 * reports any dump left by an earlier run on the next registration. registerForNativeCrash stores
 * the context, gives the dump path to native code, parses an existing dump into a NativeError and
 * removes the file. makeCrashReport then passes the error to the listener and opens
 * NativeCrashActivity, but only when keyword filtering is off or a keyword appears in the stack.
 * All state is static and shared by every caller.
 */
package com.renvozo.nativecrashreport;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.renvozo.nativecrashreport.keyword.KeyWordFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Set;

public class NativeCrashHandler {

    public interface OnNativeCrashListener {
        void onNativeCrash(NativeError nativeError);
    }

    private static final String DUMP_FILE_NAME = "meituNativeDump.dump";
    static final String INTENT_EXTRA_NAME = "nativeCrash";
    private static Context ctx = null;
    private static OnNativeCrashListener mOnNativeCrashListener = null;
    private static boolean mLibLoadOk;
    private static boolean enableNativeCrashReport;
    private static KeyWordFilter keyWordCheck;
    private static boolean mOpenKeyWord;

    static {
        try {
            System.loadLibrary("mtcrashhandler");
            Log.d("mtcrash", "load library sucesss");
            mLibLoadOk = true;
        } catch (Throwable throwable) {
            Log.d("mtcrash", "ERROR:load library failed");
            mLibLoadOk = false;
        }

        enableNativeCrashReport = false;
        keyWordCheck = new KeyWordFilter();
        mOpenKeyWord = true;
    }

    private NativeCrashHandler() {

    }

    public static void addKeyWordCheck(String[] keyWordArray) {
        if (keyWordCheck == null) {
            keyWordCheck = new KeyWordFilter();
        }
        keyWordCheck.addKeyWord(keyWordArray);
    }

    private static void makeCrashReport(NativeError err) {

        // Reporting is on only after registerForNativeCrash or setOnNativeCrashListener, and off
        // again after unregisterForNativeCrash.
        if (!enableNativeCrashReport) {
            return;
        }

        if (err == null) {
            return;
        }
        Set<String> result = null;
        StringBuilder stackMsg = new StringBuilder();
        StackTraceElement[] trace = err.getStackTrace();
        if (trace != null) {
            // Frames are joined without separators, so a keyword that spans two frames can still
            // match.
            for (StackTraceElement element : trace) {
                stackMsg.append(element.toString());
            }
        }
        if (keyWordCheck == null) {
            keyWordCheck = new KeyWordFilter();
        }
        if (stackMsg != null && stackMsg.toString() != null) {
            result = keyWordCheck.getSensitiveWord(stackMsg.toString(), 1);
        }
        // An empty match set suppresses the report, unless setIsOpenKeyWord(false) turned
        // filtering off.
        if ((result != null && result.size() > 0) || !mOpenKeyWord) {
            if (mOnNativeCrashListener != null) {
                mOnNativeCrashListener.onNativeCrash(err);
            }

            if (ctx != null) {
                try {
                    Intent intent = new Intent(ctx, NativeCrashActivity.class);
                    // The stored context may be an application context, and starting an activity
                    // from outside an activity requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // NativeError is a Throwable, so it is Serializable and can travel as an
                    // intent extra.
                    intent.putExtra(INTENT_EXTRA_NAME, err);
                    ctx.startActivity(intent);
                } catch (Throwable throwable) {
                    Log.d("mtcrash", "makeCrashReport startActivity ERROR");
                    throwable.printStackTrace();
                }
            }
        }
    }

    private static NativeError parseStackFromDump(String dumpFileName) {
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(dumpFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            inputStream = null;
        }

        String line;
        String[] lines;
        NativeError err = null;

        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                line = reader.readLine();
                if (line != null) {
                    // The first line must split into exactly three fields, or no error is built
                    // and the stack lines are discarded. A non-numeric third field throws
                    // NumberFormatException, which is not caught here.
                    lines = line.split("AAAA");
                    if (lines != null && lines.length == 3) {
                        err = new NativeError(lines[1], Integer.parseInt(lines[2]));
                    }
                    line = reader.readLine();
                }

                int i = 0;
                ArrayList stackList = new ArrayList();
                while (line != null) {
                    // A line number of -2 makes StackTraceElement.isNativeMethod return true. Each
                    // dump line becomes the method name.
                    stackList.add(i++, new StackTraceElement("", line, "", -2));
                    line = reader.readLine();
                }

                if (stackList.size() > 0) {
                    StackTraceElement[] stacks = (StackTraceElement[]) stackList.toArray(new StackTraceElement[1]);
                    if (err != null) {
                        err.setNativeStackTrace(stacks);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return err;
    }

    private static native void registerNative(String dumpFile);

    public static void registerForNativeCrash(Context applicationContext) {

        if (!mLibLoadOk) {
            return;
        }

        if (applicationContext == null) {
            return;
        }

        ctx = applicationContext;
        enableNativeCrashReport = true;

        // The same fixed path is used on every run, so a dump written during a crash is found at
        // the next registration.
        String dumpFileName = Environment.getExternalStorageDirectory() + "/" + DUMP_FILE_NAME;

        try {
            registerNative(dumpFileName);
        } catch (Throwable throwable) {
        }

        File dumpFile = new File(dumpFileName);

        // The finally block deletes the dump even when parsing or reporting throws, so each dump
        // is handled only once.
        if (dumpFile.exists()) {
            try {
                NativeError err = parseStackFromDump(dumpFileName);
                err.printStackTrace();
                makeCrashReport(err);
            } catch (Throwable throwable) {
                Log.e("mtcrash", "ERROR: error " + throwable.toString());
            } finally {
                Log.e("mtcrash", "NativeCrashHandler delete dumpfile");
                dumpFile.delete();
            }
        } else {
            Log.e("mtcrash", "NativeCrashHandler dumpfile not exist");
        }
    }

    public static void setIsOpenKeyWord(boolean openKeyWord) {
        mOpenKeyWord = openKeyWord;
    }

    public static void setOnNativeCrashListener(OnNativeCrashListener listener) {
        // Setting a listener also turns reporting on, even without registration.
        enableNativeCrashReport = true;
        mOnNativeCrashListener = listener;
    }

    public static void unregisterForNativeCrash() {
        if (!mLibLoadOk) {
            return;
        }
        ctx = null;
        enableNativeCrashReport = false;
    }


}
