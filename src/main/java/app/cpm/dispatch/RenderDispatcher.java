/*
 * Moves render work onto the main thread. Schedule events become RenderTask messages and task
 * results are re-posted, and a main-looper handler passes each one by code to a RenderHandler. A
 * failed schedule is posted as message 5, a task success as 3 and a task failure as 4. Each
 * RenderTask is built with this dispatcher, the DspRender and the listener held at that moment.
 * destroy removes pending messages listed in Constants.RENDER_MESSAGES and clears the listener, so
 * tasks built afterwards get a null listener.
 */
package app.cpm.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.cpm.config.Constants;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;
import com.renvozo.business.ads.core.cpm.handler.RenderCommand;
import com.renvozo.business.ads.core.cpm.handler.RenderHandler;
import com.renvozo.business.ads.core.cpm.handler.RenderTask;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;

import com.renvozo.debug.Logger;
import utils.ThreadUtils;

public class RenderDispatcher implements RenderDispatch {

    private static final String TAG = "RenderDispatcher";

    private static final boolean DEBUG = Logger.DEBUG;

    private DspRender dspManager;
    /**
     * Passed into every new RenderTask; null after destroy.
     */
    private ICpmListener cpmListener;
    private Handler handler;
    private RenderHandler renderHandler;

    public RenderDispatcher(DspRender dspManager, ICpmListener cpmListener) {
        this.dspManager = dspManager;
        this.cpmListener = cpmListener;
        // Bound to the main looper at construction, so the dispatcher can be built on any thread
        // while handling still happens on the main thread.
        this.handler = new MainThreadHandler();
        this.renderHandler = new RenderHandler();
    }

    private class MainThreadHandler extends Handler {
        public MainThreadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // No shutdown check here: any message not removed by destroy still reaches
            // renderHandler.
            renderHandler.dispatch(msg.what, (RenderTask) msg.obj);
        }
    }

    private void sendRenderResult(int what, RenderTask task) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = task;
        handler.sendMessage(msg);
    }

    private void sendRenderSchedule(int what, DspScheduleInfo.DspSchedule dspSchedule) {
        Message msg = Message.obtain();
        msg.what = what;
        // The task captures cpmListener as it is when posted, not when handled.
        msg.obj = new RenderTask(dspSchedule, dspManager, cpmListener, this);
        handler.sendMessage(msg);
    }

    @Override
    public void onRenderSuccess(RenderTask task) {
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher receives RENDER_NOTIFY_SUCCESS");
        }
        sendRenderResult(3, task);
    }

    @Override
    public void dispatchRenderFailed2(DspScheduleInfo.DspSchedule networkSuccessDspSchedule) {
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher receives FAILURE networkSuccessDspSchedule = [" + networkSuccessDspSchedule + "]");
        }
        sendRenderSchedule(5, networkSuccessDspSchedule);
    }

    @Override
    public void dispatchRenderSuccess2(DspScheduleInfo.DspSchedule schedule) {
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher receives SUCCESS data" + " schedule = " + schedule);
        }

        // Any exception, including one from a null schedule, config or params, is caught and
        // logged only in debug builds. Nothing is rendered then; a non-null schedule is reported as failed.
        try{
            // For a reward-ad position the method simply returns: nothing is rendered and no
            // failure is reported.
            if(!AdConfigAgent.isRewardAdByPosition(schedule.getConfig().getSyncLoadParams().getAdPositionId())){
                // 当前广告位不是激励广告才去渲染
                // 已在主线程时直接渲染,不需要再sendRenderSchedule转线程
                if (ThreadUtils.isMainThread()) {
                    RenderTask renderTask = new RenderTask(schedule, dspManager, cpmListener, this);
                    RenderCommand.RENDER.execute(renderTask);
                } else {
                    // Message 0 carries a fresh RenderTask to the main thread for renderHandler.
                    sendRenderSchedule(0, schedule);
                }
            }
        }catch (Exception e){
            if (DEBUG) {
                Logger.log(TAG, "dispatchRenderSuccess() called with: " + "schedule = [" + schedule + "]");
            }
            if (schedule != null) {
                // The failure goes through message 5, so it is handled on the main thread even
                // when the exception happened there.
                dispatchRenderFailed2(schedule);
            }
        }

    }

    @Override
    public void onRenderFailure(RenderTask task) {
        if (DEBUG) {
            Logger.log(TAG, "[CPMTest] network dispatcher receives RENDER_NOTIFY_FAILURE");
        }
        sendRenderResult(4, task);
    }

    @Override
    public void destroy() {
        // Removes only the codes in Constants.RENDER_MESSAGES. A RenderTask executed directly on
        // the main thread is not affected.
        for (Integer message : Constants.RENDER_MESSAGES) {
            handler.removeMessages(message);
        }
        cpmListener = null;
    }
}
