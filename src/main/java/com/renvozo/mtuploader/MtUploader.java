/*
 * Client side of a bound upload service: requests become MtUploadBeans, go to the service as
 * Messenger messages, and replies come back to a handler on the main looper that fires each bean's
 * UploadCallback. Per-upload state lives in pendingCache and is read and changed under LOCK. Until
 * the service is bound, startUpload parks beans in the pending cache and binds once.
 * onServiceConnected then sends the init message, the optional thread count and flush, and drains
 * the pending beans through doUpload. A disconnect fails every unfinished upload with -20001 and
 * empties the cache.
 */
package com.renvozo.mtuploader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtuploader.bean.MtUploadBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import upload3.UploadLog;

public class MtUploader {

  /**
   * 全局的锁
   */
  private static final Object LOCK = new Object();
  /**
   * getState reports 0 to 3 and the methods below switch on those values; lookups use beans
   * rebuilt from key and id by buildBean.
   */
  private static final UploadCache pendingCache = new UploadCache();
  /**
   * 跨进程的通信的 Messenger
   */
  private static Messenger mMessenger = null;
  /**
   * 服务连接前待清除记录的上传
   */
  private static final ArrayList<MtUploadBean> pendingBeans = new ArrayList<>();
  /**
   * Read through isNeedFlush; when true at connect time, a flush message (8) follows the init
   * message.
   */
  private static volatile boolean needFlush = false;
  /**
   * 当前 client id
   */
  private static String getClientId() {
    return MtUploader.clientInfo.getClientId();
  }

  /**
   * Fallback for beans and lookups with no upload key, and the message string of the init message;
   * startUpload rejects a keyless bean while this is empty.
   */
  private static volatile String globalUploadKey = null;
  /**
   * Read only in onServiceConnected: when set before binding, the init message carries keyCode 1.
   */
  private static volatile boolean needKeyCode = false;
  /**
   * Sent as an intent extra when binding, and replaced by setGlobalConfig.
   */
  private static GlobalConfig globalConfig = new GlobalConfig.Builder().build();
  private static UploadParams clientInfo = new UploadParams.Builder("main").build();

  /**
   * Runs on the main looper through mReplyMessenger, so callbacks fired from service replies
   * arrive on the main thread. Event replies (102, 103, 106) only look the bean up, while end
   * replies (104, 105, 101) go through finishUploadByFile, which also advances the cache state.
   */
  private static class UploadMessageHandler extends Handler {

