package banner.extra;

public class BannerExtraControlStrategy {
}
