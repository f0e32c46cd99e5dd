/*
 * A card view that, once onResult hands it a BaseTips, forwards each alpha change to that tip's
 * setOverlayAlpha.
 */
package com.renvozo.tips.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import app.callback2.ResultListener;

import tips.BaseTips;

public class MTTipsCardView extends CardView implements ResultListener {

    /**
     * This is null until onResult runs, so alpha changes made before then affect only the card.
     */
    private BaseTips observer;

    public MTTipsCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MTTipsCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onResult(BaseTips observer) {
        this.observer = observer;
    }

    @Override
    public void setAlpha(float alpha) {
        // The card's own alpha is applied first, and only then is the overlay told.
        super.setAlpha(alpha);
        if (observer != null) {
            observer.setOverlayAlpha(alpha);
        }
    }
}
