package com.renvozo.event;

/**
 * Asks the open editor to save its work and close.
 */
public class AutoSaveEvent {
}
