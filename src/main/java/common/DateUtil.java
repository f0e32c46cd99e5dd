package common;

public class DateUtil {
}
