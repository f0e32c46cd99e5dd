/*
 * Carries one public, mutable message string that the constructor sets.
 */
package com.renvozo.event;

public class MessageEvent {
    public String message;

    public MessageEvent(String message) {
        this.message = message;
    }
}
