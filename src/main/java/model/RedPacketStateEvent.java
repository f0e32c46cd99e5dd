package model;

/** Posted on the event bus when a red packet pending state changes (PublishRedPacketManager.setPendingOpen). */
public class RedPacketStateEvent {
}
