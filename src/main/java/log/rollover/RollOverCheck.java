/*
 * Declares a check for a pending roll and the roll-over it triggers.
 */
package log.rollover;

public interface RollOverCheck {

    boolean hasPendingRoll();

    void rollOver();

}
