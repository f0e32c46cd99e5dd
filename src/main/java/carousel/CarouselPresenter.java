package carousel;

import presenter.PlainPresenter;

/** Shows a carousel ad: its image and title. */
public class CarouselPresenter extends PlainPresenter<CarouselDspData, CarouselControlStrategy> {
}
