package camera.effect;

/**
 * Marks a camera screen that takes a new redirect (module 15) in place, through its intent,
 * instead of a fresh camera being started.
 */
public interface RedirectAware {
}
