package banner.extra;

import banner.BannerAdData;
import presenter.PlainPresenter;

/** Shows an extra banner: its image and title. */
public class BannerExtraPresenter extends PlainPresenter<BannerAdData, BannerExtraControlStrategy> {
}
