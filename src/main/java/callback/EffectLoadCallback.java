package callback;

/**
 * Told once the cloud effect list has been requested, whether it was loaded.
 */
public interface EffectLoadCallback {
    void onLoaded(boolean isSuccess);
}
