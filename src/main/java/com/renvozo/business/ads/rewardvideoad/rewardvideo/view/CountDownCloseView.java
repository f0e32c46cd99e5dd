/*
 * Shows a small rounded bar over the reward video with a skip countdown label and a close icon.
 * Taps on the icon are passed to an OnCloseRewardListener.
 */
package com.renvozo.business.ads.rewardvideoad.rewardvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.utils.RoundCornerUtils;

import display.DensityUtils;

/**
 * 激励视频广告的倒计时关闭视图
 *
 */
public class CountDownCloseView extends FrameLayout {
    private TextView countDownText;
    private ImageView closeImage;
    private OnCloseRewardListener closeListener;

    public CountDownCloseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
        initListeners();
    }

    private void initViews(){
        inflate(getContext(), R.layout.mtb_count_down_close_view, this);
        countDownText = findViewById(R.id.text_count_down);
        closeImage = findViewById(R.id.image_close);
        // The 13dp corner radius is converted to pixels for the current screen density.
        RoundCornerUtils.setCornerBackground(this, DensityUtils.dipToPx(getContext(), 13.0F), getContext().getResources().getColor(R.color.mtb_count_down_close_color), 0, 0);
    }

    private void initListeners(){
        // The cast sets View.OnClickListener as the target type of the method reference.
        closeImage.setOnClickListener((View.OnClickListener)this::onCloseClick);
    }

    private void onCloseClick(View view){
        // With no listener set, tapping the close icon does nothing.
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    public void setCountDown(int time){
        setVisibility(VISIBLE);
        // The time is in milliseconds and is shown as whole seconds, rounded down: 4999 shows 4
        // and 999 shows 0. Each call also makes the view visible.
        countDownText.setText(getResources().getString(R.string.mtb_reward_skip, time / 1000));
    }

    public void setOnCloseRewardListener(OnCloseRewardListener onCloseRewardListener) {
        closeListener = onCloseRewardListener;
    }

    public interface OnCloseRewardListener {
        /**
         * 关闭奖励广告
         */
        void onClose();
    }
}
