package carousel;

public class CarouselControlStrategy {
}
