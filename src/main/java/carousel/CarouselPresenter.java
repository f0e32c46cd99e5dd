package carousel;

public class CarouselPresenter {
}
