/*
 * Empty class with no state, meaningful only by its type.
 */
package com.renvozo.app.meitucamera.event;

public class SignalEvent {
}
