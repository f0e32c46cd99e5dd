package com.renvozo.library.uxkit.snackbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvozo.library.uxkit.snackbar.enums.SnackbarType;

/**
 * A short message shown over a screen for a while: a line of text (with an icon on its left) at
 * the top or bottom of a parent view, shown and hidden with the given animations; a swipe sideways
 * dismisses it when allowed.
 */
public class Snackbar extends TextView {

    public enum SnackbarPosition {
        TOP(Gravity.TOP), BOTTOM(Gravity.BOTTOM), BOTTOM_CENTER(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        final int gravity;

        SnackbarPosition(int gravity) {
            this.gravity = gravity;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissRunnable = this::dismiss;
    private SnackbarPosition position = SnackbarPosition.BOTTOM;
    private SnackbarType type = SnackbarType.SINGLE_LINE;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private int width = ViewGroup.LayoutParams.MATCH_PARENT;
    private int inAnimation;
    private int outAnimation;
    private long duration = 2000L;
    private boolean swipeToDismiss = true;
    private boolean dismissOnActionClicked = true;
    private boolean showAnimation = true;
    private boolean dismissAnimation = true;
    private boolean shown;
    private boolean dismissing;
    private float downX;

    private Snackbar(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#CC323232"));
        background.setCornerRadius(8f * context.getResources().getDisplayMetrics().density);
        setBackground(background);
        int padding = (int) (12f * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        setGravity(Gravity.CENTER_VERTICAL);
        setCompoundDrawablePadding(padding / 2);
        setEllipsize(TextUtils.TruncateAt.END);
        setSingleLine(true);
    }

    public static Snackbar with(@NonNull Context context) {
        return new Snackbar(context);
    }

    public Snackbar text(int textRes) {
        setText(textRes);
        return this;
    }

    public Snackbar margin(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        return this;
    }

    /** The animations (anim resources) that show and hide the bar. */
    public Snackbar animations(int inAnimation, int outAnimation) {
        this.inAnimation = inAnimation;
        this.outAnimation = outAnimation;
        return this;
    }

    public Snackbar iconLeft(int drawableRes) {
        setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        return this;
    }

    public Snackbar position(SnackbarPosition position) {
        this.position = position;
        return this;
    }

    /** How long the bar stays, in milliseconds. */
    public Snackbar duration(long duration) {
        this.duration = duration;
        return this;
    }

    /** The lines a multi-line bar may take. */
    public Snackbar maxLines(int maxLines) {
        setMaxLines(maxLines);
        return this;
    }

    public Snackbar swipeToDismiss(boolean swipeToDismiss) {
        this.swipeToDismiss = swipeToDismiss;
        return this;
    }

    public Snackbar dismissOnActionClicked(boolean dismissOnActionClicked) {
        this.dismissOnActionClicked = dismissOnActionClicked;
        return this;
    }

    public Snackbar type(SnackbarType type) {
        this.type = type;
        setSingleLine(type == SnackbarType.SINGLE_LINE);
        return this;
    }

    /** The bar's width: pixels, or a LayoutParams size such as WRAP_CONTENT. */
    public void width(int width) {
        this.width = width;
    }

    public void setShowAnimation(boolean showAnimation) {
        this.showAnimation = showAnimation;
    }

    /** Shows the bar over the activity's content. */
    public void show(@NonNull Activity activity) {
        show((ViewGroup) activity.findViewById(android.R.id.content));
    }

    /** Shows the bar in place of the one shown now: without the show animation. */
    public void showForReplacement(@NonNull Activity activity) {
        showAnimation = false;
        show(activity);
    }

    /** Shows the bar over the given parent (a FrameLayout-like container). */
    public void show(@NonNull ViewGroup parent) {
        if (shown) {
            return;
        }
        shown = true;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, position.gravity);
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        parent.addView(this, params);
        if (showAnimation && inAnimation != 0) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), inAnimation));
        }
        if (duration > 0) {
            handler.postDelayed(dismissRunnable, duration);
        }
    }

    public boolean isShowing() {
        return shown;
    }

    /** True while the hide animation runs. */
    public boolean isDismissing() {
        return dismissing;
    }

    public void setDismissAnimation(boolean dismissAnimation) {
        this.dismissAnimation = dismissAnimation;
    }

    /** Takes the bar off at once, for the one that replaces it. */
    public void dismissForReplacement() {
        dismissAnimation = false;
        dismiss();
    }

    /** Hides the bar (with the hide animation) and takes it off its parent. */
    public void dismiss() {
        if (!shown) {
            return;
        }
        shown = false;
        handler.removeCallbacks(dismissRunnable);
        if (!dismissAnimation || outAnimation == 0) {
            removeFromParent();
            return;
        }
        dismissing = true;
        Animation out = AnimationUtils.loadAnimation(getContext(), outAnimation);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismissing = false;
                post(Snackbar.this::removeFromParent);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(out);
    }

    private void removeFromParent() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeToDismiss) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.abs(event.getRawX() - downX) > getWidth() / 3f) {
            dismiss();
        }
        return true;
    }
}
