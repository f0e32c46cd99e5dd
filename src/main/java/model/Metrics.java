/*
 * Mutable holder for a scale factor and a count.
 */
package model;

public class Metrics {

    public float scale;

    public int count;

}
