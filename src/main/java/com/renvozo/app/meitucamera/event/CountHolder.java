/*
 * Mutable box for one int, a public field starting at zero.
 */
package com.renvozo.app.meitucamera.event;

public class CountHolder {
    public int value;
}
