package parser;

public class SizeParser {
}
