package com.renvozo.business.ads.core.cpm.handler;

import app.cpm.dispatch.NetworkDispatcher;
import com.renvozo.business.ads.core.cpm.callback.IExecutable;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;
import java.util.List;

/** Runs the CPM rounds on the dispatch thread: starts each window of DSPs, and on timeouts, failures and successes moves to the next window or ends the load. */
public class MessageWorker {
    /** Error code of a CPM load that no DSP of any round filled. */
    public static final int ERROR_NO_FILL = 71008;

    public void dispatch(int what, DispatchPayload payload) {
        if (payload == null || payload.getDispatcher() == null || payload.getDispatcher().isShutdown()) {
            return;
        }
        NetworkDispatcher dispatcher = payload.getDispatcher();
        DspScheduleInfo.DspSchedule schedule = payload.getSchedule();
        switch (what) {
            case 0:
                startRound(dispatcher);
                break;
            case 1:
                if (schedule != null && schedule.isRunning()) {
                    schedule.setState(4);
                    if (schedule.getExecutable() != null) {
                        schedule.getExecutable().onTimeout();
                    }
                    checkRound(dispatcher);
                }
                break;
            case 2:
                if (schedule != null && schedule.isRunning()) {
                    schedule.setState(2);
                    schedule.getConfig().setNetworkSuccessFlag(true);
                    dispatcher.getScheduleInfo().cancelAndClear(schedule);
                    dispatcher.sendCpmSuccess(schedule);
                }
                break;
            case 3:
                if (schedule != null && schedule.isRunning()) {
                    schedule.setState(3);
                    checkRound(dispatcher);
                }
                break;
            case 4:
                dispatcher.notifyCpmSuccess(schedule);
                break;
            case 5:
                dispatcher.notifyCpmFailure(schedule, ERROR_NO_FILL);
                break;
            case 6:
                if (schedule != null) {
                    dispatcher.notifyRender(schedule);
                }
                break;
            default:
                break;
        }
    }

    /** Starts the next window of DSPs; one that cannot be made counts as failed at once. */
    private void startRound(NetworkDispatcher dispatcher) {
        DspScheduleInfo info = dispatcher.getScheduleInfo();
        if (info.isScheduleOver()) {
            dispatcher.sendCpmFailure(null);
            return;
        }
        List<DspScheduleInfo.DspSchedule> round = info.getNextScheduleList();
        for (DspScheduleInfo.DspSchedule schedule : round) {
            IExecutable executable = schedule.initExecutable(dispatcher.getCallback(), null);
            if (executable == null) {
                schedule.setState(3);
                continue;
            }
            schedule.setState(1);
            dispatcher.scheduleTimeout(schedule);
            executable.execute();
        }
        checkRound(dispatcher);
    }

    /** When every DSP of the window failed or timed out, starts the next window or ends the load. */
    private void checkRound(NetworkDispatcher dispatcher) {
        DspScheduleInfo info = dispatcher.getScheduleInfo();
        if (!info.isCurrentScheduleFailed()) {
            return;
        }
        if (info.isScheduleOver()) {
            dispatcher.sendCpmFailure(null);
        } else {
            dispatcher.startRound();
        }
    }
}
