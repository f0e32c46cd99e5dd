package event

/**
 * Posted on the event bus once a brand's feed is published, before the publish screen returns to
 * the main screen.
 */
class ClosePublishEvent
