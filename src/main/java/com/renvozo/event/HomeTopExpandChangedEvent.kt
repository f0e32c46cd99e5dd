package com.renvozo.event

/** Posted when the home page's top area expands or collapses. */
class HomeTopExpandChangedEvent
