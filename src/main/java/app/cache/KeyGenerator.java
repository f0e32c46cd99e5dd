/*
 * Declares how a cache key is derived from a uid and a file.
 */
package app.cache;

import java.io.File;

public interface KeyGenerator {
    public String generateKey(String uid, File file);
}
