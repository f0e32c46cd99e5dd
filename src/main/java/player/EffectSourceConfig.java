package player;

/**
 * Told of a save of the edited video: its start, progress, failure and completion.
 */
public interface EffectSourceConfig {
    void onPlayerSaveStart();

    void onPlayerSaveProgressUpdate(long position, long duration);

    void onPlayerSaveFailed(int errorCode);

    void onPlayerSaveComplete();
}
