package app.player.listener;

/**
 * Told when the player starts to stop handling events.
 */
public interface EventStopListener {
    void onEventStopBegin();
}
