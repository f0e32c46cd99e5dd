/*
 * Wraps a single file, creating it and its parent directories on construction if they are missing,
 * and reads or writes it as bytes, as text in a chosen charset, or through an appending
 * PrintWriter. Each read or write opens and closes its own stream. mLastModified is refreshed
 * after writes made through this object, so the change watcher can tell those writes apart from
 * outside ones. registerWatchChange watches the file for modifications and, after a 3000 ms
 * debounce on the JobEngine scheduler, calls the listener when the timestamp differs from
 * mLastModified. IOExceptions are rethrown unchanged, without being wrapped, even though the
 * methods declare none.
 */
package com.renvozo.library.analytics.sdk.io;

import android.os.FileObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.renvozo.library.analytics.sdk.job.JobEngine;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;
import com.renvozo.library.analytics.sdk.utils.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * 文件操作辅助类
 *
 */
@WorkerThread
public class FileHelper {
    /**
     * The debounce delay in milliseconds between the last modify event and the listener callback.
     */
    private static final int WATCH_DELAY = 3000;
    private static final String TAG = "FileHelper";

    private final File mFile;
    private long mLastModified;
    private FileObserver mFileObserver;
    private static final String DEFAULT_CHARSET = "UTF-8";
    private OnFileChangedListener mOnFileChangedListener;
    private final Runnable mOnFileChangeDelayRunnable = new Runnable() {
        @Override
        public void run() {
            final OnFileChangedListener onFileChangedListener = mOnFileChangedListener;
            if (onFileChangedListener != null) {
                // The stored time is updated before the listener runs. A later event that sees the
                // same timestamp then does not report the change a second time.
                if (mFile.lastModified() != mLastModified) {
                    mLastModified = mFile.lastModified();
                    onFileChangedListener.onFileChanged(FileHelper.this);
                }
            }
        }
    };

    public FileHelper(@NonNull String filePath) {
        this(new File(filePath));
    }

    public FileHelper(@NonNull File parent, @NonNull String fileName) {
        this(new File(parent, fileName));
    }

    public FileHelper(@NonNull File file) {
        mFile = file;
        // Failure to create the directory or the file is only logged. The object is still built,
        // and later reads or writes then throw.
        if (!file.exists()) {
            File fileParent = file.getParentFile();
            if (!fileParent.exists() && !fileParent.mkdirs()) {
                TeemoLog.e(TAG, "Failed mkdirs:" + fileParent.getAbsolutePath());
            }
            try {
                if (!file.createNewFile()) {
                    TeemoLog.e(TAG, "Failed createNewFile:" + file.getAbsolutePath());
                }
            } catch (IOException e) {
                e.printStackTrace();
                TeemoLog.e(TAG, "Failed createNewFile io error:%s %s", file.getAbsolutePath(), e.getMessage());
            }
        }
        // File.lastModified returns 0 if the file still does not exist.
        mLastModified = file.lastModified();
    }

    public long getLastModified() {
        return mLastModified;
    }

    public String getAbsolutePath() {
        return mFile.getAbsolutePath();
    }

    public void writeBytes(byte[] bytes) {
        OutputStream out;
        try {
            out = new FileOutputStream(mFile);
            try {
                out.write(bytes);
            } finally {
                IoUtil.close(out);
                // The timestamp is refreshed in finally, so it matches the file even after a
                // failed write. Without this step, our own write would look like an outside change
                // to the watcher.
                mLastModified = mFile.lastModified();
            }
        } catch (FileNotFoundException e) {
            throw handleIoFileNotFoundException(e);
        } catch (IOException e) {
            throw handleIoException(e);
        }
    }

    public byte[] readBytes() {
        InputStream in;
        try {
            in = new FileInputStream(mFile);
            return readAllBytesAndClose(in);
        } catch (FileNotFoundException e) {
            throw handleIoFileNotFoundException(e);
        } catch (IOException e) {
            throw handleIoException(e);
        }
    }

