package segmentation;

/**
 * The name of a model file without its folders and extension: "models/body.manis" gives "body";
 * null when there is none.
 */
final class ModelNameUtil {
    private ModelNameUtil() {
    }

    static String extractName(String path) {
        if (path == null) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        if (dot >= 0) {
            name = name.substring(0, dot);
        }
        return name.isEmpty() ? null : name;
    }
}
