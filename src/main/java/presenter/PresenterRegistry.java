/*
 * Holds fifteen shared presenter instances, each exposed as a public static final PresenterCreator
 * typed by its model and listener. All of them are built in declaration order when the class is
 * first initialized, so every caller shares the same objects and any state they keep. If one
 * constructor throws, the first access fails with ExceptionInInitializerError and later accesses
 * with NoClassDefFoundError. Because of the bound C extends PresenterListener, each second type
 * argument, such as IconControl or GalleryViewHolder, must be a PresenterListener.
 */
package presenter;

import ads.dfp.gallery.DfpGalleryData;
import ads.dfp.gallery.DfpGalleryPresenter;
import ads.dfp.gallery.GalleryControlStrategy;
import banner.BannerAdData;
import banner.BannerDisplayModel;
import banner.BannerPresenter;
import banner.extra.BannerExtraControlStrategy;
import banner.extra.BannerExtraPresenter;
import carousel.CarouselControlStrategy;
import carousel.CarouselDspData;
import carousel.CarouselPresenter;
import dfp.banner.DfpBannerControlStrategy;
import dfp.banner.DfpBannerModel;
import dfp.banner.DfpBannerPresenter;
import feed.FeedControlStrategy;
import feed.FeedDspData;
import com.renvozo.mtcommunity.common.FeedPresenter;
import flow.FlowControlStrategy;
import flow.FlowDspData;
import flow.FlowPresenter;
import gallery2.GalleryDspData;
import gallery2.GalleryPresenter;
import gallery2.GalleryViewHolder;
import icon.display.IconControl;
import icon.display.IconDspData;
import icon.display.IconPresenter;
import interstitial.InterstitialController;
import interstitial.InterstitialPresenter;
import scene.SceneControlStrategy;
import scene.SceneDspData;
import scene.ScenePresenter;
import slider.SliderControlStrategy;
import slider.SliderDspData;
import slider.SliderPresenter;
import splash.SplashControlStrategy;
import splash.SplashDspData;
import splash.SplashPresenter;
import text.TextControlStrategy;
import text.TextDspData;
import text.TextPresenter;
import video.VideoControlStrategy;
import video.VideoDspData;
import video.VideoPresenter;

public final class PresenterRegistry {
    public static final PresenterCreator<IconDspData, IconControl> firstFactory = new IconPresenter();
    public static final PresenterCreator<TextDspData, TextControlStrategy> secondFactory = new TextPresenter();
    public static final PresenterCreator<VideoDspData, VideoControlStrategy> thirdFactory = new VideoPresenter();

    /**
     * Shares TextDspData with secondFactory, so the same model type can drive either the text
     * presenter or the interstitial presenter.
     */
    public static final PresenterCreator<TextDspData, InterstitialController> fourthFactory = new InterstitialPresenter();

    public static final PresenterCreator<GalleryDspData, GalleryViewHolder> fifthFactory = new GalleryPresenter();

    public static final PresenterCreator<SplashDspData, SplashControlStrategy> sixthFactory = new SplashPresenter();
    public static final PresenterCreator<DfpGalleryData, GalleryControlStrategy> seventhFactory = new DfpGalleryPresenter();
    public static final PresenterCreator<FeedDspData, FeedControlStrategy> eighthFactory = new FeedPresenter();
    public static final PresenterCreator<BannerAdData, BannerDisplayModel> ninthFactory = new BannerPresenter();
    /**
     * Like ninthFactory it takes BannerAdData, but pairs it with BannerExtraControlStrategy
     * instead of BannerDisplayModel.
     */
    public static final PresenterCreator<BannerAdData, BannerExtraControlStrategy> tenthFactory = new BannerExtraPresenter();

    public static final PresenterCreator<CarouselDspData, CarouselControlStrategy> eleventhFactory = new CarouselPresenter();
    public static final PresenterCreator<SliderDspData, SliderControlStrategy> twelfthFactory = new SliderPresenter();

    public static final PresenterCreator<DfpBannerModel, DfpBannerControlStrategy> thirteenthFactory = new DfpBannerPresenter();
    public static final PresenterCreator<FlowDspData, FlowControlStrategy> fourteenthFactory = new FlowPresenter();

    /**
     * The last of the fifteen; a new presenter needs its own field here, and its model and
     * listener types must satisfy the bounds of PresenterCreator.
     */
    public static final PresenterCreator<SceneDspData, SceneControlStrategy> fifteenthFactory = new ScenePresenter();
}
