/*
 * Holds the settings of one editable text piece, namely font, text, colours stored as strings,
 * orientation, alignment, alpha and style flags, as a plain bean that can be serialized and copied
 * with clone.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import java.io.Serializable;

public class JalroTroTextEditPiece implements Serializable, Cloneable {

    /**
     * Starts at -1 rather than 0; font_path and font_name start as null.
     */
    private long font_id = -1;
    private String font_path;
    private String font_name;
    private String text;//文字内容
    private String text_color;// 0xBGRA 字体颜色
    private boolean show_text_color_background; //打开文字背景开关
    private String text_backgroundcolor; // 0xBGRA 字体背景颜色
    private boolean is_vertical;//是否垂直文字，默认水平
    /**
     * Starts at 1, while the other fields without an initializer start at their type defaults of
     * false, 0 or null.
     */
    private int text_alignment = 1;
    private String stroke_color;//0xBGRA 描边颜色
    private float text_alpha;//文字透明度
    private boolean show_shadow;//是否开启阴影
    private boolean show_pinyin;//是否拼音标识
    private boolean is_bold;//是否粗体

    public long getFont_id() {
        return font_id;
    }

    public void setFont_id(long font_id) {
        this.font_id = font_id;
    }

    public String getFont_path() {
        return font_path;
    }

    public void setFont_path(String font_path) {
        this.font_path = font_path;
    }

    public String getFont_name() {
        return font_name;
    }

    public void setFont_name(String font_name) {
        this.font_name = font_name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText_color() {
        return text_color;
    }

    public void setText_color(String text_color) {
        this.text_color = text_color;
    }

    public boolean isShow_text_color_background() {
        return show_text_color_background;
    }

    public void setShow_text_color_background(boolean show_text_color_background) {
        this.show_text_color_background = show_text_color_background;
    }

    public String getText_backgroundcolor() {
        return text_backgroundcolor;
    }

    public void setText_backgroundcolor(String text_backgroundcolor) {
        this.text_backgroundcolor = text_backgroundcolor;
    }

    public boolean isIs_vertical() {
        return is_vertical;
    }

    public void setIs_vertical(boolean is_vertical) {
        this.is_vertical = is_vertical;
    }

    public int getText_alignment() {
        return text_alignment;
    }

    public void setText_alignment(int text_alignment) {
        this.text_alignment = text_alignment;
    }

    public String getStroke_color() {
        return stroke_color;
    }

    public void setStroke_color(String stroke_color) {
        this.stroke_color = stroke_color;
    }

    public float getText_alpha() {
        return text_alpha;
    }

    public void setText_alpha(float text_alpha) {
        this.text_alpha = text_alpha;
    }

    public boolean isShow_shadow() {
        return show_shadow;
    }

    public void setShow_shadow(boolean show_shadow) {
        this.show_shadow = show_shadow;
    }

    public boolean isShow_pinyin() {
        return show_pinyin;
    }

    public void setShow_pinyin(boolean show_pinyin) {
        this.show_pinyin = show_pinyin;
    }

    public boolean isIs_bold() {
        return is_bold;
    }

    public void setIs_bold(boolean is_bold) {
        this.is_bold = is_bold;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw rethrow(e);
        }
    }

    /**
     * 不声明受检异常而原样抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
