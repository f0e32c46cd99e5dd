/*
 * Mutable holder for one int that code can read and write through a shared reference.
 */
package app.xml;

public class IntValueHolder {

    public int value;

}
