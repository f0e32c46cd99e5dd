/*
 * Holds two pieces of process-wide state: a duplicate-free bean list guarded by pendingLock, whose
 * contains and remove calls depend on MtUploadBean equality, and a disk recorder created lazily on
 * first use. recordBean and recordAll delete a bean's saved recorder entries under both zone keys
 * built by UploadZone.create.
 */
package com.renvozo.mtuploader;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtuploader.bean.MtUploadBean;

import cache.disk.DiskCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import storage.Recorder;
import upload3.UploadLog;

public class UploadUtils {

  private static final Object pendingLock = new Object();

  private static final List<MtUploadBean> pendingBeans = new ArrayList<>();

  public static void addPendingBean(MtUploadBean uploadBean) {
    synchronized (pendingLock) {
      if (!pendingBeans.contains(uploadBean)) {
        pendingBeans.add(uploadBean);
      }
    }
  }

  public static void addAllPending(List<MtUploadBean> beans) {
    synchronized (pendingLock) {
      for (MtUploadBean bean : beans) {
        if (!pendingBeans.contains(bean)) {
          pendingBeans.add(bean);
        }
      }
    }
  }

  static void recordBean(MtUploadBean bean) {
    // Creates the recorder when missing; if creation fails it stays null and the bean is skipped.
    if (recorder == null) {
      getRecorder();
    }
    if (recorder != null) {
      recorder.remove(UploadZone.create("qiniu", bean));
      recorder.remove(UploadZone.create("meitu", bean));
    }
  }

  static void recordAll(List<MtUploadBean> beans) {
    if (beans != null && !beans.isEmpty()) {
      for (MtUploadBean bean : beans) {
        recordBean(bean);
      }
    }
  }

  private static volatile Recorder recorder;
  private static final Object recorderLock = new Object();

  /**
   * Double-checked creation on the volatile field builds at most one DiskCache under the app files
   * directory; an IOException leaves the field null, so the next call tries again.
   */
  public static Recorder getRecorder() {
    if (recorder == null) {
      synchronized (recorderLock) {
        if (recorder == null) {
          try {
            String recorderDir = BaseApplication.getBaseApplication().getFilesDir()
                + "/QiniuAndroid";
            UploadLog.logDebug("MtUploadUtils", "recorderDir:" + recorderDir);
            recorder = new DiskCache(recorderDir);
          } catch (IOException e) {
            UploadLog.logException("MtUploadUtils", e);
          }
        }
      }
    }
    return recorder;
  }

  /**
   * False when the list is empty or the bean isn't in it; only the first equal entry is removed.
   */
  public static boolean removePendingBean(MtUploadBean uploadBean) {
    boolean success = false;
    synchronized (pendingLock) {
      if (!pendingBeans.isEmpty()) {
        success = pendingBeans.remove(uploadBean);
      }
    }
    return success;
  }

  public static void discardBean(MtUploadBean bean) {
    synchronized (pendingLock) {
      if (!pendingBeans.isEmpty()) {
        pendingBeans.remove(bean);
      }
    }
  }

  /**
   * Only -1, -1001, -1003, -1004 and -1005 count as retryable; -1002 and every non-negative status
   * do not.
   */
  public static boolean isRetryableError(int status) {
    return status == -1 ||
        status == -1001 || status == -1003
        || status == -1004 || status == -1005;
  }

  public static boolean isUnauthorized(int responseCode) {
    return responseCode == 401;
  }
}
