package scheme;

public class AppWhiteListManager {
}
