package display;

public abstract class BaseDisplayStrategy<T> {
}
