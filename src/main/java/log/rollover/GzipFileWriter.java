/*
 * Makes RollingFileWriter produce gzip-compressed files: createOutputStream wraps a
 * FileOutputStream for each file in a GZIPOutputStream. A failure to open the file is rethrown
 * unchecked through sneakyThrow, so an undeclared IOException reaches the caller.
 */
package log.rollover;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipFileWriter extends RollingFileWriter {

    public GzipFileWriter(final Context context, File targetDirectory,
                          final String fileToUploadTag, final String fileExtension) {
        super(context, targetDirectory, fileToUploadTag, fileExtension);
    }

    @Override
    public OutputStream createOutputStream(final File fileToWrite) {
        try {
            return new GZIPOutputStream(new FileOutputStream(fileToWrite));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
