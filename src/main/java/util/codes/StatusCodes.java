/*
 * Maps -2 to -3 and every other code, -3 included, to -2.
 */
package util.codes;

public class StatusCodes {

    public static int flipCode(int code) {
        return code == -2 ? -3 : -2;
    }

}
