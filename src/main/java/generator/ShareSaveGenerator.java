package generator;

public class ShareSaveGenerator {
}
