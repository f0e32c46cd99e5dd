/*
 * Wraps a PugCore and keeps the worker it returns, read once at construction time.
 */
package app.core;

import com.renvozo.pug.core.PugCore;

import java.io.File;

public class PugBridge {

    private final PugCore core;
    private final PugWorker worker;

    public PugBridge(PugCore core) {
        this.core = core;
        this.worker = core.getWorker();
    }

    public void handleFile(String type, String filePath, File file) {

    }

}
