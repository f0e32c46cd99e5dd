package promotion;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * A base {@link com.bumptech.glide.request.target.Target} for displaying resources in {@link TextView}s.
 *
 * @param <Z> The type of resource that will be displayed in the {@link TextView}.
 */
public abstract class DrawableTextViewTarget<Z> extends ViewTarget<TextView, Z>
        implements Transition.ViewAdapter {

    @Nullable
    private Animatable animatable;

    /**
     * Constructor for the TextViewTarget.
     *
     * @param view The view that this Target will target.
     */
    public DrawableTextViewTarget(TextView view) {
        super(view);
    }

    /**
     * Only an Animatable resource is kept and started. Anything else, including null, clears the
     * reference.
     */
    private void maybeUpdateAnimatable(@Nullable Z resource) {
        if (resource instanceof Animatable) {
            animatable = (Animatable) resource;
            animatable.start();
        } else {
            animatable = null;
        }
    }

    private void setResourceInternal(@Nullable Z resource) {
        // The animatable is updated before setResource so that onStart and onStop act on the
        // current resource.
        maybeUpdateAnimatable(resource);
        setResource(resource);
    }

    @Override
    @Nullable
    public Drawable getCurrentDrawable() {
        // Reads only the left slot, matching setDrawable, which writes the left slot and clears
        // the other three.
        return view.getCompoundDrawables()[0];
    }

    /**
     * Sets the given {@link Drawable} on the view using {@link
     * TextView#setCompoundDrawables(Drawable, Drawable, Drawable, Drawable)}.
     *
     * @param drawable The {@link Drawable} to display in the view.
     */
    @Override
    public void setDrawable(Drawable drawable) {
        if (drawable != null && drawable.getBounds().isEmpty()) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        view.setCompoundDrawables(drawable, null, null, null);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        super.onLoadCleared(placeholder);
        setResourceInternal(null);
        setDrawable(placeholder);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        setResourceInternal(null);
        setDrawable(errorDrawable);
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {
        super.onLoadStarted(placeholder);
        setResourceInternal(null);
        setDrawable(placeholder);
    }

    @Override
    public void onResourceReady(Z resource, @Nullable Transition<? super Z> transition) {
        // Without a transition, or when the transition declines, the resource is set directly.
        // Otherwise the transition draws it through setDrawable, and only the animatable is
        // tracked.
        if (transition == null || !transition.transition(resource, this)) {
            setResourceInternal(resource);
        } else {
            maybeUpdateAnimatable(resource);
        }
    }

    /**
     * Sets the given resource on the view.
     *
     * @param resource The resource to be placed in the view.
     */
    public abstract void setResource(@Nullable Z resource);

    @Override
    public void onStart() {
        // Starts and stops the animation with the lifecycle callbacks Glide delivers to this
        // target.
        if (animatable != null) {
            animatable.start();
        }
    }

    @Override
    public void onStop() {
        if (animatable != null) {
            animatable.stop();
        }
    }
}
