package splash;

import presenter.PlainPresenter;

/** Shows a splash ad: its image and title. */
public class SplashPresenter extends PlainPresenter<SplashDspData, SplashControlStrategy> {
}
