/*
 * Turns ad-load callbacks into numbered messages that run on the shared DispatchThread looper,
 * where a MessageWorker handles them. The ICpmCallback checks each reported config against the
 * schedule-list slot its priority points to. Only a running schedule holding that exact config
 * object is forwarded as a success or failure message. A mismatch becomes a cpm-failure message
 * with no schedule, or is dropped in onAdDataSuccess. Once stop sets the shutdown flag, send
 * methods and the handler drop work, queued network messages are removed, and the listener and
 * callback are cleared.
 */
package app.cpm.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvozo.business.ads.core.cpm.CpmAgent;
import com.renvozo.business.ads.core.cpm.callback.ICpmCallback;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.cpm.config.Constants;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;
import com.renvozo.business.ads.core.cpm.handler.DispatchPayload;
import com.renvozo.business.ads.core.cpm.handler.MessageWorker;

import com.renvozo.debug.Logger;

import java.util.List;

public class NetworkDispatcher {

    private static final String TAG = "NetworkDispatcher";

    private static final boolean DEBUG = Logger.DEBUG;

    /**
     * Set once by initialize and never reset, so a second initialize call does nothing.
     */
    private volatile boolean initialized = false;
    /**
     * Starts true so nothing can be sent before initialize clears it. Once stop sets it again,
     * nothing in this class clears it. It is volatile because handleMessage reads it on the
     * dispatch thread while stop may set it elsewhere.
     */
    private volatile boolean shutdown = true;
    /**
     * Its schedule list is indexed by a config's priority, and a config counts only if it is the
     * very object held at that index.
     */
    private DspScheduleInfo scheduleInfo;
    private Handler handler;
    private CpmAgent listener;
    /**
     * Unlike onFailure and onSuccess, onAdDataSuccess silently ignores an out-of-range or
     * mismatched config instead of sending a cpm failure.
     */
    private ICpmCallback callback = new ICpmCallback() {
        @Override
        public void onAdDataSuccess(final ConfigInfo.Config config) {
            if (DEBUG) {
                Logger.log(TAG, "onAdDataSuccess() called with: " + "config = [" + config + "]");
            }

            final List<DspScheduleInfo.DspSchedule> scheduleList = scheduleInfo.getScheduleList();
            // Priority is used as a list index: with 3 schedules, priorities 0 to 2 pass, while 3
            // or -1 are rejected here.
            if (config.getPriority() >= scheduleList.size() || config.getPriority() < 0) {
                if (DEBUG) {
                    Logger.log(TAG, "[CPMTest] network dispatcher receives WRONG data" + " config = " + config + ", scheduleList = " + scheduleList);
                }
                return;
            }
            final DspScheduleInfo.DspSchedule dspSchedule = scheduleList.get(config.getPriority());
            // The reference comparison means a callback for any other config object, even an equal
            // one, is ignored.
            if (dspSchedule != null && dspSchedule.isRunning() && dspSchedule.getConfig() == config) {
                if (DEBUG) {
                    Logger.log(TAG, "[CPMTest] network dispatcher receives SUCCESS data" + " config = " + config + ", scheduleList = " + scheduleList);
                }
                // Data success posts message 6, separate from onSuccess, which posts message 2.
                sendSuccess(dspSchedule);
            }
        }

        @Override
        public void onFailure(ConfigInfo.Config config, int errorCode) {
            final List<DspScheduleInfo.DspSchedule> scheduleList = scheduleInfo.getScheduleList();
            final DspScheduleInfo.DspSchedule dspSchedule;
            if (config.getPriority() >= scheduleList.size() || config.getPriority() < 0) {
                dspSchedule = null;
                // An out-of-range priority still yields a cpm-failure message, with a null
                // schedule.
                sendCpmFailure(null);
                if (DEBUG) {
                    Logger.log(TAG, "[CPMTest] network dispatcher receives WRONG data" + " config = " + config + ", scheduleList = " + scheduleList);
                }
            } else {
                dspSchedule = scheduleList.get(config.getPriority());
                // A slot that is empty, not running or holding a different config object is
                // treated like an out-of-range priority.
                if (dspSchedule == null || !dspSchedule.isRunning() || dspSchedule.getConfig() != config) {
                    if (DEBUG) {
                        Logger.log(TAG, "[CPMTest] network dispatcher receives WRONG data" + " config = " + config + ", scheduleList = " + scheduleList);
                    }
                    sendCpmFailure(null);
                } else {
                    if (DEBUG) {
                        Logger.log(TAG, "[CPMTest] network dispatcher receives FAILURE data" + " config = " + config + ", scheduleList = " + scheduleList);
                    }
                    // Only a matching running schedule is reported as a plain failure, message 3.
                    sendFailure(dspSchedule);
                }
            }
        }

        @Override
        public boolean onIntercept(ConfigInfo.Config config) {
            if (DEBUG) {
                Logger.log(TAG, "[CPMTest] network dispatcher callback intercept ");
            }
            // Never intercepts: returns false for every config.
            return false;
        }

        @Override
        public void onSuccess(final ConfigInfo.Config config) {
            final List<DspScheduleInfo.DspSchedule> scheduleList = scheduleInfo.getScheduleList();
            if (config.getPriority() >= scheduleList.size() || config.getPriority() < 0) {
                if (DEBUG) {
                    Logger.log(TAG, "[CPMTest] network dispatcher receives WRONG data" + " config = " + config + ", scheduleList = " + scheduleList);
                }
                sendCpmFailure(null);
                return;
            }
            final DspScheduleInfo.DspSchedule dspSchedule = scheduleList.get(config.getPriority());
            if (dspSchedule != null && dspSchedule.isRunning() && dspSchedule.getConfig() == config) {
                if (DEBUG) {
                    Logger.log(TAG, "[CPMTest] network dispatcher receives SUCCESS data" + " config = " + config + ", scheduleList = " + scheduleList);
                }
                // A matching running schedule posts message 2; any mismatch falls through to a cpm
                // failure with a null schedule.
                sendNetworkSuccess(dspSchedule);
            } else {
                if (DEBUG) {
                    Logger.log(TAG, "[CPMTest] network dispatcher receives WRONG data" + " config = " + config + ", scheduleList = " + scheduleList);
                }
                sendCpmFailure(null);
            }
        }
    };

