package notch;

/**
 * Marks an activity that lays out its own content around the notch and the keyboard, so helpers
 * leave its offsets as they measure them.
 */
public interface ActivityCallbacks {
}
