/*
 * Copies the content behind a Uri into a file at the given path through buffered streams, and
 * returns true only if the copy loop ended without an I/O error and the output flushed. The
 * finally block closes whichever of the input and output streams were opened.
 */
package com.renvozo.util;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

/**
 * 将 Uri 指向的内容拷贝到指定路径的文件中
 */
public class UriFileCopier {

    public static boolean copyUriToFile(Context context, Uri uri, String absoluteDstPath) {
        // A null Uri returns false before any file is created.
        if (uri == null) {
            return false;
        }

        File dstFile = null;
        InputStream input = null;
        BufferedInputStream inputBuffer = null;
        FileOutputStream out = null;
        BufferedOutputStream outputBuffer = null;

        boolean result = false;
        try {
            dstFile = new File(absoluteDstPath);
            input = context.getContentResolver().openInputStream(uri);
            byte[] buffer = new byte[8 * 1024];
            // false means any existing file at the path is truncated and overwritten, not appended
            // to.
            out = new FileOutputStream(dstFile, false);
            outputBuffer = new BufferedOutputStream(out);

            int count = 0;
            inputBuffer = new BufferedInputStream(input);
            while ((count = inputBuffer.read(buffer, 0, buffer.length)) != -1) {
                outputBuffer.write(buffer, 0, count);
            }

            // Set only after the whole stream was read; an exception on the way leaves result
            // false.
            result = dstFile.exists();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (dstFile != null) {
                result = result && dstFile.exists();
            }

            // Closing the buffered stream also closes the stream it wraps, so the raw input is
            // closed directly only when no buffer was made.
            if (null != inputBuffer) {
                try {
                    inputBuffer.close();
                } catch (IOException ex) {
                }
            } else if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }


            // Buffered bytes reach the file only on flush, so a failure here marks the copy as
            // failed even though the file exists.
            if (outputBuffer != null) {
                try {
                    outputBuffer.flush();
                    outputBuffer.close();
                } catch (IOException e) {
                    result = false;
                }
            } else if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
        }
        return result;
    }
}
