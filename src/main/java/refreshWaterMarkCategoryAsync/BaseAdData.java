package refreshWaterMarkCategoryAsync;

public abstract class BaseAdData {
}
