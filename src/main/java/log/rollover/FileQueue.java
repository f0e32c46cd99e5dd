/*
 * Declares a file-backed message queue: it appends messages, counts and takes files in batches,
 * removes them, and checks batch capacity.
 */
package log.rollover;

import java.io.File;
import java.util.List;

public interface FileQueue {

    int count();

    void add(byte[] msg);

    List<File> files();

    void removeFile(String file);

    List<File> takeFiles(int fileCount);

    void removeFiles(List<File> files);

    boolean isEmpty();

    void clear();

    boolean canAppend(int batchSize, int maxBytesInBatch);

}
