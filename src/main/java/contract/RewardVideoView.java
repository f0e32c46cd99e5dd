package contract;

public class RewardVideoView {
}
