/*
 * Mutable pair of a text and an enabled flag; enabled is false and text is null until they are
 * set.
 */
package com.renvozo.bean;

public class SettingValue {
    private String text;

    private boolean enabled;

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setText(String text) {
        this.text = text;
    }
}
