package slider;

public class SliderDspData {
}
