package events;

/**
 * Posted by the account screens when the account flow's screens close.
 */
public class ActivityFinishEvent {
}
