/*
 * Keeps separate listener lists for playback, seek, save, view-render, event-stop and application
 * events, and fans each event out to the entries of the matching list in registration order. The
 * add methods only append; they log and ignore a null argument, and three list variants also
 * ignore an empty list. Most notify methods run their loop at once on the main thread and
 * otherwise post the same loop through MainThreadUtil.runOnMainThread. notifyPlayError,
 * notifySaveProgress, notifyApplicationEvent and notifyPlayerEventStopBegin instead call listeners
 * on whatever thread invokes them. clearListeners empties five lists, and application listeners
 * leave only through destroyApplicationListeners.
 */
package app.player.dispatch;

import androidx.annotation.WorkerThread;

import com.renvozo.mtmvcore.application.MTMVCoreApplication;

import app.player.util.MTMVLog;
import app.player.util.MainThreadUtil;
import eh.ApplicationListener;
import eh.AudioSourceConfig;
import player.EffectSourceConfig;
import app.player.listener.EventStopListener;
import app.player.listener.OnPlayerPlayListener;
import eh.OnPlayerStateListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * 播放器事件分发器
 */
public class PlayerEventDispatcher {
    private static final String TAG = "PlayerEventDispatcher";
    /**
     * The lists are plain ArrayLists with no locking. Each notify loop walks one with a for-each
     * iterator, so a listener that adds to or clears the same list from inside its callback makes
     * the iterator throw ConcurrentModificationException.
     */
    private final List<EffectSourceConfig> saveListeners = new ArrayList<>();
    private final List<OnPlayerPlayListener> playListeners = new ArrayList<>();
    private final List<AudioSourceConfig> viewChangedListeners = new ArrayList<>();
    private final List<EventStopListener> eventStopListeners = new ArrayList<>();
    private final List<OnPlayerStateListener> seekCompleteListeners = new ArrayList<>();


    //=======================================================
    //ApplicationListener
    final List<ApplicationListener> applicationListeners = new ArrayList<>();

    /**
     * Appends every element of the given list, including null entries and duplicates. An empty
     * list changes nothing, and only a null argument is logged and skipped.
     */
    public void addApplicationListeners(List<ApplicationListener> listeners) {
        if (listeners == null) {
            MTMVLog.logDebug(TAG, "addOnSeekCompleteListeners is null");
            return;
        }
        this.applicationListeners.addAll(listeners);
    }

