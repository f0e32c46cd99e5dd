/*
 * Lets Glide load a GifFrameDataModel as a bitmap: only a non-empty path with a non-negative time
 * is handled, and the model itself is the cache key, so path and time both count.
 */
package gifframe

import android.graphics.Bitmap
import android.text.TextUtils
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey

class GifFrameModelLoader : ModelLoader<GifFrameDataModel, Bitmap> {
    override fun handles(model: GifFrameDataModel): Boolean {
        return !TextUtils.isEmpty(model.path)
                && model.timeMs >= 0
    }

    override fun buildLoadData(model: GifFrameDataModel, width: Int, height: Int, options: Options): ModelLoader.LoadData<Bitmap> {
        return ModelLoader.LoadData(ObjectKey(model), GifFrameFetcher(model))
    }


}
