package events;

/**
 * Posted by the account screens when their web page is shown.
 */
public class WebViewShowEvent {
}