    /**
     * Tears down application listeners one at a time. For each non-null entry it posts
     * onApplicationDestroyed to the MTMVCoreApplication offscreen thread and blocks the calling
     * thread until that callback has run. It then removes the entry through the iterator, so the
     * list is never changed behind it. Null entries are skipped and stay in the list. Example:
     * with listeners A and B, A's callback finishes and A is removed before B's callback is even
     * posted.
     */
    public void destroyApplicationListeners() {
        Iterator<ApplicationListener> iterator = applicationListeners.listIterator();
        MTMVLog.logWarning(TAG, "NativeApplicationListeners size:" + applicationListeners.size());
        while (iterator.hasNext()) {
            final ApplicationListener listener = iterator.next();
            if (listener != null) {
                // Starts with zero permits, so the acquire below cannot return until the posted
                // runnable calls release after the listener's callback.
                final Semaphore semaphore = new Semaphore(0);

                MTMVCoreApplication.getInstance().runRunnableInOffscreenThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onApplicationDestroyed();
                        MTMVLog.logWarning(TAG, "listener.onApplicationDestroyed()");
                        semaphore.release();
                    }
                });
                // If the wait is interrupted, the stack trace is printed and the entry is still
                // removed, without knowing whether its callback has finished.
                try {
                    //等待离屏线程中的回调执行完毕
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                iterator.remove();
                MTMVLog.logWarning(TAG, "remove NativeApplicationListener");
            }
        }
    }

    /**
     * Calls onApplicationEvent synchronously on the caller's thread. Unlike the destroy path,
     * there is no null check, so a null entry here raises NullPointerException.
     */
    public void notifyApplicationEvent() {
        for (ApplicationListener l : applicationListeners) {
            l.onApplicationEvent();
        }
    }

    /**
     * Null or empty input is logged and ignored; otherwise every element is appended after the
     * existing view listeners.
     */
    public void addPlayerViewChangedListeners(List<AudioSourceConfig> listeners) {
        if (listeners == null || listeners.isEmpty()) {
            MTMVLog.logDebug(TAG, "addOnPlayerViewChangedListeners is null");
            return;
        }
        this.viewChangedListeners.addAll(listeners);
    }

    /**
     * Package-private and synchronous: listeners run on the calling thread, and an empty list only
     * produces a debug log.
     */
    void notifyPlayerEventStopBegin() {
        MTMVLog.logDebug(TAG, "notifyPlayerEventStopBegin");
        if (this.eventStopListeners.isEmpty()) {
            MTMVLog.logDebug(TAG, "listeners is empty");
            return;
        }

        for (EventStopListener listener : eventStopListeners) {
            listener.onEventStopBegin();
        }
    }

    //===================================================
    //播放区域

    public void addPlayListener(OnPlayerPlayListener listener) {
        // A null listener is logged and dropped. The same instance can be added more than once and
        // is then called once per entry.
        if (listener == null) {
            MTMVLog.logDebug(TAG, "addOnPlayerPlayListener is null");
            return;
        }
        this.playListeners.add(listener);
    }

    public void addPlayListeners(List<OnPlayerPlayListener> listeners) {
        if (listeners == null || listeners.isEmpty()) {
            MTMVLog.logDebug(TAG, "addOnPlayListeners is null");
            return;
        }
        this.playListeners.addAll(listeners);
    }

    /**
     * Only null is rejected here; an empty list passes through and adds nothing.
     */
    public void addSeekCompleteListeners(List<OnPlayerStateListener> listeners) {
        if (listeners == null) {
            MTMVLog.logDebug(TAG, "addOnSeekCompleteListeners is null");
            return;
        }
        this.seekCompleteListeners.addAll(listeners);
    }

    //===================================================
    //保存区域

    void notifySeekComplete() {
        // Unlike the play notifications, there is no empty check, so an empty list just makes the
        // loop do nothing. Off the main thread the loop is posted, so seek listeners still run on
        // the main thread.
        if (MainThreadUtil.isMainThread()) {
            for (OnPlayerStateListener listener : seekCompleteListeners) {
                listener.onSeekComplete();
            }
        } else {
            MainThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (OnPlayerStateListener listener : seekCompleteListeners) {
                        listener.onSeekComplete();
                    }
                }
            });
        }
    }

    public void addSaveListeners(List<EffectSourceConfig> listeners) {
        if (listeners == null || listeners.isEmpty()) {
            MTMVLog.logDebug(TAG, "addOnSaveListeners is null");
            return;
        }

        this.saveListeners.addAll(listeners);
    }

    /**
     * Empties the save, play, view, event-stop and seek lists but leaves applicationListeners
     * untouched; those are removed only by destroyApplicationListeners.
     */
    public void clearListeners() {
        saveListeners.clear();
        playListeners.clear();
        viewChangedListeners.clear();
        eventStopListeners.clear();
        this.seekCompleteListeners.clear();
    }

    /**
     * min and drop are final so the posted runnable can capture them. Off the main thread, the
     * empty check and the loop happen only when the runnable runs, so they use the listeners
     * present at that moment. A clearListeners call between posting and running means nothing is
     * delivered.
     */
    public void notifyPlayDropRate(final float min, final boolean drop) {
        if (MainThreadUtil.isMainThread()) {
            MTMVLog.logDebug(TAG, "notifyPlayDropRate");
            if (playListeners.isEmpty()) {
                MTMVLog.logDebug(TAG, "listeners is empty");
                return;
            }

            for (OnPlayerPlayListener listener : playListeners) {
                listener.onPlayDropRate(min, drop);
            }
        } else {
            MainThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    MTMVLog.logDebug(TAG, "notifyPlayDropRate post run");

                    if (playListeners.isEmpty()) {
                        MTMVLog.logDebug(TAG, "listeners is empty");
                        return;
                    }

                    for (OnPlayerPlayListener listener : playListeners) {
                        listener.onPlayDropRate(min, drop);
                    }
                }
            });
        }
    }

    public void notifyPlayEnd() {
        // Logged before the thread check, so this line comes from the calling thread even when
        // delivery is posted to the main thread.
        MTMVLog.logDebug(TAG, "notifyPlayEnd");
        if (MainThreadUtil.isMainThread()) {
            if (playListeners.isEmpty()) {
                MTMVLog.logDebug(TAG, "listeners is empty");
                return;
            }

            for (OnPlayerPlayListener listener : playListeners) {
                listener.onPlayEnd();
            }
        } else {
            MainThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (playListeners.isEmpty()) {
                        MTMVLog.logDebug(TAG, "listeners is empty");
                        return;
                    }

                    for (OnPlayerPlayListener listener : playListeners) {
                        listener.onPlayEnd();
                    }
                }
            });
        }

    }

    /**
     * Delivers the error code synchronously on the calling thread, with no hop to the main thread.
     * onPlayError implementations therefore run on whichever thread reports the error.
     */
    public void notifyPlayError(final int code) {
        MTMVLog.logDebug(TAG, "notifyPlayError:" + code);

        if (playListeners.isEmpty()) {
            MTMVLog.logDebug(TAG, "listeners is empty");
            return;
        }

        for (OnPlayerPlayListener listener : playListeners) {
            listener.onPlayError(code);
        }
    }

    public void notifyPlayPause() {
        // Same pattern as notifyPlayDropRate: a direct loop on the main thread, otherwise a posted
        // runnable that checks for listeners again when it runs.
        if (MainThreadUtil.isMainThread()) {
            MTMVLog.logDebug(TAG, "notifyPlayPause");

            if (playListeners.isEmpty()) {
                MTMVLog.logDebug(TAG, "listeners is empty");
                return;
            }

            for (OnPlayerPlayListener listener : playListeners) {
                listener.onPlayPause();
            }
        } else {
            MainThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    MTMVLog.logDebug(TAG, "notifyPlayPause post run");

                    if (playListeners.isEmpty()) {
                        MTMVLog.logDebug(TAG, "listeners is empty");
                        return;
                    }

                    for (OnPlayerPlayListener listener : playListeners) {
                        listener.onPlayPause();
                    }
                }
            });
        }
    }

    public void notifyPlayStart() {
        if (MainThreadUtil.isMainThread()) {
            MTMVLog.logDebug(TAG, "notifyPlayStart");
            if (playListeners.isEmpty()) {
                MTMVLog.logDebug(TAG, "listeners is empty");
                return;
            }

            for (OnPlayerPlayListener playListener : playListeners) {
                playListener.onPlayStart();
            }
        } else {
            MainThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    MTMVLog.logDebug(TAG, "notifyPlayStart");
                    if (playListeners.isEmpty()) {
                        MTMVLog.logDebug(TAG, "listeners is empty");
                        return;
                    }

                    for (OnPlayerPlayListener playListener : playListeners) {
                        playListener.onPlayStart();
                    }
                }
            });
        }
    }

    /**
     * The log line runs before the thread check; delivery of onPlayerPrepared follows the same
     * main-thread rule as the other play events.
     */
    public void notifyPlayPrepared() {
        MTMVLog.logDebug(TAG, "notifyPlayPrepared");
        if (MainThreadUtil.isMainThread()) {
            if (playListeners.isEmpty()) {
                MTMVLog.logDebug(TAG, "listeners is empty");
                return;
            }

            for (OnPlayerPlayListener playListener : playListeners) {
                playListener.onPlayerPrepared();
            }
        } else {
            MainThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (playListeners.isEmpty()) {
                        MTMVLog.logDebug(TAG, "listeners is empty");
                        return;
                    }

                    for (OnPlayerPlayListener playListener : playListeners) {
                        playListener.onPlayerPrepared();
                    }
                }
            });
        }
    }

    /**
     * Passes time and duration through unchanged and logs nothing, not even for an empty list.
     * Each call off the main thread posts its own runnable, so several quick calls post several
     * separate loops.
     */
    public void notifyPlayProgress(final long time, final long duration) {
        if (MainThreadUtil.isMainThread()) {
            if (playListeners.isEmpty()) {
                return;
            }

            for (OnPlayerPlayListener playListener : playListeners) {
                playListener.onPlayerProgress(time, duration);
            }
        } else {
            MainThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (playListeners.isEmpty()) {
                        return;
                    }

                    for (OnPlayerPlayListener playListener : playListeners) {
                        playListener.onPlayerProgress(time, duration);
                    }
                }
            });
        }
    }

    /**
     * Save events use saveListeners. Start, complete and failure go through the main-thread hop,
     * while progress in notifySaveProgress does not.
     */
    public void notifyPlayerSaveComplete() {
        MTMVLog.logDebug(TAG, "notifyPlayerSaveComplete");

        if (MainThreadUtil.isMainThread()) {
            if (saveListeners.isEmpty()) {
                MTMVLog.logDebug(TAG, "listeners is empty");
                return;
            }

            for (EffectSourceConfig listener : saveListeners) {
                listener.onPlayerSaveComplete();
            }
        } else {
            MainThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (saveListeners.isEmpty()) {
                        MTMVLog.logDebug(TAG, "listeners is empty");
                        return;
                    }

                    for (EffectSourceConfig listener : saveListeners) {
                        listener.onPlayerSaveComplete();
                    }
                }
            });
        }
    }

    /**
     * The failure code is forwarded unchanged to each save listener, on the main thread.
     */
    public void notifyPlayerSaveFailed(final int saveFailed) {
        MTMVLog.logDebug(TAG, "notifyPlayerSaveFailed");

        if (MainThreadUtil.isMainThread()) {
            if (saveListeners.isEmpty()) {
                MTMVLog.logDebug(TAG, "listeners is empty");
                return;
            }

            for (EffectSourceConfig listener : saveListeners) {
                listener.onPlayerSaveFailed(saveFailed);
            }
        } else {
            MainThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (saveListeners.isEmpty()) {
                        MTMVLog.logDebug(TAG, "notifyPlayerSaveFailed listeners is empty");
                        return;
                    }

                    for (EffectSourceConfig listener : saveListeners) {
                        listener.onPlayerSaveFailed(saveFailed);
                    }
                }
            });
        }
    }

    /**
     * Runs listeners directly on the calling worker thread, as the annotation marks, so
     * onPlayerSaveProgressUpdate must not touch views without switching threads itself. value and
     * max pass through unchanged; for example, 30 of 120 reaches every save listener as 30 and
     * 120.
     */
    @WorkerThread
    public void notifySaveProgress(long value, long max) {
        if (saveListeners.isEmpty()) {
            return;
        }

        for (EffectSourceConfig listener : saveListeners) {
            listener.onPlayerSaveProgressUpdate(value, max);
        }
    }

    /**
     * Save listeners receive onPlayerSaveStart on the main thread, either directly or from the
     * posted runnable.
     */
    public void notifyPlayerSaveStart() {
        MTMVLog.logDebug(TAG, "notifyPlayerSaveStart");
        if (MainThreadUtil.isMainThread()) {
            if (saveListeners.isEmpty()) {
                MTMVLog.logDebug(TAG, "listeners is empty");
                return;
            }

            for (EffectSourceConfig listener : saveListeners) {
                listener.onPlayerSaveStart();
            }
        } else {
            MainThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (saveListeners.isEmpty()) {
                        MTMVLog.logDebug(TAG, "listeners is empty");
                        return;
                    }

                    for (EffectSourceConfig listener : saveListeners) {
                        listener.onPlayerSaveStart();
                    }
                }
            });
        }
    }

    /**
     * Notifies the view listeners, typed AudioSourceConfig, on the main thread. When posted, the
     * empty check is repeated inside the runnable, so listeners cleared in the meantime get
     * nothing.
     */
    public void notifyPlayerViewRenderReady() {
        MTMVLog.logDebug(TAG, "notifyPlayerViewRenderReady");
        if (MainThreadUtil.isMainThread()) {
            if (viewChangedListeners.isEmpty()) {
                MTMVLog.logDebug(TAG, "listeners is empty");
                return;
            }

            for (AudioSourceConfig listener : viewChangedListeners) {
                listener.onPlayerViewRenderReady();
            }
        } else {
            MainThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    MTMVLog.logDebug(TAG, "notifyPlayerViewRenderReady post run");
                    if (viewChangedListeners.isEmpty()) {
                        MTMVLog.logDebug(TAG, "listeners is empty");
                        return;
                    }

                    for (AudioSourceConfig listener : viewChangedListeners) {
                        listener.onPlayerViewRenderReady();
                    }
                }
            });
        }
    }

}
