/*
 * Event holding one title string, fixed by the constructor and returned by getText.
 */
package com.renvozo.app.meitucamera.event;

public class TitleEvent {

    private String text;

    /**
     * 构造方法
     */
    public TitleEvent(String text) {
        this.text = text;
    }

    /**
     * 返回文本
     * @return {@link TitleEvent#text}
     */
    public String getText() {
        return text;
    }
}