    /**
     * Message.obtain reuses pooled messages. The payload pairs this dispatcher with the schedule,
     * which is null for a round start. It needs the handler set by initialize.
     */
    private void sendMessage(int what, DispatchPayload obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * Static, so it keeps an explicit dispatcher reference rather than an implicit outer one. It
     * runs on the DispatchThread looper.
     */
    private static class DispatchHandler extends Handler {

        private NetworkDispatcher dispatcher;
        private MessageWorker worker;

        public DispatchHandler(Looper looper, NetworkDispatcher dispatcher) {
            super(looper);

            // Each dispatcher gets its own MessageWorker.
            this.worker = new MessageWorker();
            this.dispatcher = dispatcher;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Checked again on delivery because a message already queued before stop can still
            // arrive; release removes only the codes listed in Constants.NETWORK_MESSAGES.
            if (dispatcher.isShutdown()) {
                return;
            }
            worker.dispatch(msg.what, (DispatchPayload) msg.obj);
        }
    }

    public NetworkDispatcher(DspScheduleInfo scheduleInfo, CpmAgent listener) {
        this.scheduleInfo = scheduleInfo;
        this.listener = listener;
        // Runs initialize here, so the handler exists before any send method can be called.
        initialize();
    }

    private void initialize() {
        if (initialized) {
            if (DEBUG) {
                Logger.log(TAG, "[CPMTest] network dispatcher has been initialized, do nothing!");
            }
            return;
        }
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher initialized.");
        }
        // getInstance has already started the thread, and HandlerThread.getLooper blocks until
        // that thread has prepared its looper.
        handler = new DispatchHandler(DispatchThread.getInstance().getLooper(), this);
        initialized = true;
        // Clearing shutdown last means sends are accepted only once the handler is in place.
        shutdown = false;
    }

    /**
     * Removes queued messages whose codes are in Constants.NETWORK_MESSAGES. It also drops the
     * listener and callback, so later notify calls do nothing and getCallback returns null. It
     * does not touch the shutdown flag; stop sets that before calling here.
     */
    public void release() {
        for (Integer message : Constants.NETWORK_MESSAGES) {
            handler.removeMessages(message);
        }
        listener = null;
        callback = null;
    }

