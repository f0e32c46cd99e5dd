/*
 * Caches whole video files on disk for a player: preload downloads a URL on one background thread
 * into a file named by CacheKeyUtils' key for the URL, and getProxyUrl then hands out a file URI
 * for a cached URL and the URL itself otherwise. Listeners registered per URL are told
 * onCacheReady when a preload succeeds, or at once if the file already exists. After each
 * successful preload the folder is trimmed to maxCacheSize, oldest modification time first.
 */
package download.cache;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.CacheKeyUtils;
import logging.Logger2;

/**
 * The video cache of the process: preloads download a video into the cache folder (named by the
 * URL's MD5), a cached video plays from its file, anything else from its own URL. The folder is kept
 * under maxCacheSize by deleting the least recently written files.
 */
public class VideoProxyCacheManager implements DownloadChecker {

    private final File cacheDir;
    private final long maxCacheSize;
    /**
     * One worker thread: preloads run in order, so a second request for a URL starts after the
     * first has finished and finds it cached.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, List<CacheListener>> listeners = new ConcurrentHashMap<>();

    private VideoProxyCacheManager(File cacheDir, long maxCacheSize) {
        this.cacheDir = cacheDir;
        this.maxCacheSize = maxCacheSize;
        cacheDir.mkdirs();
    }

    private File cacheFile(String url) {
        return new File(cacheDir, CacheKeyUtils.generateKey(url));
    }

    /** The file the URL's video is (or would be) cached in. */
    public File getCacheFile(String url) {
        return cacheFile(url);
    }

    @Override
    public boolean isCached(String url) {
        // Any non-empty file counts as cached; downloads land under another name and are renamed
        // only when whole.
        return !TextUtils.isEmpty(url) && cacheFile(url).length() > 0;
    }

    @Override
    public String getProxyUrl(String url) {
        return isCached(url) ? Uri.fromFile(cacheFile(url)).toString() : url;
    }

    @Override
    public void registerCacheListener(CacheListener listener, String url) {
        if (listener == null || TextUtils.isEmpty(url)) {
            return;
        }
        List<CacheListener> list = listeners.get(url);
        if (list == null) {
            // Copy-on-write, so preload can loop over a URL's listeners while others register or
            // unregister.
            list = new CopyOnWriteArrayList<>();
            listeners.put(url, list);
        }
        list.add(listener);
        // A listener added after the file exists is told right away instead of waiting for a
        // preload.
        if (isCached(url)) {
            listener.onCacheReady();
        }
    }

    @Override
    public void unregisterCacheListener(CacheListener listener, String url) {
        List<CacheListener> list = url == null ? null : listeners.get(url);
        if (list != null) {
            list.remove(listener);
        }
    }

    /** Downloads the request's video in the background unless it is cached already. */
    public void preload(final ProxyRequest request) {
        if (request == null || TextUtils.isEmpty(request.getUrl())) {
            return;
        }
        executor.execute(() -> {
            String url = request.getUrl();
            // An already cached URL skips the download but still trims and notifies, so a repeated
            // preload tells its listeners too.
            if (isCached(url) || download(url, request.getMaxBytes())) {
                trim();
                if (request.getListener() != null) {
                    request.getListener().onCacheReady();
                }
                List<CacheListener> list = listeners.get(url);
                if (list != null) {
                    for (CacheListener listener : list) {
                        listener.onCacheReady();
                    }
                }
            }
        });
    }

    private boolean download(String url, long maxBytes) {
        File target = cacheFile(url);
        // Bytes go to a .download file beside the target; a failed or cut-off transfer deletes it,
        // so the target name holds only a finished file.
        File tmp = new File(cacheDir, target.getName() + ".download");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status outside 200–299 gives up before a byte is written.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            boolean complete;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                // read is taken before the cap is checked: with maxBytes 100000 and full 8192-byte
                // reads, 13 reads make 106496 bytes; the 14th read returns data but the cap stops
                // the loop, so read stays positive.
                while ((read = in.read(buffer)) > 0 && (maxBytes < 0 || total < maxBytes)) {
                    out.write(buffer, 0, read);
                    total += read;
                }
                // The loop reached end of stream only when read is -1 or 0; a stop on the cap
                // leaves it positive, so a video longer than maxBytes is thrown away rather than
                // cached in part.
                complete = read <= 0;
            }
            if (!complete) {
                tmp.delete();
                return false;
            }
            // A failed rename reports false and leaves the .download file in the folder.
            return tmp.renameTo(target);
        } catch (Exception e) {
            Logger2.printStackTrace(e);
            tmp.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Files are sorted by modification time and deleted until the total is at most maxCacheSize;
     * playback does not touch them, so this goes by when they were written.
     */
    private synchronized void trim() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && size > maxCacheSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    /** The file that holds (or will hold) the URL's cached video. */
    public File getCachedFile(String url) {
        return cacheFile(url);
    }

    /**
     * Told as a player of a cached video progresses. This cache downloads whole files ahead, so
     * the playback position does not steer it.
     */
    public void onPlayerProgress(Object player) {
    }

    /** Forgets the URL's listeners and, with deleteFile, deletes its cached file. */
    public void removeCache(String url, boolean deleteFile) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        listeners.remove(url);
        if (deleteFile) {
            cacheFile(url).delete();
        }
    }

    public static class Builder {
        private final Context context;
        private File cacheDir;
        /**
         * Default ceiling of 512 MiB, 536870912 bytes.
         */
        private long maxCacheSize = 512L * 1024 * 1024;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setCacheDir(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public Builder setMaxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public VideoProxyCacheManager build() {
            // Without a folder set, videos go to video-cache under the app's cache directory.
            return new VideoProxyCacheManager(cacheDir != null ? cacheDir : new File(context.getCacheDir(), "video-cache"),
                    maxCacheSize);
        }
    }
}
