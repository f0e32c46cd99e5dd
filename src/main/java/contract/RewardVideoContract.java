package contract;

public interface RewardVideoContract {
}
