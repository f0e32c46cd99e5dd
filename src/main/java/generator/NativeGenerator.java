package generator;

public class NativeGenerator {
}
