/*
 * Gives Glide a new FrameModelLoader on every build call; the loaders share no state, so teardown
 * has nothing to release.
 */
package frame

import android.graphics.Bitmap
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

/**
 * 视频模型加载器工厂
 *
 *
 */
class FrameModelLoaderFactory : ModelLoaderFactory<FrameDataModel, Bitmap> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<FrameDataModel, Bitmap> {
        return FrameModelLoader()
    }

    override fun teardown() {
        //do nothing
    }
}
