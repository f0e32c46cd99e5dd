package tools;

public class DimensionUtils {
}
