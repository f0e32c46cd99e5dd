package kr;

import constants.FileConstants;

import java.io.File;

/**
 * The working folders of the edit procedures (undo caches and results), one a tool, under the
 * process folder.
 */
public class ProcedureConstants {
    public static final String HAIR = FileConstants.PROCESS_DIR + File.separator + "hair";
    public static final String STICKER = FileConstants.PROCESS_DIR + File.separator + "sticker";
}
