/*
 * Common contract for segmentation backends: run once per frame into a frame buffer, then release.
 */
package segmentation;

import gltexture.Fbo;
import renderframe.RenderContext;

interface Detector {

    void runSegmentation(RenderContext context, Fbo frameBuffer, boolean dirty, boolean switchCamera, int maxPoints, float smoothRadius, float confidenceThreshold);

    void release();
}
