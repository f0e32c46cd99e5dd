package generator;

public class ImagePicGenerator {
}
