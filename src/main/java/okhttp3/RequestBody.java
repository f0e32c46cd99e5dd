package okhttp3;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import internal.Util;
import okio.BufferedSink;
import okio.ByteString;
import okio.Okio;
import okio.Source;

public abstract class RequestBody {

  /** Returns the Content-Type header for this body. */
  public abstract @Nullable
  MediaType contentType();

  /**
   * Returns the number of bytes that will be written to {@code sink} in a call to {@link #writeTo},
   * or -1 if that count is unknown.
   */
  public long contentLength() {
    return -1;
  }

  /** Writes the content of this request to {@code sink}. */
  abstract public void writeTo(BufferedSink sink) throws IOException;


  /**
   * Returns a new request body that transmits {@code content}. If {@code contentType} is non-null
   * and lacks a charset, this will use UTF-8.
   */
  public static RequestBody create(@Nullable MediaType contentType, String content) {
    // With no media type, UTF-8 is used and the body keeps a null content type.
    Charset charset = Util.UTF_8;
    if (contentType != null) {
      charset = contentType.charset();
      if (charset == null) {
        charset = Util.UTF_8;
        // The media type gets charset=utf-8 appended, so the header names the charset actually
        // used to encode the bytes below.
        contentType = MediaType.d(contentType + "; charset=utf-8");
      }
    }
    byte[] bytes = content.getBytes(charset);
    return create(contentType, bytes);
  }

  /** Returns a new request body that transmits {@code content}. */
  public static RequestBody create(@Nullable final MediaType contentType, final ByteString content) {
    return new RequestBody() {
      @Override
      public @Nullable
      MediaType contentType() {
        return contentType;
      }

      @Override
      public long contentLength() {
        // The length is always known here, so this body never reports -1.
        return content.size();
      }

      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        sink.write(content);
      }
    };
  }

  /** Returns a new request body that transmits {@code content}. */
  public static RequestBody create(@Nullable MediaType contentType, byte[] content) {
    return create(contentType, content, 0, content.length);
  }

  /** Returns a new request body that transmits {@code content}. */
  public static RequestBody create(@Nullable final MediaType contentType, final byte[] content,
                                   final int offset, final int byteCount) {
    if (content == null) throw new NullPointerException("content == null");
    // The range is checked only once, when the body is built. writeTo relies on this check and
    // does not check again.
    Util.checkOffsetAndCount(content.length, offset, byteCount);
    return new RequestBody() {
      @Override
      public @Nullable
      MediaType contentType() {
        return contentType;
      }

      @Override
      public long contentLength() {
        // This reports the slice length, not content.length, because only that slice is written.
        return byteCount;
      }

      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        // The array is not copied. Changes made to it before writing change what is sent.
        sink.write(content, offset, byteCount);
      }
    };
  }

  /** Returns a new request body that transmits the content of {@code file}. */
  public static RequestBody create(@Nullable final MediaType contentType, final File file) {
    if (file == null) throw new NullPointerException("file == null");

    return new RequestBody() {
      @Override
      public @Nullable
      MediaType contentType() {
        return contentType;
      }

      @Override
      public long contentLength() {
        // The file length is read on every call. If the file changes before writeTo, the declared
        // length and the written bytes can differ.
        return file.length();
      }

      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
          source = Okio.source(file);
          sink.writeAll(source);
        } finally {
          // This runs even if writeAll throws. source is still null if opening the file failed.
          Util.closeQuietly(source);
        }
      }
    };
  }
}
