/*
 * Empty class with no fields, identified by its type alone.
 */
package com.renvozo.app.meitucamera.event;

public class TriggerEvent {
}
