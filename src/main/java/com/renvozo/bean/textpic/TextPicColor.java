package com.renvozo.bean.textpic;

import com.renvozo.library.uxkit.widget.color.AbsColorBean;

/**
 * A text colour of the text picture: a palette colour (red, green, blue in 0..255).
 */
public class TextPicColor extends AbsColorBean {

    private static final long serialVersionUID = 1L;

    public TextPicColor(float[] color) {
        super(color);
    }
}
