/*
 * Mutable holder pairing an index, an enabled flag and a label.
 */
package model2;

public class LabeledFlag {
    public int index;
    public boolean enabled;
    public String label;

    public LabeledFlag(int index, boolean enabled, String label) {
        this.index = index;
        this.enabled = enabled;
        this.label = label;
    }
}
