package callback;

public interface BackgroundCallback {
}
