/*
 * Records pass or fail results keyed by class, method and configuration, keeps a separate run
 * counter, and logs the failed keys at error level. clear() resets both the results and the
 * counter.
 */
package com.renvozo.image_process;

import java.util.HashMap;
import java.util.Map;

import logging.Logger2;

public class FailureRecorder {

  private static final String TAG = "q";

  public void clear() {
    results.clear();
    recordCount = 0;
  }

  /** Counts one more recorded run; clear() starts the count again. */
  public void record() {
    recordCount++;
  }

  public int getCount() {
    return recordCount;
  }

  public void record(String clz, String method, String conf, boolean result) {
    recordResult(clz, method, conf, result);
  }

  public FailureRecorder setEnabled(boolean enabled) {
    return setLogEnabled(enabled);
  }

  /**
   * Counts the entries whose stored result is false.
   */
  public int getFailureCount() {
    int count = 0;
    for (boolean value : results.values()) {
      if (!value) {
        count++;
      }
    }
    return count;
  }

  public int size() {
    return results.size();
  }

  private Map<String, Boolean> results = new HashMap<>();

  /**
   * 日志中是否记录成功
   */
  private boolean logEnabled = false;

  /**
   * 最大记录个量
   */
  private int maxRecords = 50;

  private int recordCount;

  /**
   * Keys look like clz@method#conf, so a repeated key overwrites its earlier result. Once a 51st
   * distinct key is added, the whole map is emptied rather than trimmed.
   */
  public void recordResult(String clz, String method, String conf, boolean result) {
    String msg = clz + "@" + method + "#" + conf;
    // The stored value is the result itself.
    results.put(msg, result);
    if (results.size() > maxRecords) {
      results.clear();
    }
  }

  /**
   * Each failed key is logged on its own "Failed on:" line, or "No Failures." when none failed.
   */
  public void printFailures() {
    String msg;
    if (getFailureCount() == 0) {
      msg = "No Failures.";
    } else {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, Boolean> entry : results.entrySet()) {
        if (entry.getValue()) {
          continue;
        }
        sb.append("Failed on: ").append(entry.getKey()).append("\n");
      }
      msg = sb.toString();
    }

    Logger2.error(TAG, msg);
  }

  public FailureRecorder setLogEnabled(boolean logEnabled) {
    this.logEnabled = logEnabled;
    return this;
  }
}
