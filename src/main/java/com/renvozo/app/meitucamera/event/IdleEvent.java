/*
 * Empty class with no fields or methods, usable only as a type.
 */
package com.renvozo.app.meitucamera.event;

public class IdleEvent {
}
