/*
 * Event carrying one text string, fixed at construction and read through getText.
 */
package com.renvozo.app.meitucamera.event;

public class LabelEvent {

    private String text;

    public LabelEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
