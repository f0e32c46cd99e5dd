/*
 * Single hook through which a caller configures an ImageProcessPipeline.
 */
package com.renvozo.image_process;

public interface PipelineCallback {
    void configure(ImageProcessPipeline pipeline);
}
