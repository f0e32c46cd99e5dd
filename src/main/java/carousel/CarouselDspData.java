package carousel;

public class CarouselDspData {
}
