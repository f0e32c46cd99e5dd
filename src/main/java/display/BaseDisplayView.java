package display;

public abstract class BaseDisplayView {
}
