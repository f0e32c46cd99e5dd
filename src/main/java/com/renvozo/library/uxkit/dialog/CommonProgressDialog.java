/*
 * Shows a modal dialog in one of two layouts: a progress bar with count and percent texts, or a
 * spinner with an optional message. setDialogStyle picks the layout and must run before the dialog
 * is created. Setters called before onCreate find their views null and park values in the pending
 * fields. onCreate inflates the layout and replays those values, and onStart applies a parked
 * progress value once started is true. Each applied change to progress, secondary progress or max
 * goes through scheduleProgressUpdate, which queues one message for ProgressMessageHandler to
 * redraw the texts. Dismissal is posted to the constructing thread and runs only while the host
 * Activity is not finishing.
 */
package com.renvozo.library.uxkit.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvozo.framework.R;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

import display.DensityUtils;

/**
 * 进度对话框
 */
public class CommonProgressDialog extends SecureAlertDialog {
    private final static int DIALOG_STYLE_PROGRESS = 1;
    /**
     * Defaults to 0, so unless setDialogStyle(1) is called first, onCreate builds the spinner
     * layout.
     */
    private int style = 0;

    /**
     * A message with what 0 and a null obj asks this handler to redraw the count and percent texts
     * from the bar.
     */
    private Handler progressHandler;//更新进度
    private TextView titleView;//标题控件
    private View titleDivider;//标题下的分割线
    private TextView spinningTitle;//spinning类型对话框的标题
    private ProgressBar progressBar;//进度条
    private TextView speedText;//显示网速
    private TextView progressText;//显示进度
    private TextView negativeButton;

    /**
     * The handler fills this with progress and then max, so 30 of 120 renders as 30/120 in the
     * view held by speedText.
     */
    private String progressFormat;//"%1d/%2d"
    private NumberFormat percentFormat;//百分比格式
    /**
     * Pending values wait here until onCreate replays them; int values at or below zero are not
     * replayed.
     */
    private int pendingProgress;//待显示进度
    private int pendingIncrement;
    private int pendingMax;
    private int pendingSecondaryProgress;
    private int pendingSecondaryIncrement;
    private Drawable pendingProgressDrawable;
    private Drawable pendingIndeterminateDrawable;
    private CharSequence pendingMessage;
    private boolean pendingIndeterminate;
    private String pendingTitle;
    private String pendingButtonText;
    private View.OnClickListener pendingButtonListener;//待监听
    /**
     * Set in onStart and cleared in onStop; setProgress touches the bar only while this is true.
     */
    private boolean started;//对话框是否已开始显示

    private boolean darkTheme = false;

    private WeakReference<Context> contextRef;
    /**
     * The default Handler constructor binds to the looper of the thread that builds the dialog, so
     * dismiss always runs there.
     */
    private Handler mainHandler;

    public CommonProgressDialog(Context context) {
        this(context, R.style.progressDialog);
    }

    public CommonProgressDialog(Context context, int theme) {
        super(context, theme);
        mainHandler = new Handler();
        contextRef = new WeakReference<Context>(context);
        // The handler holds the dialog weakly, so queued redraws do not keep it reachable.
        progressHandler = new ProgressMessageHandler(this);
        initFormats();
    }

    /**
     * 初始化进度显示格式和百分比显示格式
     */
    private void initFormats() {
        progressFormat = "%1d/%2d";
        percentFormat = NumberFormat.getPercentInstance();
        // No fraction digits, so a ratio of 0.254 renders as 25% in an English locale.
        percentFormat.setMaximumFractionDigits(0);
    }

