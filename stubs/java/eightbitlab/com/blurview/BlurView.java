package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the BlurView library's view (the library is not served by Maven Central; a live
 * blur of the window behind is a renderer and is not rebuilt). It is a plain FrameLayout: its
 * children show, and the frame clear drawable is shown as its background instead of a blur.
 */
public class BlurView extends FrameLayout {
    private float blurRadius = 16f;
    private BlurAlgorithm blurAlgorithm;
    private ViewGroup rootView;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Starts blurring what rootView shows behind this view; returns the settings of the blur. */
    public BlurView setupWith(ViewGroup rootView) {
        this.rootView = rootView;
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable drawable) {
        setBackground(drawable);
        return this;
    }

    public BlurView setBlurAlgorithm(BlurAlgorithm algorithm) {
        this.blurAlgorithm = algorithm;
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        this.blurRadius = radius;
        return this;
    }

    /** Whether the view's position on screen is taken as fixed (no per-frame matrix update). */
    public BlurView e(boolean fixedTransformationMatrix) {
        return this;
    }
}
