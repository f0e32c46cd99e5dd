package com.renvozo.event;

/**
 * Posted on the event bus to cancel the video work running (the camera's video editor aborts).
 */
public class CancelEvent {
}
