package ua.anatolii.graphics.ninepatch;

/**
 * Stand-in for the NinePatchChunk library (not served by Maven Central): one stretchable span of a
 * nine-patch, from start (inclusive) to stop (exclusive), in pixels of the content.
 */
public class Div {
    public int start;
    public int stop;

    public Div(int start, int stop) {
        this.start = start;
        this.stop = stop;
    }
}
