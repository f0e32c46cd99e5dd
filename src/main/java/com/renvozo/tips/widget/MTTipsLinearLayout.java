/*
 * A linear layout that, after onResult hands it a BaseTips, mirrors its own alpha to the tip's
 * overlay alpha and its vertical translation to the tip's overlay progress.
 */
package com.renvozo.tips.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import app.callback2.ResultListener;

import tips.BaseTips;

public class MTTipsLinearLayout extends LinearLayout implements ResultListener {

    /**
     * This is null until onResult runs. Before then, both overridden setters change only this
     * layout.
     */
    private BaseTips observer;

    public MTTipsLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onResult(BaseTips observer) {
        this.observer = observer;
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if (observer != null) {
            observer.setOverlayAlpha(alpha);
        }
    }

    @Override
    public void setTranslationY(float translationY) {
        super.setTranslationY(translationY);
        if (observer != null) {
            // The raw translation in pixels is passed unscaled, so a translation of 24 sends a
            // progress of 24.
            observer.setOverlayProgress(translationY);
        }
    }
}
