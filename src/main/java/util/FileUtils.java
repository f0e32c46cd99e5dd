/*
 * File helpers: existence checks, MD5 hex digests, stream copies with an optional byte limit, and
 * deletion that can first rename a target to a name with a timestamp suffix. Exceptions from
 * copying, checked ones included, are rethrown unchanged through rethrow, so callers can see an
 * IOException without any throws clause. copyFile and copyAndClose close both streams themselves.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

	/** True when path names an existing file; false for null or empty. */
	public static boolean isFileExists(String path) {
		return path != null && !path.isEmpty() && new File(path).isFile();
	}

	private static String toHex(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		int len = bytes.length;
		for (int i = 0; i < len; i++) {
			// Each byte becomes two lowercase hex digits, so a 16-byte MD5 digest gives 32
			// characters.
			buffer.append(String.format("%02x", bytes[i]));
		}
		return buffer.toString();
	}

	public static String md5(String msg) {
		try {
			// Hashes the string's bytes in the platform default charset.
			return toHex(MessageDigest.getInstance("MD5").digest(msg.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final void copy(InputStream in, OutputStream out) {
		copyLimited(in, out, -1);
	}

	public static final void copyLimited(InputStream in, OutputStream out, int limit) {
		try {
			// -1 means no limit; any other value caps the total bytes written.
			if (limit == -1) {
				byte[] buffer = new byte[8192];
				for (;;) {
					int rd = in.read(buffer);
					if (rd == -1) break;
					out.write(buffer, 0, rd);
				}
			}
			else {
				byte[] buffer = new byte[8192];
				int bufferSize = Math.min(limit, 8192);
				long totalRead = limit;
				for (;;) {
					int rd = in.read(buffer, 0, bufferSize);
					if (rd == -1) break;
					// Once a read covers the remaining quota, only that quota is written and the
					// rest of the read is discarded; e.g. limit 10000 writes 8192 and then 1808
					// bytes, and limit 0 writes nothing.
					if (totalRead <= rd) {
						out.write(buffer, 0, (int)totalRead);
						break;
					}
					else {
						out.write(buffer, 0, rd);
						totalRead -= rd;
					}
				}
			}
			out.flush();
		} catch (Throwable e2) {
			throw rethrow(e2);
		}
	}

	public static void copyFile(File from, File to) {
		try {
			FileInputStream in = new FileInputStream(from);
			FileOutputStream out;
			try {
				out = new FileOutputStream(to);
			} catch (Throwable e) {
				// Closes the input when the output cannot be opened, then rethrows.
				in.close();
				throw e;
			}
			copyAndClose(in, out);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public static void copyAndClose(InputStream in, OutputStream out) {
		try {
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Recursive mode deletes a directory with its contents; non-recursive mode keeps the directory
	 * but deletes every child fully, renaming each first. delForMe sends a file through deleteFast
	 * and renames a directory before emptying it.
	 */
	public static boolean delete(File file, boolean recursive, boolean delForMe) {
		if (file == null || !file.exists()) return false;
		if (file.isFile()) {
			if (!delForMe) {
				return file.delete();
			} else {
				// After deleteFast the file no longer exists under this name, so the directory
				// branch is skipped and true is returned whatever deleteFast reported.
				FileUtils.deleteFast(file);
			}
		}
		if (file.isDirectory()) {
			if (recursive) {
				if (delForMe) {
					File renamed = new File(file.getAbsolutePath() + System.currentTimeMillis());
					file.renameTo(renamed);
					file = renamed;
				}
				File[] files = file.listFiles();
				if (files != null && files.length > 0) {
					for (File child : files) {
						delete(child, true, false);
					}
				}
				file.delete();
			} else {
				File[] files = file.listFiles();
				if (files != null && files.length > 0) {
					for (File child : files) {
						delete(child, true, true);
					}
				}
			}
		}
		// Only a plain file deleted without delForMe reports File.delete's result; every other
		// existing target returns true.
		return true;
	}

	public static boolean deleteFast(File file) {
		if (file == null || !file.exists()) return false;
		// The current millisecond count is appended to the path, and the deletion then targets
		// that new name.
		File renamed = new File(file.getAbsolutePath() + System.currentTimeMillis());
		file.renameTo(renamed);
		return renamed.delete();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

	/** True for a non-empty path of an existing file or directory. */
	public static boolean exists(String path) {
		return path != null && path.length() > 0 && new File(path).exists();
	}

	/**
	 * Same as exists, so directories count too, unlike isFileExists.
	 */
	public static boolean isFileExist(String path) {
		return exists(path);
	}

	/** The last part of the path, after its last separator. */
	public static String getFileName(String path) {
		return path == null ? null : new File(path).getName();
	}
}
