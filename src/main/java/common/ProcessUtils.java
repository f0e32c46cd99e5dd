package common;

public class ProcessUtils {
}
