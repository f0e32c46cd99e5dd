/*
 * Serializable holder with a private_album entry whose nested bean carries a content_number
 * string. The fields are public and also have getters and setters.
 */
package com.renvozo.meitupic.modularcloudfilter.bean;

import java.io.Serializable;

public class SmartProgramEvent implements Serializable {
    public SmartProgramEventBean private_album;

    public SmartProgramEventBean getPrivate_album() {
        return private_album;
    }

    public void setPrivate_album(SmartProgramEventBean private_album) {
        this.private_album = private_album;
    }

    /**
     * Nested static bean, itself Serializable, so it can be serialized along with its outer event.
     */
    public static class SmartProgramEventBean implements Serializable {
        public String content_number;

        public String getContent_number() {
            return content_number;
        }

        public void setContent_number(String content_number) {
            this.content_number = content_number;
        }
    }
}