    public UploadMessageHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      UploadLog.logDebug("MtUpload", "msg:" + msg.what);
      switch (msg.what) {
        case 102: {
          Bundle bundle = msg.getData();
          String uploadId = bundle.getString("uploadId");
          // takeUploadingBean gives null for an upload the cache marks finished, so an event
          // arriving after an end reply is dropped.
          MtUploadBean uploadBean = takeUploadingBean(
              bundle.getString("uploadKey"),
              uploadId);
          if (uploadBean != null) {
            uploadBean.getCallback().onStart(uploadId);
          }
        }
        break;
        case 103: {
          Bundle bundle = msg.getData();
          String uploadId = bundle.getString("uploadId");
          int percent = bundle.getInt("progress");
          MtUploadBean uploadBean = takeUploadingBean(
              bundle.getString("uploadKey"),
              uploadId);
          if (uploadBean != null) {
            uploadBean.getCallback().onProgress(uploadId, percent);
          }
        }
        break;
        case 104: {
          Bundle bundle = msg.getData();
          String uploadId = bundle.getString("uploadId");
          String message = bundle.getString("message");
          String uploadKey = bundle.getString("uploadKey");
          // A null result means no callback: either the state had nothing to finish or the upload
          // was sent again.
          MtUploadBean uploadBean = finishUploadByFile(uploadKey, uploadId);
          if (uploadBean != null) {
            uploadBean.getCallback().onSuccess(uploadId, message);
            String apmInfo = bundle.getString("apmuploadinfo");
            reportApmInfo(apmInfo, uploadId, uploadKey);
          }
        }
        break;
        // This case has no braces, so bundle, uploadId and code declared here stay in scope for
        // the later cases, which assign them instead of redeclaring; adding braces here breaks
        // cases 105 and 101.
        case 106:
          Bundle bundle = msg.getData();
          String uploadId = bundle.getString("uploadId");
          int code = bundle.getInt("keyCode");
          MtUploadBean uploadBean = takeUploadingBean(
              bundle.getString("uploadKey"),
              uploadId);
          if (uploadBean != null) {
            uploadBean.getCallback().onRetry(uploadId, code);
          }
          break;
        case 105: {
          bundle = msg.getData();
          uploadId = bundle.getString("uploadId");
          code = bundle.getInt("keyCode");
          String message = bundle.getString("message");
          String uploadKey = bundle.getString("uploadKey");
          MtUploadBean bean = finishUploadByFile(uploadKey, uploadId);
          if (bean != null) {
            bean.getCallback().onFailure(uploadId, code, message);
            String apmInfo = bundle.getString("apmuploadinfo");
            reportApmInfo(apmInfo, uploadId, uploadKey);
          }
        }
        break;
        case 101: {
          bundle = msg.getData();
          uploadId = bundle.getString("uploadId");
          code = bundle.getInt("keyCode");
          String message = null;
          // The finish reply may omit message, in which case onFinish gets null.
          if (bundle.containsKey("message")) {
            message = bundle.getString("message");
          }
          String uploadKey = bundle.getString("uploadKey");
          MtUploadBean bean = finishUploadByFile(uploadKey, uploadId);
          if (bean != null) {
            bean.getCallback().onFinish(uploadId, code, message);
            String apmInfo = bundle.getString("apmuploadinfo");
            reportApmInfo(apmInfo, uploadId, uploadKey);
          }
        }
        break;
        default:
          super.handleMessage(msg);
      }
    }

  }

  /**
   * 获取未结束的上传对应的 bean,已结束则返回 null
   */
  private static MtUploadBean takeUploadingBean(String uploadKey, String uploadId) {
    // The bean rebuilt from key and id, with the same defaults as a real request, is only the
    // lookup key into the cache.
    MtUploadBean uploadBean = buildBean(uploadKey, uploadId);
    synchronized (LOCK) {
      if (pendingCache.isFinished(uploadBean)) {
        return null;
      }
      return pendingCache.takePending(uploadBean);
    }
  }

  /**
   * Called under LOCK from onServiceDisconnected. Every pending bean is included; uploading beans
   * only when the cache doesn't mark them finished.
   */
  private static List<MtUploadBean> collectUnfinished() {
    List<MtUploadBean> beans = new LinkedList<>();
    HashMap<MtUploadBean, MtUploadBean> pending = pendingCache.getPending();
    if (!pending.isEmpty()) {
      for (Map.Entry<MtUploadBean, MtUploadBean> entry : pending.entrySet()) {
        UploadLog.logDebug("MtUpload", "mPendingUpload is not empty");
        beans.add(entry.getValue());
      }
    }

    HashMap<MtUploadBean, MtUploadBean> uploading = pendingCache.getUploadingMap();
    if (!uploading.isEmpty()) {
      UploadLog.logDebug("MtUpload", "mUploadingList is not empty");
      for (Map.Entry<MtUploadBean, MtUploadBean> entry : uploading.entrySet()) {
        MtUploadBean bean = entry.getValue();
        if (!pendingCache.isFinished(bean)) {
          beans.add(bean);
        }
      }
    }
    return beans;
  }

  /**
   * Applies an end reply to the cache under LOCK. States 1 and 3 move on and return the bean so
   * its callback fires; state 2 moves on and resends the bean through doUpload, returning null so
   * the caller stays silent until the next end reply; state 0 or any other value returns null.
   */
  private static MtUploadBean finishUploadByFile(String uploadKey, String uploadId) {
    UploadLog.logDebug("MtUpload", "onUploadEndThroughFile");
    MtUploadBean uploadBean = buildBean(uploadKey, uploadId);
    synchronized (LOCK) {
      int state = pendingCache.getState(uploadBean);
      UploadLog.logDebug("MtUpload", "upload state " + state);
      switch (state) {
        case 0:
          break;
        case 1:
          return pendingCache.moveToState(uploadBean, state);
        case 2: {
          uploadBean = pendingCache.moveToState(uploadBean, state);
          if (uploadBean == null) {
            // should not be happened!
            UploadLog.logError("MtUpload", "get state but update error!");
            return null;
          }
          // retry upload!
          doUpload(uploadBean);
          return null;
        }
        case 3:
          return pendingCache.moveToState(uploadBean, 3);
        default:
          break;
      }
    }
    return null;
  }

  private static void putClientId(Bundle bundle) {
    bundle.putString("uploadClientId", getClientId());
  }

  /**
   * Sends message 6 with the rebuilt bean when bound; otherwise keeps it in pendingBeans, which
   * onServiceConnected ships as the clearRecord list of the init message.
   */
  private static void sendOrQueue(String uploadKey, String uploadId) {
    MtUploadBean bean = buildBean(uploadKey, uploadId);
    synchronized (LOCK) {
      if (mMessenger != null) {
        try {
          Message message = Message.obtain(null, 6);
          message.replyTo = mReplyMessenger;
          Bundle bundle = new Bundle();
          bundle.putParcelable("uploadBean", bean);
          message.setData(bundle);
          mMessenger.send(message);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      } else {
        pendingBeans.add(bean);
      }
    }
  }

  /**
   * Message 8; does nothing while unbound.
   */
  private static void sendFlushRecord() {
    if (mMessenger != null) {
      try {
        Message message = Message.obtain(null, 8);
        message.replyTo = mReplyMessenger;
        mMessenger.send(message);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Message 4 carries the whole bean as a parcelable; nothing is sent while unbound.
   */
  private static void sendDoUpload(MtUploadBean uploadBean) {
    if (mMessenger != null) {
      try {
        UploadLog.logDebug("MtUpload", "send doUpload Message " + uploadBean.getFile());
        Message message = Message.obtain(null, 4);
        message.replyTo = mReplyMessenger;
        Bundle bundle = new Bundle();
        bundle.putParcelable("uploadBean", uploadBean);
        message.setData(bundle);
        mMessenger.send(message);
      } catch (RemoteException e) {
        UploadLog.logException("MtUpload", e);
      }
    }
  }

  /**
   * Every outgoing message sets this as replyTo, which is how the service's replies reach
   * UploadMessageHandler.
   */
  private static final Messenger mReplyMessenger = new Messenger(
      new UploadMessageHandler(Looper.getMainLooper()));

  /**
   * Sent in both arg1 and arg2 of message 3; on connect it is sent only when greater than zero.
   */
  private static volatile int threadCount = 0;

  private static void sendThreadCount() {
    if (mMessenger != null) {
      try {
        Message message = Message.obtain(null, 3, threadCount,
            threadCount);
        message.replyTo = mReplyMessenger;
        mMessenger.send(message);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Message 5; when built by stopUploadById the bean holds only key, id and client id.
   */
  private static void sendStopUpload(MtUploadBean bean) {
    UploadLog.logDebug("MtUpload", "sendStopUpload:" + bean.getId());
    if (mMessenger != null) {
      try {
        Message message = Message.obtain(null, 5);
        message.replyTo = mReplyMessenger;
        Bundle bundle = new Bundle();
        bundle.putParcelable("uploadBean", bean);
        message.setData(bundle);
        mMessenger.send(message);
      } catch (RemoteException e) {
        UploadLog.logException("MtUpload", e);
      }
    }
  }

  private static void stopUploadById(String uploadKey, String uploadId) {
    sendStopUpload(buildBean(uploadKey, uploadId));
  }

  /**
   * Applies locally at once, is forwarded as message 10 when bound, and reaches a later binding
   * through the logger_enable intent extra.
   */
  @Deprecated
  public static void setLoggerEnabled(boolean enable) {
    synchronized (LOCK) {
      UploadLog.setDebugEnabled(enable);
      if (mMessenger != null) {
        try {
          Message message = Message.obtain(null, 10);
          message.replyTo = mReplyMessenger;
          Bundle bundle = new Bundle();
          bundle.putBoolean("logger_enable", enable);
          message.setData(bundle);
          mMessenger.send(message);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Deprecated
  public static void enableKeyCode() {
    needKeyCode = true;
  }

  /**
   * 开始上传
   */
  public static void startUpload(@NonNull MtUploadBean uploadBean) {
    // Checks run in order: a null callback returns silently, an empty file path fails with -20002,
    // and an empty key fails with -20002 unless globalUploadKey can fill it.
    UploadLog.logDebug("MtUpload", "startUpload");
    if (uploadBean.getCallback() == null) {
      UploadLog.logDebug("MtUpload", "MtUploadCallback is null");
      return;
    }

    if (TextUtils.isEmpty(uploadBean.getFile())) {
      uploadBean.getCallback().onFailure(null, -20002, "file path is null");
      return;
    }
    if (TextUtils.isEmpty(uploadBean.getUploadKey())) {
      UploadLog.logDebug("MtUpload", "Use the global default upload key");
      if (TextUtils.isEmpty(globalUploadKey)) {
        uploadBean.getCallback().onFailure(null, -20002, "default uploadKey is null");
        return;
      }
      uploadBean.setUploadKey(globalUploadKey);
    }

    // Sets the client id and, when missing, makes the file path the id that callbacks report.
    fillDefaults(uploadBean);

    synchronized (LOCK) {
      if (mMessenger == null) {
        UploadLog.logDebug("MtUpload", "mMessenger is null " + "mStartingServer:" + startingServer);
        // While unbound, a bean the cache already tracks fails with -101 instead of being queued
        // twice.
        if (!pendingCache.isUploading(uploadBean)) {
          UploadLog.logDebug("MtUpload", "add pending upload");
          pendingCache.addPending(uploadBean);
        } else {
          UploadLog.logDebug("MtUpload", "upload is in cache");
          UploadCallback callback = uploadBean.getCallback();
          if (callback != null) {
            callback.onFailure(uploadBean.getId(), -101,
                "file " + uploadBean.getId() + " is already uploading");
          }
        }

        // The bean is queued before this check, so calls made while a bind is in flight wait for
        // onServiceConnected to drain them; only the first call binds.
        if (startingServer) return;
        startingServer = true;
        Intent intent = new Intent(BaseApplication.getApplication(), MtUploadService.class);
        intent.putExtra("apply_global_params", globalConfig);
        intent.putExtra("logger_enable", UploadLog.isDebugEnabled());
        BaseApplication.getApplication().bindService(intent, mMTUploadConnection, Context.BIND_AUTO_CREATE);
      } else {
        UploadLog.logDebug("MtUpload", "do upload");
        doUpload(uploadBean);
      }
    }
  }

  /**
   * Works on the local cache first: state 1 takes the bean through takePending and state 2 through
   * takeUploading, both failing it with -2. The stop message reaches the service only when bound
   * and both key and id are non-empty, so an unbound stop affects only the local cache.
   */
  public static void stopUpload(String uploadKey, String uploadId) {
    UploadLog.logDebug("MtUpload", "stopUpload");
    synchronized (LOCK) {
      MtUploadBean uploadBean = buildBean(uploadKey, uploadId);
      int state = pendingCache.getState(uploadBean);
      UploadLog.logDebug("MtUpload", "state: " + state);
      switch (state) {
        case 1:
          MtUploadBean bean = pendingCache.takePending(uploadBean);
          if (bean != null && bean.getCallback() != null) {
            bean.getCallback().onFailure(bean.getId(), -2, "user cancel upload");
          }
          pendingCache.remove(bean);
          break;
        case 2:
          bean = pendingCache.takeUploading(uploadBean);
          if (bean != null && bean.getCallback() != null) {
            bean.getCallback().onFailure(bean.getId(), -2, "user cancel upload");
          }
          break;
        default:
          break;
      }
      if (mMessenger != null
          && !TextUtils.isEmpty(uploadId)
          && !TextUtils.isEmpty(uploadKey)) {
        stopUploadById(uploadKey, uploadId);
      }
    }
  }

  static void setThreadCount() {
    sendThreadCount();
  }

  static boolean isNeedFlush() {
    return needFlush;
  }

  static void flushRecord() {
    sendFlushRecord();
  }

  static void resetCache() {
    clearCache();
  }

  /**
   * Gives package code the same monitor that guards the cache and the Messenger.
   */
  static Object getLock() {
    return LOCK;
  }

  /**
   * True from the bind request until a connect or disconnect callback, so only one bindService is
   * issued at a time.
   */
  private static volatile boolean startingServer = false;

  private static ServiceConnection mMTUploadConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      UploadLog.logDebug("MtUpload", "onServiceConnected");
      // Holding LOCK through the whole handshake keeps startUpload from queuing or sending between
      // the init message and the drain.
      synchronized (LOCK) {

        mMessenger = new Messenger(service);

        try {
          // The init message (1) is sent before any upload message, carrying the global key,
          // client id, optional keyCode and the queued clear records.
          Message message = Message.obtain(null, 1);
          message.replyTo = mReplyMessenger;
          Bundle bundle = new Bundle();
          bundle.putString("message", globalUploadKey);
          putClientId(bundle);
          if (needKeyCode) {
            bundle.putInt("keyCode", 1);
          }
          if (!pendingBeans.isEmpty()) {
            bundle.putParcelableArrayList("clearRecord", pendingBeans);
          }
          message.setData(bundle);
          mMessenger.send(message);

          // Cleared only after send, so the list is still filled when the bundle goes out.
          if (!pendingBeans.isEmpty()) {
            pendingBeans.clear();
          }

          if (threadCount > 0) {
            setThreadCount();
          }

          if (isNeedFlush()) {
            flushRecord();
          }

          HashMap<MtUploadBean, MtUploadBean> beans = pendingCache.getPending();
          UploadLog.logDebug("MtUpload", "mPendingUpload size:" + beans.size());
          Iterator<Map.Entry<MtUploadBean, MtUploadBean>> iterator = beans.entrySet().iterator();
          while (iterator.hasNext()) {
            MtUploadBean uploadBean = iterator.next().getValue();
            // The entry leaves the pending map before doUpload, which reads the bean's state
            // afresh and, on state 0, marks it uploading.
            iterator.remove();
            doUpload(uploadBean);
          }
        } catch (RemoteException e) {
          e.printStackTrace();
        }
        startingServer = false;
      }
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Unfinished uploads are collected and the cache cleared under LOCK, but their callbacks
      // fire after the lock is released, each with -20001.
      List<MtUploadBean> needNotifyFailed;
      synchronized (LOCK) {
        // With the Messenger cleared, later startUpload calls take the queue-and-bind path again.
        mMessenger = null;
        startingServer = false;
        UploadLog.logDebug("MtUpload", "onServiceDisconnected " +
            "threadName:" + Thread.currentThread().getName());
        needNotifyFailed = collectUnfinished();
        resetCache();
        if (needNotifyFailed.isEmpty()) {
          UploadLog.logDebug("MtUpload", "needNotifyFailed is empty");
          return;
        }
      }

      for (MtUploadBean bean : needNotifyFailed) {
        if (bean != null) {
          UploadCallback callback = bean.getCallback();
          if (callback != null) {
            callback.onFailure(bean.getId(), -20001, "upload server was disconnected!");
          }
        }
      }
    }
  };

  /**
   * Stored for the next bind's intent extra and, when bound, pushed as message 9.
   */
  @Deprecated
  public static void setGlobalConfig(@NonNull GlobalConfig globalConfig) {
    synchronized (LOCK) {
      MtUploader.globalConfig = globalConfig;
      if (mMessenger != null) {
        try {
          Message message = Message.obtain(null, 9);
          message.replyTo = mReplyMessenger;
          Bundle bundle = new Bundle();
          bundle.putSerializable("apply_global_params", globalConfig);
          message.setData(bundle);
          mMessenger.send(message);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Example: a bean with no id and file a.jpg gets id a.jpg, while a bean with an id keeps it; the
   * key falls back to globalUploadKey, which may itself be null.
   */
  private static void fillDefaults(MtUploadBean bean) {
    if (TextUtils.isEmpty(bean.getUploadKey())) {
      UploadLog.logDebug("MtUpload", "Use the global default upload key");
      bean.setUploadKey(globalUploadKey);
    }
    bean.setClientId(getClientId());
    if (TextUtils.isEmpty(bean.getId())) {
      String uploadFile = bean.getFile();
      UploadLog.logDebug("MtUpload", "id is empty, set file id:" + uploadFile);
      bean.setId(uploadFile);
    }
  }

  private static void clearCache() {
    pendingCache.clear();
  }

  /**
   * An empty id is ignored; otherwise the rebuilt bean goes to the service as message 6, or waits
   * in pendingBeans for the next init message.
   */
  public static void enqueueUpload(String uploadKey, String uploadId) {
    // empty
    if (TextUtils.isEmpty(uploadId)) return;
    sendOrQueue(uploadKey, uploadId);
  }

  /**
   * Only the key and id are set here before fillDefaults adds the client id; an empty key becomes
   * globalUploadKey.
   */
  private static MtUploadBean buildBean(String uploadKey, String uploadId) {
    MtUploadBean bean = new MtUploadBean();
    if (TextUtils.isEmpty(uploadKey)) {
      bean.setUploadKey(globalUploadKey);
    } else {
      bean.setUploadKey(uploadKey);
    }
    bean.setId(uploadId);
    fillDefaults(bean);
    return bean;
  }

  /**
   * State 1 or 2 fails the bean with -101 as already uploading; state 0 marks it uploading and
   * sends message 4; state 3 puts it back into the pending cache without sending; any other value
   * sends without marking.
   */
  private static void doUpload(MtUploadBean uploadBean) {
    boolean isUploading = false;
    int state = pendingCache.getState(uploadBean);
    UploadLog.logDebug("MtUpload", "doUpload state " + state);
    switch (state) {
      case 1:
      case 2:
        isUploading = true;
        break;
      case 0:
        pendingCache.markUploading(uploadBean);
        break;
      case 3:
        pendingCache.addPending(uploadBean);
        return;
    }
    if (isUploading) {
      uploadBean.getCallback()
          .onFailure(uploadBean.getId(), -101,
              "file " + uploadBean.getId() + " is already uploading");
    } else {
      sendDoUpload(uploadBean);
    }
  }

  private static void reportApmInfo(
      String apmInfo,
      final String uploadId,
      final String uploadKey) {
  }
}
