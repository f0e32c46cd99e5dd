package display;

public class AdViewDisplayer {
}
