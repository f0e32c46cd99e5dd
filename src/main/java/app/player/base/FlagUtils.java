/*
 * Bit-flag test: true only when every bit of flag is set in value.
 */
package app.player.base;

public class FlagUtils {

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }
}
