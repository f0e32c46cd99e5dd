package slider;

import presenter.PlainPresenter;

/** Shows a slider ad: its image and title. */
public class SliderPresenter extends PlainPresenter<SliderDspData, SliderControlStrategy> {
}
