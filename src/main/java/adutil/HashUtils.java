package adutil;

public class HashUtils {
}
