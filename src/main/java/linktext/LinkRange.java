package linktext;

/**
 * The [start, end) character range of a link in its text.
 */
public class LinkRange {

    private int start;
    private int end;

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

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
