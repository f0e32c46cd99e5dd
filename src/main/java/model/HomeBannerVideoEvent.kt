package model

/**
 * Posted on the event bus when the home banner's video starts playing, so feed grids can react.
 */
class HomeBannerVideoEvent
