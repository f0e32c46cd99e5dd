package segmentation;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Whether a segmentation model can be read: an absolute path must name a non-empty file, any other
 * path a non-empty asset (one that can't be opened is not valid).
 */
final class ModelFileChecker {
    private ModelFileChecker() {
    }

    static boolean isValid(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        if (path.startsWith(File.separator)) {
            File file = new File(path);
            return file.isFile() && file.length() > 0;
        }
        try (InputStream in = context.getAssets().open(path)) {
            return in.read() != -1;
        } catch (IOException e) {
            return false;
        }
    }
}