    private byte[] readAllBytesAndClose(InputStream in) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            IoUtil.copy(in, outputStream);
            return outputStream.toByteArray();
        } finally {
            IoUtil.close(in);
        }
    }

    public void overlay(FileHelper fileHelper) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(fileHelper.mFile);
            // This truncates the file and replaces its contents with a copy of the other helper's
            // file.
            out = new FileOutputStream(mFile);
            IoUtil.copy(in, out);
            mLastModified = mFile.lastModified();
        } catch (FileNotFoundException e) {
            throw handleIoFileNotFoundException(e);
        } catch (IOException e) {
            throw handleIoException(e);
        } finally {
            IoUtil.close(in, out);
        }
    }

    public void writeChars(String charset, CharSequence src, boolean append) {
        try {
            // When append is false the file is truncated. When it is true, the text is added at
            // the end.
            writeAllCharsAndClose(new OutputStreamWriter(new FileOutputStream(mFile, append), charset), src);
        } catch (FileNotFoundException e) {
            throw handleIoFileNotFoundException(e);
        } catch (IOException e) {
            throw handleIoException(e);
        } finally {
            // As in writeBytes, the timestamp is refreshed whether or not the write succeeded.
            mLastModified = mFile.lastModified();
        }
    }

    private void writeAllCharsAndClose(Writer writer, CharSequence cs) {
        try {
            writer.append(cs);
        } catch (IOException e) {
            throw handleIoException(e);
        } finally {
            IoUtil.close(writer);
        }
    }

    public String readChars(String charset) {
        try {
            return readAllCharsAndClose(new InputStreamReader(new FileInputStream(mFile), charset));
        } catch (FileNotFoundException e) {
            throw handleIoFileNotFoundException(e);
        } catch (IOException e) {
            throw handleIoException(e);
        }
    }

    private String readAllCharsAndClose(Reader reader) {
        try {
            return readAllChars(reader);
        } finally {
            IoUtil.close(reader);
        }
    }

    private String readAllChars(Reader reader) {
        try {
            // The file is read in 4096-char chunks until read returns -1. An empty file gives "".
            char[] buf = new char[4096];
            final StringBuilder builder = new StringBuilder();
            while (true) {
                int len = reader.read(buf);
                if (len == -1) {
                    break;
                }
                builder.append(buf, 0, len);
            }
            return builder.toString();
        } catch (IOException e) {
            throw handleIoException(e);
        }
    }

    public void writeUtf8(CharSequence src) {
        writeChars(DEFAULT_CHARSET, src, false);
    }

    public void appendUtf8(CharSequence src) {
        writeChars(DEFAULT_CHARSET, src, true);
    }

    public String readUtf8() {
        return readChars(DEFAULT_CHARSET);
    }


    @Nullable
    public PrintWriter getPrintWriter() {
        PrintWriter printWriter = null;
        try {
            // The writer appends, flushes on println, and must be closed by the caller. Writes
            // made through it do not refresh mLastModified, so a registered listener sees them as
            // changes. It returns null if the file cannot be opened.
            FileOutputStream fileOutputStream = new FileOutputStream(mFile, true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            printWriter = new PrintWriter(outputStreamWriter, true);
        } catch (FileNotFoundException e) {
            // 创建FileOutputStream对象时，如果指定的文件无法打开，则抛出该异常
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return printWriter;
    }

    // 不包装，直接将原异常作为非受检异常抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException handleIoFileNotFoundException(FileNotFoundException e) throws T {
        // At each call site T is inferred as RuntimeException, and because generics are erased the
        // cast is never checked, so the original checked exception propagates. Callers write
        // "throw handle...(e)" only to satisfy the compiler's flow analysis; the method never
        // returns.
        throw (T) e;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException handleIoException(IOException e) throws T {
        throw (T) e;
    }

    public interface OnFileChangedListener {
        void onFileChanged(FileHelper fileHelper);
    }

    public void registerWatchChange(OnFileChangedListener onFileChangedListener) {
        // Only the first registration takes effect. Later calls, including any new listener they
        // pass, are ignored.
        if (mFileObserver != null) {
            return;
        }
        mOnFileChangedListener = onFileChangedListener;
        FileObserver fileObserver = new FileObserver(mFile.getAbsolutePath(), FileObserver.MODIFY) {
            @Override
            public void onEvent(int event, @Nullable String path) {
                // This callback runs on the FileObserver's own thread. Removing and then reposting
                // the runnable restarts the 3000 ms delay, so a burst of writes produces a single
                // callback 3 s after the last one.
                if (mLastModified != mFile.lastModified()) {
                    JobEngine.scheduler().remove(mOnFileChangeDelayRunnable);
                    JobEngine.scheduler().post(mOnFileChangeDelayRunnable, WATCH_DELAY);
                }
            }
        };
        fileObserver.startWatching();
        // The stored observer marks registration as done, and the reference keeps the watcher
        // alive.
        mFileObserver = fileObserver;
    }
}
