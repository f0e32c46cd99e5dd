// Stand-in for the upload SDK's upload request (outside SDK, no registry serves it): which module
// uploads which file, of which type, with which options.
package com.renvozo.puff;

import java.io.File;

public class PuffBean {
    private final String module;
    private final String filePath;
    private final PuffFileType puffFileType;
    private final PuffOption puffOption;
    private long writeBytes;

    public PuffBean(String module, String filePath, PuffOption puffOption) {
        this(module, filePath, null, puffOption);
    }

    public PuffBean(String module, String filePath, PuffFileType puffFileType, PuffOption puffOption) {
        this.module = module;
        this.filePath = filePath;
        this.puffFileType = puffFileType;
        this.puffOption = puffOption;
    }

    public String getModule() {
        return module;
    }

    public String getFilePath() {
        return filePath;
    }

    public PuffFileType getPuffFileType() {
        return puffFileType;
    }

    public PuffOption getPuffOption() {
        return puffOption;
    }

    public long getFileSize() {
        return filePath == null ? 0 : new File(filePath).length();
    }

    /** Bytes of the file already sent by a chunked upload. */
    public synchronized long getWriteBytes() {
        return writeBytes;
    }

    public synchronized void addWriteBytes(long bytes) {
        writeBytes += bytes;
    }

    public synchronized boolean isUploadComplete() {
        return writeBytes >= getFileSize();
    }

    /** The share of the file sent, 0 to 1. */
    public synchronized double getProgress() {
        long size = getFileSize();
        return size <= 0 ? 0 : Math.min(1.0, (double) writeBytes / size);
    }

    public synchronized void reset() {
        writeBytes = 0;
    }

    /** The file's own extension where the option keeps it, else the type's suffix. */
    public String getFileSuffix() {
        int dot = filePath == null ? -1 : filePath.lastIndexOf('.');
        boolean keep = puffOption != null && puffOption.isKeepSuffix();
        if ((keep || puffFileType == null) && dot >= 0 && dot > filePath.lastIndexOf('/')) {
            return filePath.substring(dot + 1);
        }
        return puffFileType != null ? puffFileType.getSuffix() : "";
    }

    @Override
    public String toString() {
        return module + ":" + filePath;
    }
}
