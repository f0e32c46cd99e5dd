package slider;

public class SliderPresenter {
}
