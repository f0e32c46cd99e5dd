package banner

/** Posted when a home banner starts its video, so feed videos can pause. */
class BannerVideoPlayEvent
