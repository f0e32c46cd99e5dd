package app.http;

/**
 * Makes the HTTP requests of the app's network requests; handed to each request when it is made.
 */
public interface RequestFactory {
}
