/*
 * Prepares a list of file entries by zipping some of them and then keeping only their last bytes.
 * compressFiles handles the entries in list order and checks the canceller before each one.
 * Entries flagged by g() are zipped into "<name>.zip" beside the source, either natively through
 * DataProcessor or with zipFile. That zip is then cut down to c() bytes. Other entries are cut
 * down in place to c() bytes. Each new file replaces its entry in the caller's list and is added
 * to the returned list, so the input list is changed as a side effect.
 */
package apm.util;

import com.renvozo.library.optimus.apm.DataProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import task.TaskCanceller;

public class ApmFileCompressor {

    /**
     * Writes source into a new zip at zipFilePath that holds one entry named fileName. An
     * IOException is only printed, so the caller gets no signal and may be left with a partial zip
     * or none at all.
     */
    private static void zipFile(File source, String zipFilePath, String fileName) {
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(zipFilePath);
            // Closing zipOut also closes the FileOutputStream it wraps, so that stream needs no
            // close of its own.
            try (ZipOutputStream zipOut = new ZipOutputStream(outputStream);
                 FileInputStream fileInputStream = new FileInputStream(source)) {
                zipOut.putNextEntry(new ZipEntry(fileName));
                final byte[] buf = new byte[1024];
                int len;
                while ((len = fileInputStream.read(buf)) > 0) {
                    zipOut.write(buf, 0, len);
                }
                zipOut.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when inputFiles is null or when the task is cancelled. Otherwise it returns
     * only the new files, in entry order. canceller must not be null. Skipped entries keep their
     * original value in inputFiles.
     */
    public static List<File> compressFiles(List<com.renvozo.library.optimus.apm.File.a_2> inputFiles, boolean isNative, TaskCanceller canceller) {
        if (inputFiles == null) return null;
        List<File> outputFiles = new ArrayList<>(inputFiles.size());
        com.renvozo.library.optimus.apm.File.a_2 inputFile;
        File outputFile;
        File outDstFile;
        for (int index = 0; index < inputFiles.size(); index++) {
            // A cancel between entries returns null, but files already produced stay on disk and
            // earlier entries in inputFiles stay replaced.
            if (canceller.isCanceled()) {
                if (ApmLog.isEnabled()) {
                    ApmLog.debug("compressApmFile cancel!");
                }

                return null;
            }

            inputFile = inputFiles.get(index);
            if (inputFile == null) continue;

            // Without the zip flag, a non-positive trim size would make trimFile return the source
            // unchanged, so there is nothing to produce.
            if (!inputFile.g() && inputFile.c() <= 0) continue;

            outputFile = inputFile.a();

            if (outputFile == null || (!outputFile.exists())) continue;

            if (inputFile.g()) {
                String filename = outputFile.getName();
                // For example, "trace.log" in "/data/x" gives "/data/x/trace.log.zip", written
                // next to the source.
                File offsetDst = new File(outputFile.getParentFile().getAbsolutePath(), filename + ".zip");

                if (isNative) {
                    // A native failure is only logged. The trim step below then decides from
                    // whether the zip exists.
                    if (!DataProcessor.compressFile(outputFile.getAbsolutePath(), offsetDst.getAbsolutePath(), filename)) {
                        if (ApmLog.isEnabled()) {
                            ApmLog.error("compress by native failed");
                        }
                    }
                } else {
                    zipFile(outputFile, offsetDst.getAbsolutePath(), filename);
                }

                // With delete set, the full zip is removed once a trimmed "tirm_" copy exists.
                // When c() is 0 or less, the zip is kept whole and still reported, because it is a
                // different object from outputFile.
                outDstFile = trimFile(inputFile.c(), offsetDst, true);
            } else {
                outDstFile = trimFile(inputFile.c(), outputFile, false);
            }

            // This is a reference comparison. trimFile returns the same srcFile object when
            // nothing was trimmed, so an untrimmed non-zip result is dropped here.
            if (outDstFile != null && outDstFile != outputFile && outDstFile.exists()) {
                // The replacement entry keeps d() from the old entry and points at the new file.
                inputFiles.set(index, new com.renvozo.library.optimus.apm.File.a_2(inputFile.d(), outDstFile));
                outputFiles.add(outDstFile);
            }
        }

        return outputFiles;
    }

    @SuppressWarnings("all")
    private static File trimFile(long trimSize, File srcFile, boolean deleteSrcFileOnCompleted) {
        if (trimSize <= 0 || !srcFile.exists()) {
            return srcFile;
        }

        RandomAccessFile in = null;
        FileOutputStream out = null;

        File trimFile = null;
        boolean failed = false;
        try {
            if (trimSize >= srcFile.length()) {
                if (ApmLog.isEnabled()) {
                    ApmLog.debug("trimSize large than srcFileSize " + trimSize);
                }

                return srcFile;
            }

            in = new RandomAccessFile(srcFile, "r");
            // Example: a 10,000-byte file with trimSize 4,000 gives skip 6,000, so bytes 6,000 to
            // 9,999 are copied.
            long skip = in.length() - trimSize;

            if (skip < 0) {
                skip = 0;
            }

            in.seek(skip);

            String fileName = srcFile.getName();
            trimFile = new File(srcFile.getParentFile().getAbsolutePath(), "tirm_" + fileName);
            out = new FileOutputStream(trimFile);

            byte[] buffer = new byte[8192];
            int read = 0;
            while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, read);
            }

        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A failed copy deletes any partial output so that the caller gets the source back.
        if (failed && trimFile != null) {
            trimFile.delete();
            trimFile = null;
        }

        if (trimFile != null && trimFile.exists()) {
            if (ApmLog.isEnabled()) {
                ApmLog.debug("tirm file to " + trimSize);
            }

            // The source is deleted only after a successful copy, so data is never lost if
            // trimming fails.
            if (deleteSrcFileOnCompleted) {
                srcFile.delete();
            }

            return trimFile;
        }

        if (ApmLog.isEnabled()) {
            ApmLog.debug("failed , tirm file to " + trimSize);
        }

        return srcFile;
    }
}
