/*
 * Glide DataFetcher that produces one video frame as a Bitmap: loadData keeps the callback and
 * hands itself to a new VideoFrameExtractor, which reads the model and reports the bitmap through
 * that callback.
 */
package frame

import android.graphics.Bitmap
import app.async.BackgroundExecutor
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher

class FrameDataFetcher(val model: FrameDataModel) : DataFetcher<Bitmap> {
    var callback: DataFetcher.DataCallback<in Bitmap>? = null
        private set
    private var extractor: VideoFrameExtractor? = null

    override fun cancel() {
        // Cancelling only flips the extractor's flag on a background thread, so an extraction
        // already past its last check still finishes.
        BackgroundExecutor.execute { cancelExtraction(this) }
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }

    override fun getDataClass(): Class<Bitmap> {
        return Bitmap::class.java
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
        this.callback = callback
        extractor = VideoFrameExtractor(model.path)
        extractor?.extractFrame(this)
    }

    override fun cleanup() {}

    companion object {
        private fun cancelExtraction(fetcher: FrameDataFetcher) {
            fetcher.extractor?.cancel()
        }
    }
}
