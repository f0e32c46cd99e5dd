package disk.cache;

public class DiskLruCache {
}
