/*
 * Mutable holder for a title and a subtitle, both null until set. Only the title has a getter.
 */
package com.renvozo.event;

public class TitleEvent {

    private String title;

    private String subtitle;

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
