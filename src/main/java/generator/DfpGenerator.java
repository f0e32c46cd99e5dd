package generator;

public class DfpGenerator {
}
