/*
 * Supplies Glide with GIF frame loaders: build returns a new GifFrameModelLoader on every call,
 * and teardown has nothing to release.
 */
package gifframe

import android.graphics.Bitmap
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

class GifFrameModelLoaderFactory : ModelLoaderFactory<GifFrameDataModel, Bitmap> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GifFrameDataModel, Bitmap> {
        return GifFrameModelLoader()
    }

    override fun teardown() {
    }

}
