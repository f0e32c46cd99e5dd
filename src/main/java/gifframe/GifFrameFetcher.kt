/*
 * Decodes the GIF at the model's path and hands Glide the frame showing at the model's time, then
 * recycles the drawable.
 */
package gifframe

import android.graphics.Bitmap
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import pl.droidsonroids.gif.GifDrawable

class GifFrameFetcher(
        private val model: GifFrameDataModel
) : DataFetcher<Bitmap> {
    override fun getDataSource(): DataSource = DataSource.LOCAL

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
        val drawable = GifDrawable(model.path)

        val frameNumber = drawable.numberOfFrames
        //取出duration 和time对比找出time所在的frameNum(所在帧时间必须比time小)

        var sum = 0
        var frameNum = 0
        // Frame i is chosen when the running duration sum first exceeds timeMs: with durations
        // 100, 100, 100, a time of 100 or 150 gives frame 1; if the sum never exceeds timeMs,
        // frameNum stays 0.
        for (i in 0 until frameNumber) {
            val frameDuration = drawable.getFrameDuration(i)
            sum += frameDuration
            if (sum > model.timeMs) {
                frameNum = i
                break
            }

        }

        drawable.seekToFrameAndGet(frameNum).run {
            callback.onDataReady(this)
        }
        drawable.recycle()

    }

    override fun cleanup() {
    }

    override fun cancel() {
    }

    override fun getDataClass(): Class<Bitmap> = Bitmap::class.java

}
