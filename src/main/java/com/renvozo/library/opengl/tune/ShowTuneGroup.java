package com.renvozo.library.opengl.tune;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A tune group that shows what it drew. On each frame (setInputTexture, then refreshEffects and
 * syncEffectGroups) a new image is drawn into the current framebuffer, the work queued for the end
 * of the frame runs (an effect chain over the framebuffers), and the result is shown, or the image
 * as it came in while the original is shown.
 */
public class ShowTuneGroup extends BaseTuneGroup {
    private final List<Runnable> finishTasks = new ArrayList<>();
    private int drawnTexture;

    public ShowTuneGroup(Context context, int framebufferCount) {
        super(context, null, null, 0, 0);
        originCount = framebufferCount;
    }

    /**
     * Work for the end of the current frame, after the image is in the framebuffer.
     */
    public synchronized void addFinishTask(Runnable task) {
        finishTasks.add(task);
    }

    /**
     * Draws the image as it came in into the current framebuffer.
     */
    protected void drawOrigin() {
        if (hasFramebuffer(currentIndex)) {
            bindFramebuffer(currentIndex);
            textureTune.drawTexture(currentTexture, defaultPositionBuffer, defaultTexCoordBuffer, true);
            restoreViewport();
        }
    }

    /**
     * A new image (another texture than the one last drawn) goes into the framebuffer; then the
     * finish tasks run.
     */
    protected void refreshEffects() {
        if (currentTexture != drawnTexture) {
            drawnTexture = currentTexture;
            drawOrigin();
        }
        List<Runnable> pending;
        synchronized (this) {
            pending = new ArrayList<>(finishTasks);
            finishTasks.clear();
        }
        for (Runnable task : pending) {
            task.run();
        }
    }

    /**
     * Shows the frame: the image as it came in while the original is shown, else the framebuffer.
     */
    protected void syncEffectGroups() {
        if (showMode == ShowMode.SHOW_ORI) {
            drawCurrent();
        } else {
            drawFramebuffer();
        }
    }
}
