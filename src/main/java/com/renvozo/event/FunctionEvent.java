package com.renvozo.event;

/**
 * Tells that an editing function (by its id, e.g. 400 for makeup) applied its result.
 */
public class FunctionEvent {
    public final long functionId;

    public FunctionEvent(long functionId) {
        this.functionId = functionId;
    }
}
