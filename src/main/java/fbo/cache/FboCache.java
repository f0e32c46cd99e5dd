package fbo.cache;

import gltexture.Fbo;

/**
 * <p> Fbo缓存池</p>
 */
public interface FboCache {

    /**
     * 回收Fbo
     *
     * @param fbo
     */
    void recycle(Fbo fbo);

    /**
     * 获取Fbo
     *
     * @param width
     * @param height
     * @return Fbo
     */
    Fbo getFbo(int width, int height);

    /**
     * 清空所有Fbo
     *
     */
    void clear();
}
