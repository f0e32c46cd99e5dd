/*
 * Rounds a screen width to one of three buckets. Below 540 gives 480, 540 to 719 gives 540, and
 * 720 or more gives 720, so 600 gives 540.
 */
package app.screen;

public class ScreenBucket {

    public static int bucketScreenWidth(int screenWidth) {

        int thatScreenWidth;

        if (screenWidth < 540) {
            thatScreenWidth = 480;
        } else if (screenWidth >= 720) {
            thatScreenWidth = 720;
        } else {
            thatScreenWidth = 540;
        }

        return thatScreenWidth;
    }

}
