package contract;

public class RewardVideoBannerView {
}
