package log.rollover;

import android.content.Context;

import java.io.File;
import java.io.OutputStream;

/**
 * Writes log files that roll over into a target folder, named by a tag and an extension; a
 * subclass decides how each file's bytes are written (e.g. compressed).
 */
public abstract class RollingFileWriter {

    protected final Context context;
    protected final File targetDirectory;
    protected final String fileToUploadTag;
    protected final String fileExtension;

    public RollingFileWriter(Context context, File targetDirectory, String fileToUploadTag, String fileExtension) {
        this.context = context;
        this.targetDirectory = targetDirectory;
        this.fileToUploadTag = fileToUploadTag;
        this.fileExtension = fileExtension;
    }

    /** The stream that a rolled file's bytes are written through. */
    public abstract OutputStream createOutputStream(File fileToWrite);
}
