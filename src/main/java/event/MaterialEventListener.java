package event;

/**
 * Listeners of the material selector's panel.
 */
public interface MaterialEventListener {

    /** Hears the start and end of the panel's item animation. */
    interface ItemListener {
        void onAnimationStart();

        void onAnimationEnd();
    }
}
