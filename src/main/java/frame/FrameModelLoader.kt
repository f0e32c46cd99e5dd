/*
 * Glide loader for FrameDataModel: each load gets a fresh FrameDataFetcher, keyed by the model
 * itself.
 */
package frame

import android.graphics.Bitmap
import android.text.TextUtils
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey

/**
 * 视频模型加载器
 *
 *
 */
class FrameModelLoader : ModelLoader<FrameDataModel, Bitmap> {

    override fun buildLoadData(model: FrameDataModel, width: Int, height: Int, options: Options): ModelLoader.LoadData<Bitmap> {
        return ModelLoader.LoadData(ObjectKey(model), FrameDataFetcher(model))
    }

    override fun handles(model: FrameDataModel): Boolean {
        // Models with an empty path or a negative time are declined, which leaves them to other
        // registered loaders.
        return !TextUtils.isEmpty(model.path) && model.timeMs >= 0
    }
}
