/*
 * Serializable text-style record for a piece of text: content, colors, shadow, bold, stroke, font,
 * pinyin, vertical layout and alignment. The two font-file fields are transient, so Java
 * serialization drops them and a deserialized copy has them null until they are set again. clone
 * makes a shallow field copy and passes any failure out unchanged through rethrow.
 */
package com.renvozo.album2.picker;

import java.io.Serializable;

public class TextPiece implements Serializable , Cloneable {

    /**
     * 文字内容
     */
    private String text;

    /**
     * 是否加阴影
     */
    private boolean show_shadow;

    /**
     * 字体颜色
     */
    private String text_color;

    /**
     * 字色背景颜色
     */
    private String text_backgroundcolor;

    /**
     * 是否按文字颜色显示铺色背景
     */
    private boolean show_text_color_background;

    /**
     * 是否粗体
     */
    private boolean is_bold;

    private String stroke_color;

    private String font_name;

    private boolean show_pinyin;

    /**
     * 是否是竖排文字。
     */
    private boolean is_vertical;

    /**
     * -1 is the default when no font id has been set.
     */
    private long font_id = -1;


    /**
     * 文字对齐方式
     */
    private int text_alignment = 1;


    /**
     * 描边宽度,-1表示不适用。
     */
    private float stroke_width = -1;

    /**
     * 字体数据文件名。
     */
    private transient String ttf_name;

    /**
     * 字体的真实名称（如“宋体”等）
     */
    private transient String real_font_name;

    /**
     * Object.clone copies each field, so the clone shares the String references; String is
     * immutable, so changing a field on one copy does not affect the other.
     */
    @Override
    protected Object clone() {
        try {
            return super.clone();
        } catch (Throwable e) {
            // rethrow returns RuntimeException in type only, because it throws before returning;
            // the throw here just tells the compiler the method cannot fall through.
            throw rethrow(e);
        }
    }

    public long getFont_id() {
        return font_id;
    }

    public String getFont_name() {
        return font_name;
    }

    public String getReal_font_name() {
        return real_font_name;
    }

    public String getStroke_color() {
        return stroke_color;
    }

    /**
     * Returns -1 until a width is set.
     */
    public float getStroke_width() {
        return stroke_width;
    }

    public String getText() {
        return text;
    }

    public int getText_alignment() {
        return text_alignment;
    }

    public String getText_backgroundcolor() {
        return text_backgroundcolor;
    }

    public String getText_color() {
        return text_color;
    }

    public String getTtf_name() {
        return ttf_name;
    }

    public boolean isIs_bold() {
        return is_bold;
    }

    public boolean isIs_vertical() {
        return is_vertical;
    }

    public boolean isShow_pinyin() {
        return show_pinyin;
    }

    public boolean isShow_shadow() {
        return show_shadow;
    }

    public boolean isShow_text_color_background() {
        return show_text_color_background;
    }

    public void setFont_id(long font_id) {
        this.font_id = font_id;
    }

    public void setFont_name(String font_name) {
        this.font_name = font_name;
    }

    public void setIs_bold(boolean is_bold) {
        this.is_bold = is_bold;
    }

    public void setIs_vertical(boolean is_vertical) {
        this.is_vertical = is_vertical;
    }

    public void setReal_font_name(String real_font_name) {
        this.real_font_name = real_font_name;
    }

    public void setShow_pinyin(boolean show_pinyin) {
        this.show_pinyin = show_pinyin;
    }

    public void setShow_shadow(boolean show_shadow) {
        this.show_shadow = show_shadow;
    }

    public void setShow_text_color_background(boolean show_text_color_background) {
        this.show_text_color_background = show_text_color_background;
    }

    public void setStroke_color(String stroke_color) {
        this.stroke_color = stroke_color;
    }

    public void setStroke_width(float stroke_width) {
        this.stroke_width = stroke_width;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setText_alignment(int text_alignment) {
        this.text_alignment = text_alignment;
    }

    public void setText_backgroundcolor(String text_backgroundcolor) {
        this.text_backgroundcolor = text_backgroundcolor;
    }

    public void setText_color(String text_color) {
        this.text_color = text_color;
    }

    public void setTtf_name(String ttf_name) {
        this.ttf_name = ttf_name;
    }

    // 不声明受检异常直接抛出原异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so this cast does nothing at run time and the original Throwable, checked
        // or not, leaves unchanged; at the call site T is inferred as an unchecked type, so
        // callers need no throws clause.
        throw (T) thrown;
    }

}
