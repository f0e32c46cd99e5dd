package adjuster;

public class AdjustmentManager {
}
