package banner.extra;

public class BannerExtraPresenter {
}
