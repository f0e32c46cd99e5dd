/*
 * Shows a modal waiting dialog, built on SecureAlertDialog, that inflates a layout holding a title
 * and an optional Lottie loading animation. Settings made before the content exists, such as the
 * title, showLoading and lightTheme, are stored and applied in onCreate. Unless the caller set
 * them first, the dialog is made non-cancelable both by back press and by touching outside.
 * showDelayed and showThenReveal post work to the main thread and skip it when the owner activity
 * is finishing or destroyed; show and dismiss catch and print any exception instead of throwing.
 */
package com.renvozo.library.uxkit.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.SecureAlertDialog;

public class WaitingDialog extends SecureAlertDialog {

    private static final String TAG = WaitingDialog.class.getSimpleName();

    private String pendingTitle;
    private TextView titleView;
    private View contentView;
    private boolean showLoading = true;
    private boolean keepLayout = true;
    /**
     * These record whether the caller chose cancel behaviour explicitly, so onCreate's defaults do
     * not overwrite that choice.
     */
    private boolean cancelableOverridden = false;
    private boolean touchCancelOverridden = false;
    private boolean isDismissed = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean lightTheme = false;

    public WaitingDialog(Context context) {
        this(context, R.style.progressDialog);
    }

    public WaitingDialog(Context context, int theme) {
        super(context, theme);
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    /**
     * Runs only when lightTheme is set: the title turns white and the root gets the black
     * background shape.
     */
    private void applyDarkStyle() {
        if (lightTheme) {
            if (titleView != null) titleView.setTextColor(Color.WHITE);
            View waitDiRoot = findViewById(R.id.rl_wait_dialog_bg);
            if (waitDiRoot != null)
                waitDiRoot.setBackgroundResource(R.drawable.uxkit_dialog__spinning_balls_waiting_dialog_bg_shape_black);
        }
    }

    @Override
    public void dismiss() {
        try {
            // Returns without dismissing when the owner activity is already destroyed; isDismissed
            // is set only after super.dismiss succeeds.
            if (getOwnerActivity() != null && getOwnerActivity().isDestroyed()) {
                return;
            }
            super.dismiss();
            isDismissed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLightTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    /**
     * Before onCreate the title view does not exist, so the text is held in pendingTitle; a null
     * or empty title hides the view.
     */
    public void setTitleText(String title) {
        if (titleView != null) {
            if (!TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }
        } else {
            pendingTitle = title;
        }
    }

    public void setKeepLayout(boolean keepLayout) {
        this.keepLayout = keepLayout;
    }

    public void showDelayed(long delayed) {
        // Resetting the flag lets a later dismiss cancel the pending show. Example:
        // showDelayed(500) followed by dismiss at 200 ms sets isDismissed, so the runnable skips
        // show.
        isDismissed = false;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getOwnerActivity() != null) {
                    if (getOwnerActivity().isFinishing()) {
                        return;
                    }
                    if (getOwnerActivity().isDestroyed()) {
                        return;
                    }
                }
                if (!isDismissed) {
                    show();
                }
            }
        }, delayed);
    }


    /**
     * Shows the dialog with its content invisible and makes the content visible after the delay;
     * with a delay of zero or less no reveal is scheduled.
     */
    public void showThenReveal(long delay) {
        setKeepLayout(false);
        show();
        if (delay > 0) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getOwnerActivity() != null) {
                        if (getOwnerActivity().isFinishing()) {
                            return;
                        }
                        if (getOwnerActivity().isDestroyed()) {
                            return;
                        }
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
            }, delay);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentView = View.inflate(getContext(), R.layout.uxkit_dialog__spinning_balls_wait_dialog_layout, null);

        titleView = (TextView) contentView.findViewById(R.id.title);
        // Applies a title set before the layout existed.
        setTitleText(pendingTitle);
        setContentView(contentView);
        // When loading is disabled, the animation is stopped and removed from the layout.
        if (!showLoading) {
            LottieAnimationView animationView = (LottieAnimationView) findViewById(R.id.lottie_loading);
            animationView.cancelAnimation();
            animationView.setVisibility(View.GONE);
        }

        // The overridden setCancelable also marks itself as overridden, so these defaults apply at
        // most once per instance.
        if (!cancelableOverridden) {
            setCancelable(false);
        }

        if (!touchCancelOverridden) {
            setCanceledOnTouchOutside(false);
        }
        applyDarkStyle();
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        cancelableOverridden = true;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        touchCancelOverridden = true;
    }

    @Override
    public void setTitle(int titleId) {
        // The string is resolved through the application's resources rather than the dialog's
        // context.
        setTitleText(BaseApplication.getApplication().getResources().getString(titleId));
    }

    @Override
    public void show() {
        try {
            super.show();
            // super.show runs onCreate first if needed, so contentView exists here; with
            // keepLayout false the content stays hidden until revealed.
            if (!keepLayout) {
                contentView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
