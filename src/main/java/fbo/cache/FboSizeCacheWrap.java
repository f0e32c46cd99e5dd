/*
 * Wraps another cache so that only Fbos whose size was registered through addSize are handed back
 * to it for reuse; Fbos of other sizes are released at recycle time. Lookups always go to the
 * delegate.
 */
package fbo.cache;

import androidx.annotation.NonNull;

import com.renvozo.library.camera.util.CameraLog;

import geometry.FboSize;
import gltexture.Fbo;

import java.util.HashSet;

/**
 * 根据Size判断是否对Fbo进行缓存，可结合{@link FboTextureCache}进行使用，不可独立使用。
 *
 */
public class FboSizeCacheWrap implements FboCache {
    /**
     * 只有特定的尺寸fbo才会进行缓存,其它的将直接Disable
     */
    private final HashSet<FboSize> sizeSet = new HashSet<>();
    /**
     * Reused for every recycle lookup, with its width and height overwritten each time, so no key
     * object is allocated per call.
     */
    private final FboSize tempKey = new FboSize();

    private FboCache delegate;

    public FboSizeCacheWrap(@NonNull FboCache delegate) {
        this.delegate = delegate;
    }

    @Override
    public void recycle(Fbo fbo) {
        if (fbo == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.d("MTFboSizeCacheWrap", "recycle fbo is null!");
            }
            {
                return;
            }
        }
        final FboSize key = tempKey;
        key.width = fbo.getTextureWidth();
        key.height = fbo.getTextureHeight();
        if (!sizeSet.contains(key)) {
            // An unregistered size is freed at once: the texture is released and detached, then
            // the Fbo itself is released.
            fbo.getTexture().release();
            fbo.detachTexture();
            fbo.release();
        } else {
            delegate.recycle(fbo);
        }
    }

    @Override
    public Fbo getFbo(int width, int height) {
        return delegate.getFbo(width, height);
    }

    public void addSize(int width, int height) {
        sizeSet.add(new FboSize(width, height));
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    public void clearSizes() {
        sizeSet.clear();
    }
}
