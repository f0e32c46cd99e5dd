/*
 * Wraps one int position, fixed at construction.
 */
package community2;

public class PositionHolder {

    private int position;


    public PositionHolder(int position) {
        this.position = position;
    }
}
