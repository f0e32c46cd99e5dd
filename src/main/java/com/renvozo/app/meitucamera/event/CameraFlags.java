/*
 * Mutable holder of three public boolean flags, each false at first.
 */
package com.renvozo.app.meitucamera.event;

public class CameraFlags {
    public boolean flagOne = false;
    public boolean flagTwo = false;
    public boolean flagThree = false;
}
