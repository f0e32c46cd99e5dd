/*
 * Accepts every item: accept returns true whatever callback, item or position it gets.
 */
package colorpicker;

public final class SelectionFilter<S> {

    public static boolean accept(ColorListBase.ColorCallback callback, Object item, int position) {
        return true;
    }
}
