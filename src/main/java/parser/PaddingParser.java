package parser;

public class PaddingParser {
}
