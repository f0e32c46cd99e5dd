package disk.cache;

public interface ImageLoadCallback {
}