    public void destroy() {
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher destroy");
        }
        stop();
        // Stops message flow first, then has scheduleInfo cancel and clear its schedules, passing
        // null.
        scheduleInfo.cancelAndClear(null);
    }

    /**
     * The schedule may be null, as the callback passes when a config does not match. Posts message
     * 5.
     */
    public void sendCpmFailure(DspScheduleInfo.DspSchedule schedule) {
        if (isShutdown()) {
            if (DEBUG) {
                Logger.log(TAG, "[CPMTest] network dispatcher shutdown, do nothing!");
            }
            return;
        }
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher sends cpm_failure message for " + schedule);
        }
        sendMessage(5, new DispatchPayload(this, schedule));
    }

    /**
     * Posts message 4 with the given schedule unless shut down.
     */
    public void sendCpmSuccess(DspScheduleInfo.DspSchedule schedule) {
        if (isShutdown()) {
            if (DEBUG) {
                Logger.log(TAG, "[CPMTest] network dispatcher shutdown, do nothing!");
            }
            return;
        }
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher sends cpm_success message for " + schedule);
        }
        sendMessage(4, new DispatchPayload(this, schedule));
    }

    public void sendSuccess(DspScheduleInfo.DspSchedule schedule) {
        if (isShutdown()) {
            if (DEBUG) {
                Logger.log(TAG, "[CPMTest] network dispatcher shutdown!");
            }

            return;
        }

        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher sends success message for " + schedule);
        }

        sendMessage(6, new DispatchPayload(this, schedule));
    }

    /**
     * Posts message 0 with a null schedule to begin a round.
     */
    public void startRound() {
        if (isShutdown()) {
            if (DEBUG) {
                Logger.log(TAG, "[CPMTest] network dispatcher shutdown, do nothing!");
            }
            return;
        }

        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher execute new round!");
        }

        sendMessage(0, new DispatchPayload(this, null));
    }

    public void sendFailure(DspScheduleInfo.DspSchedule dspSchedule) {
        if (isShutdown()) {
            if (DEBUG) {
                Logger.log(TAG, "[CPMTest] network dispatcher shutdown, do nothing!");
            }
            return;
        }

        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher sends failure message for " + dspSchedule);
        }

        sendMessage(3, new DispatchPayload(this, dspSchedule));
    }

    public void sendNetworkSuccess(DspScheduleInfo.DspSchedule dspSchedule) {
        if (isShutdown()) {
            if (DEBUG) {
                Logger.log(TAG, "[CPMTest] network dispatcher shutdown!");
            }
            return;
        }

        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher sends success message for " + dspSchedule);
        }

        sendMessage(2, new DispatchPayload(this, dspSchedule));
    }

    /**
     * Posts message 1 after the schedule config's timeout in milliseconds: a timeout of 3000
     * delivers it about 3 seconds later, unless the dispatcher is shut down by then. The schedule
     * and its config must be non-null. It builds the message itself because it needs
     * sendMessageDelayed.
     */
    public void scheduleTimeout(DspScheduleInfo.DspSchedule schedule) {
        if (isShutdown()) {
            if (DEBUG) {
                Logger.log(TAG, "[CPMTest] network dispatcher shutdown, do nothing!");
            }
            return;
        }

        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher sends timeout message!");
        }

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = new DispatchPayload(this, schedule);
        handler.sendMessageDelayed(msg, schedule.getConfig().getTimeout());
    }

    /**
     * Returns null once release has run.
     */
    public ICpmCallback getCallback() {
        return callback;
    }

    public DspScheduleInfo getScheduleInfo() {
        return scheduleInfo;
    }

    public boolean isShutdown() {
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] is network dispatcher shutdown = " + shutdown);
        }

        return shutdown;
    }

    /**
     * Copies the listener to a local first, so a release that nulls the field between the check
     * and the call cannot cause a null dereference. Unlike the other notify methods, it does not
     * stop the dispatcher.
     */
    public void notifyRender(DspScheduleInfo.DspSchedule dspSchedule) {
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher cpm success, begin to render for " + dspSchedule);
        }
        CpmAgent listener = this.listener;
        if (listener != null) {
            listener.dispatchDataSuccess(dspSchedule);
        }
    }

    /**
     * Reports the failure while the listener is still set, then stops, which ends the dispatcher's
     * message flow.
     */
    public void notifyCpmFailure(DspScheduleInfo.DspSchedule networkSuccessDspSchedule, int errorCode) {
        if (DEBUG) {
            Logger.log(TAG, "onCpmFailure() called with: networkSuccessDspSchedule = [" + networkSuccessDspSchedule + "], errorCode = [" + errorCode + "]");
        }
        CpmAgent listener = this.listener;
        if (listener != null) {
            listener.dispatchNetFailed(networkSuccessDspSchedule, errorCode);
        }

        stop();
    }

    public void notifyCpmSuccess(DspScheduleInfo.DspSchedule dspSchedule) {
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher cpm success, begin to render for " + dspSchedule);
        }
        CpmAgent listener = this.listener;
        if (listener != null) {
            listener.dispatchNetSuccess(dspSchedule);
        }

        stop();
    }

    /**
     * The flag is set only after initialize has run. release runs either way, so a repeated stop
     * just repeats the removal.
     */
    public void stop() {
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher shutdown");
        }
        if (initialized && !shutdown) {
            shutdown = true;
        }

        release();
    }

    /**
     * Same as startRound apart from the log line.
     */
    public void startFirstRound() {
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher execute first round!");
        }
        startRound();
    }
}
