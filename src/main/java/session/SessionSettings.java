package session;

/**
 * The settings a crash reporting session starts with, handed to the native crash component when
 * it opens the session.
 */
public class SessionSettings {
}
