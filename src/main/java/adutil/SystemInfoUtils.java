package adutil;

public class SystemInfoUtils {
}
