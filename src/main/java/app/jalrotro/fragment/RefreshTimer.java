/*
 * Declares a timer with two long-returning methods, refresh and getCurrentTime.
 */
package app.jalrotro.fragment;

public interface RefreshTimer {
    long refresh();

    long getCurrentTime();
}
