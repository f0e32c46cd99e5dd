/*
 * Extends PipelineCallback with a factory for an EXIF user-comment manager tied to a given
 * pipeline.
 */
package com.renvozo.image_process;

import com.renvozo.core.MTExifCore.MTExifUserCommentManager;

public interface ExifPipelineCallback extends PipelineCallback {
    MTExifUserCommentManager createExifCommentManager(ImageProcessPipeline pipeline);
}
