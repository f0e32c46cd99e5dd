package model

/** Posted when a feed list's scroll state changes, so floating views can react. */
class ListScrolledEvent
