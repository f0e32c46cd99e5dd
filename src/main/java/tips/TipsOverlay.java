/*
 * Builds the whole tip when it is created: a FrameLayout root that fills the container, optionally
 * tinted, holding a text bubble. The bubble gets either the builder's background resource or a
 * rounded blue default. show attaches the root to the container, and place positions the bubble
 * from the location. The location is in window coordinates, so the container's own window offset
 * is subtracted. place runs again on every layout change of the bubble, because its size is only
 * known once it is measured. The builder gathers the options; its show builds the tip with the
 * builder's text and removes it after the delay.
 */
package tips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvozo.tips.entity.MTTipsLocation;

/**
 * A tip laid over a container: an optional dimming mask over the whole container and a text
 * bubble anchored at a point in window coordinates (above it when the direction is 12 o'clock,
 * else below it), left-aligned at the point or centred on it, kept inside the container.
 */
public class TipsOverlay {
    /**
     * A direction of 12 puts the bubble above the point; any other value, including the default 0,
     * puts it below.
     */
    private static final int DIRECTION_UP = 12;

    private final ViewGroup container;
    private final FrameLayout root;
    private final TextView bubble;
    private final boolean alignLeft;
    private final int offsetX;
    private final int direction;
    /**
     * Left non-final because updateLocation replaces it; while it is null, place leaves the bubble
     * where the layout put it.
     */
    private MTTipsLocation location;

    private TipsOverlay(TipsOverlayBuilder builder, String text) {
        container = builder.container;
        alignLeft = builder.alignLeft;
        offsetX = builder.offsetX;
        direction = builder.direction;
        location = builder.location;
        Context context = container.getContext();
        root = new FrameLayout(context);
        if (builder.showMask) {
            // Alpha 0x99 on black, about 60 % opaque over the whole container.
            root.setBackgroundColor(0x99000000);
        }
        bubble = new TextView(context);
        bubble.setText(text);
        bubble.setTextColor(Color.WHITE);
        // 8 dp in pixels, used both as the padding on every side and as the default bubble's
        // corner radius.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        bubble.setPadding(padding, padding, padding, padding);
        if (builder.backgroundRes != 0) {
            bubble.setBackgroundResource(builder.backgroundRes);
        } else {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(0xFF2B7BF5);
            shape.setCornerRadius(padding);
            bubble.setBackground(shape);
        }
        root.addView(bubble, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        if (builder.clickDismiss) {
            // The listener sits on the full-size root, so a tap anywhere over the container
            // dismisses the tip.
            root.setOnClickListener(v -> dismiss());
        }
        // setX and setY change only the translation, not the layout bounds, so placing the bubble
        // does not trigger this listener again.
        bubble.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place());
    }

    /** Puts the bubble at the location, measured against the container's place in the window. */
    private void place() {
        if (location == null) {
            return;
        }
        int[] origin = new int[2];
        container.getLocationInWindow(origin);
        // Example: a point at (500, 900) in the window, a container at (0, 200) and offsetX 10
        // give x = 510, y = 700 inside the container.
        int x = location.getHorizontalLocation() - origin[0] + offsetX;
        int y = location.getVerticalLocation() - origin[1];
        // Centred: a 200 px wide bubble at x = 510 starts at 410.
        float left = alignLeft ? x : x - bubble.getWidth() / 2f;
        // Keeps the bubble inside the container horizontally. In a 400 px container, 410 is
        // clamped to 400 - 200 = 200. A bubble wider than the container makes the upper bound
        // negative, and max then gives 0.
        bubble.setX(Math.max(0, Math.min(left, container.getWidth() - bubble.getWidth())));
        // Above puts the bubble's bottom edge on the point; below puts its top edge there. Before
        // the first layout the height is 0, and the layout listener corrects it afterwards.
        bubble.setY(direction == DIRECTION_UP ? y - bubble.getHeight() : y);
    }

    public boolean isShowing() {
        // A root made INVISIBLE by setVisibility counts as not showing, though it stays attached.
        return root.getParent() != null && root.getVisibility() == View.VISIBLE;
    }

