package com.renvozo.bean.textpic;

import java.io.Serializable;
import java.util.Locale;

/**
 * A text colour of the text picture (ARGB).
 */
public class TextPicColor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int color;

    public TextPicColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /** The colour as "RRGGBB", without the alpha and the "#". */
    public String getColorHex() {
        return String.format(Locale.US, "%06X", color & 0xFFFFFF);
    }
}
