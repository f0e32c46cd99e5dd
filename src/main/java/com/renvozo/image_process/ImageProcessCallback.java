/*
 * Receives image state changes and a ready signal that carries an optional pipeline callback and
 * failure recorder.
 */
package com.renvozo.image_process;

import androidx.annotation.Nullable;

import com.renvozo.image_process.types.ImageState;

public interface ImageProcessCallback {
    void onImageState(ImageState state);

    void onPipelineReady(@Nullable PipelineCallback callback, @Nullable FailureRecorder recorder);
}
