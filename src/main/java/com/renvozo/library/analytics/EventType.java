package com.renvozo.library.analytics;

/**
 * Kind of an analytics event: AUTO for events that the app records by itself (exposure, timing),
 * ACTION for events that a user's action triggers.
 */
public enum EventType {
    AUTO,
    ACTION
}
