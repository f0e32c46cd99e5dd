package generator;

public class StandardAdGenerator {
}
