package tracking;

public class ClickTracker {
}
