/*
 * All the parsing happens in parse, which leaves reading the list to AdLayoutParams.readDpList,
 * asked for three values. The object then only holds those three results.
 */
package parser;

import layout.AdLayoutParams;

/**
 * An ad's adjustment padding written "top,horizontal,bottom" in dp, read in pixels; missing or
 * unreadable parts are 0.
 */
public final class PaddingParser {
    private final int top;
    private final int horizontal;
    private final int bottom;

    private PaddingParser(int top, int horizontal, int bottom) {
        this.top = top;
        this.horizontal = horizontal;
        this.bottom = bottom;
    }

    public static PaddingParser parse(String padding) {
        // values[0] to values[2] are read without a length check, so this relies on readDpList
        // returning at least three entries.
        int[] values = AdLayoutParams.readDpList(padding, 3);
        return new PaddingParser(values[0], values[1], values[2]);
    }

    public int getTop() {
        return top;
    }

    public int getHorizontal() {
        return horizontal;
    }

    public int getBottom() {
        return bottom;
    }

    @Override
    public String toString() {
        return "PaddingParser{top=" + top + ", horizontal=" + horizontal + ", bottom=" + bottom + "}";
    }
}
