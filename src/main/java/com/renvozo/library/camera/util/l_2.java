package com.renvozo.library.camera.util;

/**
 * The EXIF orientation of an image turned clockwise by a multiple of 90 degrees: 1 upright, 6 a
 * quarter turn, 3 a half turn, 8 three quarters.
 */
public class l_2 {

    public static int b(int degrees) {
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return 6;
            case 180:
                return 3;
            case 270:
                return 8;
            default:
                return 1;
        }
    }
}
