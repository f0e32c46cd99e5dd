package common;

public class NetUtils {
}
