package generator;

public class StartupAdGenerator {
}
