package com.renvozo.business.ads.core.cpm.handler;

/** Maps a render message code to its command, on the main thread. */
public class RenderHandler {
    public void dispatch(int what, RenderTask task) {
        if (task == null) {
            return;
        }
        switch (what) {
            case 0:
                RenderCommand.RENDER.execute(task);
                break;
            case 3:
                RenderCommand.SUCCESS.execute(task);
                break;
            case 4:
            case 5:
                RenderCommand.FAILURE.execute(task);
                break;
            default:
                break;
        }
    }
}
