/*
 * Collects LeakData records in a shared synchronized list and, in debug builds only, writes them
 * on a background task to a date-named log file on external storage. flushAsync schedules
 * flushRecords, which snapshots and clears the list, converts each entry to a LeakRecord,
 * serializes the batch with Gson and hands the text to appendToFile. Each flush appends one JSON
 * line. The static timing fields are updated by LeakData's constructor.
 */
package leak;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.renvozo.business.ads.utils.asyn.AsyncExecutor;
import common.DateUtil;
import logging.Logger2;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LeakManager {
    private static final Boolean DEBUG = Logger2.DEBUG;

    /**
     * Copied into a LogFile's tag when that LogFile is created, so a change affects later flushes
     * only.
     */
    public static String defaultTag;
    /**
     * lastRecordTime and endTime are advanced by each LeakData constructor. getDuration and
     * LeakData.getSinceLast both measure from startTime.
     */
    public static long startTime;
    public static long lastRecordTime;
    public static long endTime;
    /**
     * Set while flushRecords runs; volatile so the flag is visible across threads.
     */
    private static volatile boolean writing;

    /**
     * flushRecords locks this list while it copies and clears it, so no add can land between those
     * two steps and be lost.
     */
    public static final List<LeakData> records = Collections.synchronizedList(new ArrayList<LeakData>());

    /**
     * Shape of one serialized batch; Gson writes these fields as the JSON object for a flush.
     */
    private static class LogFile {
        public String tag = defaultTag;
        public int formatVersion = 4017003;
        public List<LeakRecord> records = new ArrayList<>();
    }

    /**
     * Shape of each entry in the JSON. source is nested under extra, and cost carries
     * LeakData.getSinceLast, the time since startTime.
     */
    private static class LeakRecord {
        private LeakRecord(String source, long interval, long cost, long ts, String tag, String detail) {
            this.tag = tag;
            this.detail = detail;
            this.interval = interval;
            timestamp = ts;
            this.cost = cost;
            extra = new Extra();
            extra.source = source;
        }

        private static class Extra {
            public String source;
        }

        public final long interval;
        public final long cost;
        public final long timestamp;
        public final String tag;
        public final Extra extra;
        public final String detail;
    }

    /**
     * Time from startTime to the most recent LeakData creation.
     */
    public static long getDuration() {
        return endTime - startTime;
    }

    private static void ensureDir(String dirString) {
        try {
            File directory = new File(dirString);
            if (!directory.exists()) {
                // mkdir creates only the last path segment and its result is ignored. If the
                // directory is still missing, appendToFile fails and returns false.
                directory.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }

    private static boolean flushRecords() {
        // An overlapping flush returns false without touching the list, so the queued records wait
        // for a later flush.
        if (writing) {
            if (DEBUG) Logger2.log("LeakManager", "writeFile() called sIsWrite = " + writing);
            return false;
        }
        writing = true;
        List<LeakData> old;
        synchronized (records) {
            old = new ArrayList<>(records);
            records.clear();
        }
        LogFile file = new LogFile();
        for (LeakData data : old) {
            // Null entries are skipped rather than serialized.
            if (data == null)
                continue;
            file.records.add(new LeakRecord(data.getSource(), data.getInterval(), data.getSinceLast(),
                data.getNowTime(), data.getTag(), data.getDetail()));
        }
        try {
            final String path = Environment.getExternalStorageDirectory().getPath() + "/aaaMtbLog/";
            final String name = "leak_log_" + DateUtil.getDate() + ".log";
            Gson gson = new GsonBuilder().create();
            String data = gson.toJson(file);
            // The whole batch is written as one JSON line. Any exception returns false, and the
            // records already cleared from the list are not put back.
            return appendToFile(data, path, name);
        } catch (Exception e) {
            return false;
        } finally {
            // Reset in finally so a failed write does not block later flushes.
            writing = false;
        }
    }

    public static void flushAsync() {
        // Outside debug builds nothing is written and the records stay in the list.
        if (!DEBUG) {
            Log.d("LeakManager", "writeFile not DEBUG");
            return;
        }
        // Runs off the calling thread; the result is only logged.
        AsyncExecutor.execute("LeakManager", new Runnable() {
            @Override
            public void run() {
                if (flushRecords()) {
                    if (DEBUG) Logger2.log("LeakManager", "LeakManager writeFile run() write file success");
                } else {
                    if (DEBUG) Logger2.log("LeakManager", "LeakManager writeFile run() write file failed");
                }
            }
        });
    }

    // 将message写入到随意设定的文件路径下面
    private static boolean appendToFile(String message, String directory, String fileName) {
        ensureDir(directory);
        String filepath = directory + fileName;
        String contentline = message + "\r\n";
        try {
            File file = new File(filepath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // "rwd" mode writes content synchronously. Seeking to the current length appends, and
            // the bytes use the platform default charset.
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rwd")) {
                randomAccessFile.seek(file.length());
                randomAccessFile.write(contentline.getBytes());
            }
            return true;
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
            return false;
        }
    }
}
