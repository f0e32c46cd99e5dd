package generator;

public class PagingAdGenerator {
}
