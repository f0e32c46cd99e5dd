/*
 * Holds two public integer mode constants, valued 9 and 10.
 */
package album.share;

/**
 * desc:焦点相关Code
 *
 */

public class FocusCodes {
    public static final int MODE_ONE = 9;
    public static final int MODE_TWO = 10;

}
