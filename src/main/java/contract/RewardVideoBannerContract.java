package contract;

public interface RewardVideoBannerContract {
}
