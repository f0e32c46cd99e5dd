package listener;

public interface AdShowCallback {
}
