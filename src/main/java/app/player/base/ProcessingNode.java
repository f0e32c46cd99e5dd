/*
 * Contract for named nodes that take parameters, process frames with a timeline value, and expose
 * an active flag and a priority.
 */
package app.player.base;

import androidx.annotation.Nullable;

import lifecycle.TimeLineValue;
import renderframe.RenderContext;
import renderframe.RenderFrame;

public interface ProcessingNode extends NamedNode {
    boolean isActive();

    void updateParams(@Nullable Object param, RenderContext frame);

    void setParam(Object param);

    void process(final RenderFrame renderEffect, final TimeLineValue object);

    int getPriority();
}
