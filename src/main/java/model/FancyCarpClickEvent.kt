package model

/** Posted when the home page's promotion card is tapped. */
class FancyCarpClickEvent
