package common;

public class IoUtils {
}
