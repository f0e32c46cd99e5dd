/*
 * A Lottie animation view that can be handed a BaseTips through onResult, which keeps it in a
 * field. Drawing and playback are left to the Lottie base class.
 */
package com.renvozo.tips.widget;

import android.content.Context;
import android.util.AttributeSet;

import app.callback2.ResultListener;

import com.airbnb.lottie.LottieAnimationView;

import tips.BaseTips;

public class MTTipsLottieView extends LottieAnimationView implements ResultListener {

    private BaseTips observer;

    public MTTipsLottieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onResult(BaseTips observer) {
        this.observer = observer;
    }
}
