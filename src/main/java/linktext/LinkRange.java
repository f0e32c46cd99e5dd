package linktext;

/**
 * The [start, end) character range of a link in its text.
 */
public class LinkRange {

    private final int start;
    private final int end;

    public LinkRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
