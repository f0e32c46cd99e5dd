/*
 * Fixes the app's folder paths under the external storage root when the class loads. It also
 * offers helpers that create folders, end the process, read total RAM and report free external
 * space.
 */
package com.renvozo.ibon.utils;

import android.os.Environment;
import android.os.StatFs;

import com.renvozo.library.util.Debug.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * SDCard工具类
 */

public class SDCardUtil {

    /**
     * SDCard根路径
     */
    private final static String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * 应用文件根路径
     */
    public final static String DIR_WHEECAM_TEMP = SDCARD_PATH + "/.SELFIECITY";
    /**
     * 临时文件路径
     */
    public final static String DIR_TEMP = DIR_WHEECAM_TEMP + "/.temp";
    /**
     * 缩略图暂存路径
     */
    public final static String DIR_THUM = DIR_WHEECAM_TEMP + "/.thumb/";
    /**
     * 拼图的中间过程图片保存路径
     */
    public final static String DIR_COLLAGE = DIR_TEMP + "/.collage/";
    /**
     * 素材文件的保存文件
     */
    public final static String DIR_WHEECAM_MATERIALS = DIR_WHEECAM_TEMP + "/.MATERIALS/";
    /**
     * 下载文件的存储目录
     */
    public final static String DIR_WHEECAM_DOWNLOAD = DIR_TEMP + "/.download/";

    /**
     * 结束进程
     *
     * @return true
     */
    public static boolean closeSelf() {
        android.os.Process.killProcess(android.os.Process.myPid());
        return true;
    }

    /**
     * 创建文件夹
     *
     * @param path 文件夹路径
     */
    public static void createDir(String path) {
        File f = new File(path);
        // The mkdirs result is not checked, so a failure goes unreported.
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    private static boolean existSD() {
        // readSDCard returns -1 only when storage is not mounted or an error occurred. A mounted
        // card with 0 KB free still counts as present.
        return SDCardUtil.readSDCard() >= 0;
    }

    /**
     * 读取meminfo文件获取总内存大小
     *
     * @return 总内存，单位MB
     */
    public static long getTotalMemory() {
        String meminfoPath = "/proc/meminfo";// 系统内存信息文件
        String firstLine;
        long totalMemory = 0;
        BufferedReader reader = null;
        try {
            FileReader fileReader = new FileReader(meminfoPath);
            reader = new BufferedReader(
                    fileReader, 8);
            // Only the first line is read. For example, "MemTotal:  3915012 kB" is cut between ':'
            // and the first 'k', giving 3915012.
            firstLine = reader.readLine();
            if (firstLine != null) {
                int i = firstLine.indexOf(':') + 1;
                firstLine = firstLine.substring(i, firstLine.indexOf('k')).trim();
                totalMemory = Integer.parseInt(firstLine);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        Debug.debug(">>>total memory=" + totalMemory);
        // The file reports kB, so integer division gives MB: 3915012 becomes 3823. It returns 0 if
        // reading failed.
        return totalMemory / 1024;
    }

    /**
     * 判断是否存在SD卡
     *
     * @return true：存在，false：不存在
     */
    public static boolean isSDExist() {
        return existSD();
    }

    public static long readSDCard() {
        long memorySize = -1;
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(sdCardDir.getPath());
                long singleSize = sf.getBlockSize();
                sf.getBlockCount();
                long af = sf.getAvailableBlocks();
                // Free space in KB. With 4096-byte blocks and 1000 free blocks, that is
                // 4096000/1024 = 4000. The product is taken in long.
                memorySize = singleSize * af / 1024;
            }
        } catch (Exception e) {
            Debug.error(e);
        }
        return memorySize;
    }
}
