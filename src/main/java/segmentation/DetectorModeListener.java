/*
 * Pipeline feature that reports which segmentation result it needs and receives the frame buffer
 * texture id and size for it; SegmentDetector polls the need methods every frame.
 */
package segmentation;

import app.player.base.Feature;

public interface DetectorModeListener extends Feature {

    void setEnabled(boolean enabled);

    boolean needsFlowInit();

    void initFlow(int textureId, int width, int height);

    boolean needsTextureInit();

    void initTexture(int textureId, int width, int height);

    boolean needsMaskInit();

    void initMask(int maskTextureId, int texWidth, int texHeight);

    boolean needsOutputInit();

    void initOutput(int outTextureId, int texWidth, int texHeight);
}
