/*
 * Reports where a native library is packaged for this app. It lists the installed APK files, the
 * base APK followed by any splits, opens each one as a zip with retries, and inspects entries
 * under lib/<abi>/ for every ABI the device reports. One overload only logs the matching entries.
 * The other builds a text report that also checks nativeLibraryDir, adds MD5 sums of matching
 * files and entries, and ends with whether the VM runs in 64-bit mode.
 */
package com.renvozo.secret;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LinkerTest {

    /**
     * Upper bound on attempts to open one APK as a zip. The retry loop stops at the first success
     * and gives up silently after 30 failures.
     */
    private static final int MAX_TRIES = 30;

    /**
     * Close failures are only printed, so cleanup never throws into the scanning loops.
     */
    private static void closeSilently(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void findAPKWithLibrary(final Context context) {
        final String[] sourceDirectories = sourceDirectories(context);
        ZipFile file = null;
        for (final String sourceDirectory : sourceDirectories) {
            for (int tries = 0; tries < MAX_TRIES; tries++) {
                try {
                    Log.e("LinkerTest", "sourceDir = " + sourceDirectory);
                    file = new ZipFile(new File(sourceDirectory), ZipFile.OPEN_READ);
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (file != null) {
                final String[] abis = supportedAbis();
                for (final String abi : abis) {
                    // On Android, File.separatorChar is '/', the same separator that zip entry
                    // names use, so this prefix reads lib/<abi>/.
                    final String path = "lib" + File.separatorChar
                            + abi + File.separatorChar;
                    // A fresh enumeration is taken for each ABI, because an Enumeration can be
                    // walked only once.
                    final Enumeration<? extends ZipEntry> entries = file.entries();
                    while (entries.hasMoreElements()) {
                        final ZipEntry entry = entries.nextElement();
                        if (entry.getName().startsWith(path)) {
                            Log.e("LinkerTest", "" + entry.getName());
                        }
                    }

                }
                closeSilently(file);
            }
        }
    }

    /**
     * Reaches dalvik.system.VMRuntime by reflection, calls its static getRuntime and then calls
     * is64Bit on the result. A missing class or method, a failed call or a non-Boolean result all
     * end in false.
     */
    public static boolean isVM64() {
        try {
            Class<?> clazz = Class.forName("dalvik.system.VMRuntime");
            if (clazz != null) {
                Method method = clazz.getDeclaredMethod("getRuntime");
                if (method != null) {
                    Object vmRuntime = method.invoke(null);
                    if (vmRuntime != null) {
                        method = clazz.getDeclaredMethod("is64Bit");
                        if (method != null) {
                            Object is64Bit = method.invoke(vmRuntime);
                            if (is64Bit instanceof Boolean) {
                                return ((Boolean) is64Bit);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Puts the base APK path first and appends the split APK paths after it; for example, two
     * splits give a three-element array, and no splits give just sourceDir.
     */
    private static String[] sourceDirectories(final Context context) {
        final ApplicationInfo info = context.getApplicationInfo();
        final String[] splitDirs = info.splitSourceDirs;
        if (splitDirs == null || splitDirs.length == 0) {
            return new String[]{info.sourceDir};
        }
        final String[] result = new String[splitDirs.length + 1];
        result[0] = info.sourceDir;
        System.arraycopy(splitDirs, 0, result, 1, splitDirs.length);
        return result;
    }

    /**
     * Prefers Build.SUPPORTED_ABIS. When that is empty, it falls back to the older CPU_ABI and
     * adds CPU_ABI2 only when CPU_ABI2 is non-empty.
     */
    @SuppressWarnings("deprecation")
    private static String[] supportedAbis() {
        if (Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS;
        }
        final String abi2 = Build.CPU_ABI2;
        if (!TextUtils.isEmpty(abi2)) {
            return new String[]{Build.CPU_ABI, abi2};
        }
        return new String[]{Build.CPU_ABI};
    }


    /**
     * Returns a multi-line report instead of logging. Matching is by substring, so a libName of
     * "foo" matches both libfoo.so and libfoobar.so, and each match adds its own line.
     */
    public static String findAPKWithLibrary(final Context context, String libName) {
        StringBuilder stringBuilder = new StringBuilder();
        String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        stringBuilder.append("nativeLibraryDir is " + nativeLibraryDir + "\n");
        File nativeLibraryDirFile = new File(nativeLibraryDir);
        // If the directory is missing or empty, this section of the report holds only the path
        // line, with no "has" or "has no" line.
        if (nativeLibraryDirFile.exists()) {
            File[] fileList = nativeLibraryDirFile.listFiles();
            if (fileList != null && fileList.length > 0) {
                boolean hasSo = false;
                for (File soFile : fileList) {
                    if (soFile.getAbsolutePath().contains(libName)) {
                        stringBuilder.append("has lib " + libName + " in nativeLibraryDir md5: " + FileMd5.getFileMD5(soFile) + "\n");
                        hasSo = true;
                    }
                }
                if (!hasSo) {
                    stringBuilder.append("has no lib " + libName + " in nativeLibraryDir\n");
                }
            }
        }

        final String[] sourceDirectories = sourceDirectories(context);
        ZipFile file = null;
        for (final String sourceDirectory : sourceDirectories) {
            for (int tries = 0; tries < MAX_TRIES; tries++) {
                try {
                    // The path is appended on every attempt, so repeated consecutive path lines
                    // show how many opens failed before one worked or the tries ran out.
                    stringBuilder.append(sourceDirectory + "\n");
                    file = new ZipFile(new File(sourceDirectory), ZipFile.OPEN_READ);
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (file != null) {
                final String[] abis = supportedAbis();
                for (final String abi : abis) {
                    // Matches are tracked per ABI, so each ABI without a matching entry gets its
                    // own "has no lib" line.
                    boolean hasSo = false;
                    Enumeration<? extends ZipEntry> entries = file.entries();
                    if (entries != null) {
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();
                            String entryName = entry.getName();
                            String path = "lib" + File.separatorChar
                                    + abi + File.separatorChar;
                            // Unlike the logging overload, which uses startsWith, this check uses
                            // contains, so the lib/<abi>/ folder may appear anywhere in the entry
                            // name.
                            if (!TextUtils.isEmpty(entryName)
                                    && entryName.contains(path)
                                    && entryName.contains(libName)
                            ) {
                                stringBuilder.append(abi + " has lib " + libName + " in apk");
                                InputStream inputStream = null;
                                try {
                                    inputStream = file.getInputStream(entry);
                                    stringBuilder.append(" md5: " + FileMd5.getInputStreamMD5(inputStream, false));
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                } finally {
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                stringBuilder.append("\n");
                                hasSo = true;
                            }
                        }
                    }
                    if (!hasSo) {
                        stringBuilder.append(abi + " has no lib " + libName + " in apk\n");
                    }
                }
                closeSilently(file);
            }
        }

        // The report always ends with the isVM64 result.
        stringBuilder.append("isVM64: " + isVM64() + "\n");
        return stringBuilder.toString();
    }
}
