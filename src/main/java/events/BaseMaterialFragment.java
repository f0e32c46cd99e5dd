package events;

/**
 * Posted by the account screens when their web page starts, so the login screen shows its
 * progress dialog.
 */
public class BaseMaterialFragment {
}
