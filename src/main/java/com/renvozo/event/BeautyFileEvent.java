package com.renvozo.event;

/**
 * Posted when the beauty file (the user's stored beauty profile) was fetched and stored anew; the
 * event carries no data.
 */
public class BeautyFileEvent {
}
