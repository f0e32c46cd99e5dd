package model;

/** Posted on the event bus when a red packet dialog is closed. */
public class RedPacketClosedEvent {
}
