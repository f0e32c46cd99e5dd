/*
 * Three commands over a RenderTask. RENDER starts the layout and routes the DSP's later render
 * result back to the task's RenderDispatch, not to the listener. SUCCESS and FAILURE pass the
 * final outcome to the task's own listener, and RenderHandler picks the command from the message
 * code.
 */
package com.renvozo.business.ads.core.cpm.handler;

import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.cpm.callback.IRenderable;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;

/** What the render dispatcher does with a task. */
public enum RenderCommand {
    /** Lays the schedule's ad out into the render; the DSP reports back through the render's listener. */
    RENDER {
        @Override
        public void execute(final RenderTask task) {
            // A task with no schedule, or whose schedule has no renderable, fails in the same way
            // as a task with no render.
            IRenderable renderable = task.getSchedule() == null ? null : task.getSchedule().getRenderable();
            if (renderable == null || task.getDspRender() == null) {
                // The failure goes to the dispatch, not straight to the listener.
                task.getDispatch().onRenderFailure(task);
                return;
            }
            // Replaces the render's listener, so the DSP's render result reaches the dispatch;
            // network and data notices are ignored at this step.
            task.getDspRender().setICpmListener(new ICpmListener() {
                @Override
                public void onCpmNetSuccess(DspScheduleInfo.DspSchedule schedule) {
                }

                @Override
                public void onCpmNetFailure(long costTime, int errorCode) {
                }

                @Override
                public void onCpmDataSuccess(DspScheduleInfo.DspSchedule schedule) {
                }

                @Override
                public void onCpmRenderSuccess(DspScheduleInfo.DspSchedule schedule) {
                    task.getDispatch().onRenderSuccess(task);
                }

                @Override
                public void onCpmRenderFailure() {
                    task.getDispatch().onRenderFailure(task);
                }
            });
            // The listener is set before layout runs, so a result reported during layout is still
            // caught.
            renderable.layout(task.getDspRender());
        }
    },
    /** Tells the listener the ad is shown. */
    SUCCESS {
        @Override
        public void execute(RenderTask task) {
            // A null listener makes this a no-op, as it does in FAILURE.
            if (task.getCpmListener() != null) {
                task.getCpmListener().onCpmRenderSuccess(task.getSchedule());
            }
        }
    },
    /** Tells the listener the ad could not be shown. */
    FAILURE {
        @Override
        public void execute(RenderTask task) {
            if (task.getCpmListener() != null) {
                task.getCpmListener().onCpmRenderFailure();
            }
        }
    };

    public abstract void execute(RenderTask task);
}
