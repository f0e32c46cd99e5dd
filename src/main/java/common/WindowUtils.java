package common;

public class WindowUtils {
}
