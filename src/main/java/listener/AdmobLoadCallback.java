package listener;

public interface AdmobLoadCallback {
}
