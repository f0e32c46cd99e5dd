package com.renvozo.event;

/**
 * This event carries no data; its type alone is the signal. Posted by the feed detail before the
 * confirmed "use the same effect" action runs.
 */
public class ReservedEventL {
}
