package com.renvozo.bean;

import com.renvozo.webview.utils.UnProguard;

import java.util.List;

/** A dialog that a web page asks the app to show: title, message and its buttons. */
public class CloudOpenDialogBean implements UnProguard {
    private String title;
    private String content;
    private List<Button> button;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public List<Button> getButton() {
        return button;
    }

    /** A button's label and the action type it triggers. */
    public static class Button {
        private String title;
        private int type;

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }
    }
}