    public void show() {
        // Adds the root only when it is detached, so show can run again without addView throwing
        // for a view that already has a parent.
        if (root.getParent() == null) {
            container.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        root.setVisibility(View.VISIBLE);
        place();
    }

    /** Shows the tip, then after durationMillis plays the exit animation and removes it. */
    public void show(long durationMillis, int exitAnimRes) {
        show();
        // With exitAnimRes 0 the tip is removed straight away when the delay ends.
        root.postDelayed(() -> {
            if (exitAnimRes != 0) {
                Animation exit = AnimationUtils.loadAnimation(root.getContext(), exitAnimRes);
                exit.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The root is removed only after the animation ends, so the exit animation
                        // plays to the end.
                        dismiss();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                root.startAnimation(exit);
            } else {
                dismiss();
            }
        }, durationMillis);
    }

    public void dismiss() {
        if (root.getParent() != null) {
            // Only detaches the root; the root and bubble are kept, so show can attach the same
            // tip again.
            container.removeView(root);
        }
    }

    public void setAlpha(float alpha) {
        root.setAlpha(alpha);
    }

    /** The bubble's grow-in progress, 0 to 1. */
    public void setProgress(float progress) {
        // Scales about the bubble's centre, the default pivot. 0 hides it and 1 is full size.
        bubble.setScaleX(progress);
        bubble.setScaleY(progress);
    }

    /** VISIBLE or INVISIBLE shows or hides the tip; GONE takes it off the container. */
    public void setVisibility(int visibility) {
        if (visibility == View.GONE) {
            dismiss();
        } else if (visibility == View.VISIBLE) {
            show();
        } else {
            // INVISIBLE keeps the root attached, so a later VISIBLE just shows it again.
            root.setVisibility(visibility);
        }
    }

    public void updateLocation(MTTipsLocation location) {
        this.location = location;
        // Places the bubble at once. A bubble not yet laid out is corrected by the layout
        // listener.
        place();
    }

    public static class TipsOverlayBuilder {
        private final ViewGroup container;
        private MTTipsLocation location;
        private int offsetX;
        /**
         * By default the mask is shown and a tap dismisses the tip.
         */
        private boolean showMask = true;
        private int backgroundRes;
        private boolean alignLeft;
        private boolean clickDismiss = true;
        private int direction;
        private String text;

        public TipsOverlayBuilder(ViewGroup container) {
            this.container = container;
        }

        public TipsOverlayBuilder setLocation(MTTipsLocation location) {
            this.location = location;
            return this;
        }

        public TipsOverlayBuilder setOffsetX(int offsetX) {
            this.offsetX = offsetX;
            return this;
        }

        public TipsOverlayBuilder setShouldShow(boolean shouldShow) {
            // Does the same as setShowMask.
            return setShowMask(shouldShow);
        }

        public TipsOverlayBuilder setShowMask(boolean showMask) {
            this.showMask = showMask;
            return this;
        }

        public TipsOverlayBuilder setBackgroundRes(int backgroundRes) {
            this.backgroundRes = backgroundRes;
            return this;
        }

        public TipsOverlayBuilder setAlignLeft(boolean alignLeft) {
            this.alignLeft = alignLeft;
            return this;
        }

        public TipsOverlayBuilder setClickDismiss(boolean clickDismiss) {
            this.clickDismiss = clickDismiss;
            return this;
        }

        public TipsOverlayBuilder setDirection(int direction) {
            this.direction = direction;
            return this;
        }

        public TipsOverlayBuilder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * Uses the content argument, not the text set with setText; only the builder's show uses
         * that text.
         */
        public TipsOverlay build(String content) {
            return new TipsOverlay(this, content);
        }

        public TipsOverlay show(long durationMillis, int exitAnimRes) {
            // Uses the text from setText, which is null when none was set.
            TipsOverlay overlay = build(text);
            overlay.show(durationMillis, exitAnimRes);
            return overlay;
        }
    }
}
