package fa;

public class ParseUtils {
}
