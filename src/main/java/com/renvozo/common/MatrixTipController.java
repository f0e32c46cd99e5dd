/*
 * Wraps a tip view and its MatrixPushTipView. setClickListener forwards a listener to the tip
 * view, and hide hides tipView. Each method first checks its view for null and does nothing when
 * it is absent.
 */
package com.renvozo.common;

import android.app.Activity;
import android.view.View;

import com.renvozo.library.uxkit.widget.MatrixPushTipView;

public class MatrixTipController {
    private View tipView;
    private MatrixPushTipView matrixTipView;

    public MatrixTipController(Activity activity) {
    }

    public void setClickListener(final MatrixPushTipView.MatrixPushTipListener listener) {
        if (matrixTipView != null) {
            matrixTipView.setOnMatrixPushTipClickListener(listener);
        }
    }

    public void hide() {
        // The shared MeiyanMatrixHelper flag is cleared only when tipView is set.
        if (tipView != null) {
            tipView.setVisibility(View.GONE);
            MeiyanMatrixHelper.setShowMatrixPushTip(false);
        }
    }
}
