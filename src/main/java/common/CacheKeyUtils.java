package common;

public class CacheKeyUtils {
}
