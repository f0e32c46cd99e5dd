/*
 * Receives pointer down, up and move events with integer coordinates and an id.
 */
package com.renvozo.library.camera.component.ar;

public interface ARPointerListener {
    void onPointerDown(int x, int y, int pointerId);

    void onPointerUp(int x, int y, int pointerId);

    void onPointerMove(int x, int y, int pointerId);
}
