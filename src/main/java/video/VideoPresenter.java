package video;

import presenter.PlainPresenter;

/** Shows a video ad (its cover image): its image and title. */
public class VideoPresenter extends PlainPresenter<VideoDspData, VideoControlStrategy> {
}
