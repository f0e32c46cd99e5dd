/*
 * Per-camera-mode record of a segmentation model: the model path set after validation, the folder
 * under the app files dir for its shader binary, and the binary and lock file paths, which are
 * assigned lazily on first use.
 */
package segmentation;

import java.io.File;

public class ModelInfo {

    private String path;
    private String folderName;
    private int index;
    /**
     * Volatile because getModelFile can assign it on a shader loading thread while frames read it.
     */
    private volatile File file;
    /**
     * Holds the lock file path that marks a finished shader load.
     */
    private volatile File cacheFile;

    ModelInfo(int cameraMode, String folderName) {
        this.index = cameraMode;
        this.folderName = folderName;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }

    public String getFolderName() {
        return folderName;
    }

    public File getFile() {
        return file;
    }

    public File getCacheFile() {
        return cacheFile;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setCacheFile(File cacheFile) {
        this.cacheFile = cacheFile;
    }
}
