// Stand-in for the upload SDK's upload request (outside SDK, no registry serves it): which module
// uploads which file, of which type, with which options.
package com.renvozo.puff;

import java.io.File;

public class PuffBean {
    private final String module;
    private final String filePath;
    private final PuffFileType puffFileType;
    private final PuffOption puffOption;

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
