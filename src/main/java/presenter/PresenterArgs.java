/*
 * Carries the inputs to PresenterCreator.create: the ad model of type M, a listener of type C, and
 * optional parent and wrapper layouts. There are no setters, so the values stay as constructed.
 * With Logger2 enabled, construction logs both layouts.
 */
package presenter;

import android.view.ViewGroup;

import logging.Logger2;

public class PresenterArgs<M extends AdInfo2, C extends PresenterListener> {
    private M model;
    private C callback;
    private ViewGroup parent;
    private ViewGroup wrapperLayout;
    private static final boolean DEBUG = Logger2.enabled;

    /**
     * Leaves parent and wrapper null, so their getters return null.
     */
    public PresenterArgs(M model, C callback) {
        this(model, callback, null, null);
    }

    public PresenterArgs(M model, C callback, ViewGroup parent, ViewGroup wrapperLayout) {
        this.model = model;
        this.callback = callback;
        this.parent = parent;
        this.wrapperLayout = wrapperLayout;
        if (DEBUG) Logger2.log("PresenterArgs",
                "[PresenterArgs] PresenterArgs() parent = " + parent + ", wrapperLayout = " + wrapperLayout);
    }

    public C getCallback() {
        return callback;
    }

    public M getModel() {
        return model;
    }

    public ViewGroup getParent() {
        return parent;
    }

    public ViewGroup getWrapperLayout() {
        return wrapperLayout;
    }
}