    /**
     * 更新进度
     */
    private void scheduleProgressUpdate() {
        // Only the progress style redraws, because only its layout has the text views. Skipping
        // when a message is already queued collapses a burst of updates into one pass that reads
        // the latest bar values.
        if (style == CommonProgressDialog.DIALOG_STYLE_PROGRESS
                && progressHandler != null
                && !progressHandler.hasMessages(0)) {
            progressHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void dismiss() {
        // The checks run inside the posted task, so a dialog that closed, or whose Activity began
        // finishing, between the call and the post is left alone.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (isShowing()) {
                        if (contextRef != null && contextRef.get() != null) {
                            if (contextRef.get() instanceof Activity) {
                                Activity activity = (Activity) contextRef.get();
                                if (activity != null
                                        && !activity.isFinishing()) {
                                    // Closes only when the context is an Activity that is not
                                    // finishing; any other context type leaves the dialog showing.
                                    CommonProgressDialog.super.dismiss();
                                }
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    // Errors inside the task are printed and not rethrown.
                    throwable.printStackTrace();
                }
            }
        };
        mainHandler.post(runnable);
    }

    /**
     * 进度条增加
     *
     * @param diff 增量
     */
    public void incrementProgress(int diff) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(diff);
            scheduleProgressUpdate();
        } else {
            // Increments made before onCreate add up: 5 then 7 leave 12, which is replayed as one
            // increment.
            pendingIncrement += diff;
        }
    }

    /**
     * 二级进度增加
     */
    public void incrementSecondaryProgress(int diff) {
        if (progressBar != null) {
            progressBar.incrementSecondaryProgressBy(diff);
            scheduleProgressUpdate();
        } else {
            pendingSecondaryIncrement += diff;
        }
    }

    public void setDarkTheme(boolean isDarkTheme) {
        darkTheme = isDarkTheme;
    }

    /**
     * 构造对话框的布局
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Style is read only here, so changing it after the first creation does not switch
        // layouts.
        if (style == DIALOG_STYLE_PROGRESS) {
            View view = inflater.inflate(R.layout.uxkit_dialog__common_progress_dialog, null);
            titleView = view.findViewById(R.id.title);
            titleDivider = view.findViewById(R.id.title_divider);
            progressBar = view.findViewById(R.id.progress);
            speedText = view.findViewById(R.id.tvw_speed);
            progressText = view.findViewById(R.id.tvw_progress);
            negativeButton = (Button) view.findViewById(R.id.btn_negative);
            // Fixes the content width at 300dp, with the height wrapping the layout.
            setContentView(view, new ViewGroup.LayoutParams(new ViewGroup.LayoutParams(DensityUtils.dp2px(300), ViewGroup.LayoutParams.WRAP_CONTENT)));
        } else {
            View view = inflater.inflate(R.layout.uxkit_dialog__spinning_balls_wait_dialog_layout, null);
            spinningTitle = (TextView) view.findViewById(R.id.title);
            setContentView(view);
            applySpinnerStyle();
        }

        // Max is replayed before progress so the bar does not clamp the parked progress to its
        // default max of 100.
        if (pendingMax > 0) {
            setMax(pendingMax);
        }
        // onCreate runs before onStart, so started is still false and this call only parks the
        // value again for onStart to apply.
        if (pendingProgress > 0) {
            setProgress(pendingProgress);
        }
        if (pendingSecondaryProgress > 0) {
            setSecondaryProgress(pendingSecondaryProgress);
        }
        // Increments are replayed after the absolute values so they add on top of them.
        if (pendingIncrement > 0) {
            incrementProgress(pendingIncrement);
        }
        if (pendingSecondaryIncrement > 0) {
            incrementSecondaryProgress(pendingSecondaryIncrement);
        }
        if (pendingProgressDrawable != null) {
            setProgressDrawable(pendingProgressDrawable);
        }
        if (pendingIndeterminateDrawable != null) {
            setIndeterminateDrawable(pendingIndeterminateDrawable);
        }
        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }
        // Replayed even when null: a null or empty title hides the title and divider. In the
        // spinner layout titleView is null, so the value is simply parked again.
        setTitleText(pendingTitle);
        setNegativeButton(pendingButtonText, pendingButtonListener);
        setIndeterminate(pendingIndeterminate);
        // Queues a first redraw so the texts match the replayed values.
        scheduleProgressUpdate();
    }

    /**
     * Changes the look only when setDarkTheme(true) came before onCreate; otherwise the layout's
     * default spinner look stays.
     */
    private void applySpinnerStyle() {
        if (darkTheme) {
            if (spinningTitle != null) {
                spinningTitle.setTextColor(Color.WHITE);
            }
            View bgLayout = findViewById(R.id.rl_wait_dialog_bg);
            if (bgLayout != null) {
                bgLayout.setBackgroundResource(R.drawable.uxkit_dialog__spinning_balls_waiting_dialog_bg_shape_black);
            }
        }
    }

    /**
     * 更新对话框的显示状态
     */
    @Override
    public void onStart() {
        super.onStart();
        started = true;
        // Picks up the progress parked during onCreate, then clears it so a later restart does not
        // apply it again.
        if (progressBar != null && pendingProgress > 0) {
            setProgress(pendingProgress);
            pendingProgress = 0;
        }
    }

    /**
     * 更新对话框的显示状态
     */
    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    /**
     * same as ProgressBar
     */
    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            pendingIndeterminate = indeterminate;
        }
    }

    /**
     * same as ProgressBar
     */
    public void setIndeterminateDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(d);
        } else {
            pendingIndeterminateDrawable = d;
        }
    }

    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            scheduleProgressUpdate();
        } else {
            pendingMax = max;
        }
    }

    public void setNegativeButton(String text, View.OnClickListener l) {
        if (negativeButton != null) {
            negativeButton.setText(text);
            negativeButton.setOnClickListener(l);
        } else {
            pendingButtonText = text;
            pendingButtonListener = l;
        }
    }

    /**
     * 覆写message属性
     */
    @Override
    public void setMessage(CharSequence message) {
        // In the progress layout the message goes to the parent dialog. In the spinner layout a
        // null message hides the title view, and before onCreate the message is parked.
        if (style == DIALOG_STYLE_PROGRESS) {
            super.setMessage(message);
        } else {
            if (spinningTitle != null) {
                if (message != null) {
                    spinningTitle.setVisibility(View.VISIBLE);
                    spinningTitle.setText(message);
                } else {
                    spinningTitle.setVisibility(View.GONE);
                }
            } else {
                pendingMessage = message;
            }
        }
    }

    /**
     * 显示进度
     */
    public void setProgress(int value) {
        // Unlike the other setters, this also waits for started, so a value set between onCreate
        // and onStart is parked for onStart.
        if (started && progressBar != null) {
            progressBar.setProgress(value);
            scheduleProgressUpdate();
        } else {
            pendingProgress = value;
        }
    }

    public void setProgressDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setProgressDrawable(d);
        } else {
            pendingProgressDrawable = d;
        }
    }

    /**
     * 通过style确定对话框的样式：DIALOG_STYLE_PROGRESS为进度条样式，其他为旋转等待样式
     */
    public void setDialogStyle(int style) {
        this.style = style;
    }

    public void setSecondaryProgress(int secondaryProgress) {
        if (progressBar != null) {
            progressBar.setSecondaryProgress(secondaryProgress);
            scheduleProgressUpdate();
        } else {
            pendingSecondaryProgress = secondaryProgress;
        }
    }

    public void setTitleText(String title) {
        if (titleView != null) {
            // A null or empty title hides both the title and the divider.
            if (!TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.VISIBLE);
                if (null != titleDivider) {
                    titleDivider.setVisibility(View.VISIBLE);
                }
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
                if (null != titleDivider) {
                    titleDivider.setVisibility(View.GONE);
                }
            }
        } else {
            pendingTitle = title;
        }
    }

    /**
     * 进度条handler
     */
    private static final class ProgressMessageHandler extends Handler {
        private WeakReference<CommonProgressDialog> dialogRef;

        public ProgressMessageHandler(CommonProgressDialog dialog) {
            dialogRef = new WeakReference<CommonProgressDialog>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            CommonProgressDialog dialog = dialogRef.get();
            // A cleared reference means the dialog was collected, and the message is dropped.
            if (dialog == null) {
                return;
            }
            // This branch reads the bar and both text views, which exist only in the progress
            // layout, the one style scheduleProgressUpdate sends for.
            if (msg.obj == null) {
                int progress = dialog.progressBar.getProgress();
                int max = dialog.progressBar.getMax();
                if (dialog.progressFormat != null) {
                    dialog.speedText.setText(String.format(dialog.progressFormat,
                            progress, max));
                } else {
                    dialog.speedText.setText("");
                }
                if (dialog.percentFormat != null) {
                    // Example: progress 30 with max 120 gives 0.25, shown bold as 25%.
                    double percent = (double) progress / (double) max;
                    SpannableString tmp = new SpannableString(
                            dialog.percentFormat.format(percent));
                    tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
                            tmp.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    dialog.progressText.setText(tmp);
                } else {
                    dialog.progressText.setText("");
                }
            } else {
                // A String obj carries ready-made text split on "--": "a--b" puts a in the percent
                // view and b in the speed view, and a string without the separator fills only the
                // percent view.
                String progress = (String) msg.obj;
                if (!TextUtils.isEmpty(progress)) {
                    String[] result = progress.split("--");
                    if (result.length > 0) {
                        dialog.progressText.setText(result[0]);
                    }
                    if (result.length > 1) {
                        dialog.speedText.setText(result[1]);
                    }
                }
            }
        }
    }
}
