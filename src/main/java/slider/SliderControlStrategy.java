package slider;

public class SliderControlStrategy {
}
