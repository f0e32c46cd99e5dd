/*
 * Progress bar that draws a download status label centred over itself and can copy that label to a
 * TextView. Status codes choose a label through setText(int). setProgress replaces the label with
 * a percentage unless the bar is paused. Status 1 sets the paused flag, so later progress updates
 * do not overwrite its label.
 */
package com.renvozo.business.ads.meitu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvozo.business.ads.core.R;

import display.DensityUtils;

/**
 * 显示下载状态的进度条
 */
public class MtbProgress extends ProgressBar {

    /**
     * These labels are static and shared by all instances. init overwrites the first six from
     * string resources on each construction, while the update, downloading and installing labels
     * keep these defaults.
     */
    public static String downloadNowText = "立即下载";
    public static String downloadContinueText = "继续下载";
    public static String installNowText = "立即安装";
    public static String openText = "打开";
    public static String connectingText = "正在连接";
    public static String loadFailedText = "加载失败";
    public static String updateNowText = "立即更新";
    public static String downloadingText = "正在下载...";
    public static String installingText = "安装中...";

    private Paint paint;
    private String text;
    private boolean showText = true;
    private boolean paused = false;
    /**
     * Reused by every onDraw to measure the text.
     */
    private Rect mBounds;

    public MtbProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MtbProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(DensityUtils.dpToPx(13.0F));
        mBounds = new Rect();
        downloadNowText = getResources().getString(R.string.mtb_core_text_down_now);
        downloadContinueText = getResources().getString(R.string.mtb_core_text_down_continue);
        installNowText = getResources().getString(R.string.mtb_core_text_down_install);
        openText = getResources().getString(R.string.mtb_core_text_down_open);
        connectingText = getResources().getString(R.string.mtb_core_text_down_connect);
        loadFailedText = getResources().getString(R.string.mtb_core_text_down_failed);
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * 更新进度，并把当前文本设置到textView上
     */
    public void updateProgressAndText(int status, TextView textView) {
        // Example: status 42 on an unpaused bar sets the label to "42%" and shows it in the
        // TextView. When paused, the TextView gets the current status label again.
        setProgress(status);
        textView.setText(text);
    }

    /**
     * 根据状态更新对应progress上面的值
     */
    public void updateTextAndView(int status, TextView textView) {
        setText(status);
        textView.setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showText) {
            return;
        }
        // Centres the text. For a width of 200 and a text width of 51, the integer division gives
        // x = 74. y = (height + text height) / 2 places the baseline so the text sits mid-height,
        // e.g. (40 + 14) / 2 = 27.
        paint.getTextBounds(text, 0, text.length(), mBounds);
        float textX = (getMeasuredWidth() - mBounds.width()) / 2;
        float textY = (getMeasuredHeight() + mBounds.height()) / 2;
        canvas.drawText(text, textX, textY, paint);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * 设置progressbar的进度
     */
    @Override
    public void setProgress(int progress) {
        // While paused, progress values are dropped entirely, so both the bar and the label keep
        // their current state.
        if (paused) {
            return;
        }
        setText(progress + "%");
        super.setProgress(progress);
    }

    /**
     * 设置是否需要显示文本
     */
    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    /**
     * 根据传入的类型，设置下载状态
     */
    public void setText(int type) {
        // Each call clears the pause flag first, and only type 1 sets it again. Types 2 and 5 both
        // show the connecting label. Any type outside 0 to 9 leaves the label unchanged.
        paused = false;
        switch (type) {
            case 0:      //立即下载
                text = downloadNowText;
                break;
            case 1:   //继续下载
                paused = true;
                text = downloadContinueText;
                break;
            case 2:  //正在连接
                text = connectingText;
                break;
            case 3:     //立即安装
                text = installNowText;
                break;
            case 4:     //打开
                text = openText;
                break;
            case 5:   //正在连接
                text = connectingText;
                break;
            case 6://加载失败
                text = loadFailedText;
                break;
            case 7:    //立即更新
                text = updateNowText;
                break;
            case 8://下载中
                text = downloadingText;
                break;
            case 9:
                text = installingText;
                break;
        }
    }


    private void setText(String text) {
        this.text = text;
    }
}
