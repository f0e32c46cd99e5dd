/*
 * Reads /proc/cpuinfo once, keeps its text and the value of its first "Hardware" line in static
 * fields, and answers simple device checks from them. All reads go through the synchronized
 * readCpuInfo, so the file is parsed at most once per process even with several callers.
 */
package com.renvozo.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class CpuInfo {

    private static String cpuInfo;
    private static String hardware;

    /**
     * On a read error the text read so far, possibly empty, is still cached, so a failed read is
     * never retried.
     */
    private static synchronized String readCpuInfo() {
        if (cpuInfo == null) {
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192);
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only the first matching line is used; its value is the text after the first
                    // colon, trimmed.
                    if (hardware == null && line.contains("Hardware")) {
                        hardware = line.split(":")[1].trim();
                    }
                    // Lines are appended with no separator, so the cached text is the whole file
                    // joined into one string.
                    builder.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            cpuInfo = builder.toString();
        }
        return cpuInfo;
    }

    @Nullable
    public static synchronized String getHardware() {
        // If the file has no Hardware line this stays null and the cached text is not read again.
        if (hardware == null) {
            readCpuInfo();
        }
        return hardware;
    }


    public static synchronized boolean isSdm660() {
        String cpuInfo = readCpuInfo();
        if (TextUtils.isEmpty(cpuInfo)) {
            return false;
        }
        // Since lines are joined, this tests whether the last line of the file ends with the given
        // text.
        return cpuInfo.endsWith("SDM660");
    }

    /** A device with fewer than four cores counts as low end. */
    public static boolean isLowEnd() {
        return Runtime.getRuntime().availableProcessors() < 4;
    }
}
