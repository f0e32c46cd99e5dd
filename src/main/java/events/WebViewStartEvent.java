package events;

/**
 * Posted by the account screens when their web page starts loading.
 */
public class WebViewStartEvent {
}
