/*
 * Pools Fbos by texture width and height so that later requests of the same size reuse recycled
 * ones. recycle appends to the pool for its size, getFbo takes the oldest entry or creates a new
 * Fbo when the pool is empty, and clear releases every pooled Fbo.
 */
package fbo.cache;

import androidx.annotation.Nullable;

import com.renvozo.library.camera.util.CameraLog;

import gltexture.Fbo;
import gltexture.FboFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p> Fbo缓存池,按宽高缓存Fbo</p>
 *
 * @see FboSizeCacheWrap
 */
public class FboTextureCache implements FboCache {

    /**
     * Maps the size string from keyFor to a first-in, first-out queue of free Fbos.
     */
    private final HashMap<String, ArrayDeque<Fbo>> fboPools = new HashMap<>(16);

    private class CacheKey {
        private int width;
        private int height;
        private String key;

        private CacheKey(int width, int height) {
            this.width = width;
            this.height = height;
            // The key is the two numbers joined by an "x". For example, 720x1280 gives
            // "720x1280".
            this.key = "" + width + "x" + height;
        }
    }

    private ArrayList<CacheKey> keys = new ArrayList<>(4);

    /**
     * Returns the same string for a size already seen, searching newest first, so repeated calls
     * do not build a new string; an unseen size gets a new entry.
     */
    private String keyFor(int width, int height) {
        for (int i = keys.size() - 1; i >= 0; i--) {
            CacheKey key = keys.get(i);
            if (key.width == width && key.height == height) {
                return key.key;
            }
        }
        CacheKey key = new CacheKey(width, height);
        keys.add(key);
        return key.key;
    }

    @Override
    public void recycle(Fbo fbo) {
        if (fbo == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.d("MTFboTextureCache", "recycle fbo is null!");
            }
            {
                return;
            }
        }
        String key = keyFor(fbo.getTextureWidth(), fbo.getTextureHeight());
        ArrayDeque<Fbo> fbos = fboPools.get(key);
        if (fbos == null) {
            fbos = new ArrayDeque<>();
            fboPools.put(key, fbos);
        }
        fbos.addLast(fbo);
    }

    @Override
    @Nullable
    public Fbo getFbo(int width, int height) {
        // Zero or negative sizes are logged and return null rather than creating an Fbo.
        if (width <= 0 || height <= 0) {
            if (CameraLog.isEnabled()) {
                CameraLog.e("MTFboTextureCache", "getFboTexture error! width:" + width + " height:" + height);
            }
            return null;
        }
        String key = keyFor(width, height);
        ArrayDeque<Fbo> poolTexture = fboPools.get(key);
        // An unseen size gets an empty queue that is not stored, so the request falls through to
        // creating a new Fbo.
        if (poolTexture == null) {
            poolTexture = new ArrayDeque<>(4);
        }
        if (poolTexture.isEmpty()) {
            return FboFactory.create(width, height);
        } else {
            return poolTexture.removeFirst();
        }
    }

    @Override
    public void clear() {
        if (CameraLog.isEnabled()) {
            CameraLog.d("MTFboTextureCache", "clear");
        }
        for (Map.Entry<String, ArrayDeque<Fbo>> entry : fboPools.entrySet()) {
            ArrayDeque<Fbo> queue = entry.getValue();
            if (queue == null || queue.isEmpty()) {
                continue;
            }
            Iterator<Fbo> fboIterator = queue.iterator();
            while (fboIterator.hasNext()) {
                final Fbo fbo = fboIterator.next();
                fbo.getTexture().release();
                fbo.detachTexture();
                fbo.release();
                fboIterator.remove();
            }
        }
        // Emptied queues stay in the map; keyFor later rebuilds equal strings, which still match
        // those entries.
        keys.clear();
    }
}
