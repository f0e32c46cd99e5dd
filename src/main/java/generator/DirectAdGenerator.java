package generator;

public class DirectAdGenerator {
}
