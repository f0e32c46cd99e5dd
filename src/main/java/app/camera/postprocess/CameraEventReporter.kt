/*
 * Builds analytics event maps from the shared PictureData singleton and sends them through
 * EventReporter. reportCaptureTime reads the timer keyed "camera_capture_time" from
 * DurationTracker, so that timer must be started elsewhere before it is called. The timer is reset
 * at the end of every call.
 */
package app.camera.postprocess

import android.annotation.SuppressLint
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.analytics.EventType
import com.renvozo.library.uxkit.util.codingUtil.DurationTracker
import com.renvozo.mtxx.global.config.AppConfig
import com.renvozo.pushagent.bean.ModelAdaptStrategy
import camera.effect.PictureData
import toast.ToastUtil
import java.util.HashMap
import java.util.Locale

/**
 * Responsible for collecting and reporting camera-related analytics:
 * - cancel/discard report
 * - capture time duration report
 */
class CameraEventReporter(private val isScreenShot: Boolean) {

    @SuppressLint("MissingBraces")
    fun reportPhotoDiscard() {
        val map = HashMap<String, String>(1)
        // Picks the first label when no sticker is applied, when the applied one is wild material,
        // or when this is a screenshot. Only a non-wild sticker on a real capture gets the second
        // label.
        val value = if (PictureData.getInstance().galtaRenApplied.value == null || PictureData.getInstance().galtaRenApplied.value.isWildMaterial || isScreenShot) {
            "无"
        } else {
            "有"
        }
        map["是否使用贴纸"] = value
        EventReporter.onEvent("camera_photodiscard", map)
    }

    fun reportCaptureTime() {
        val duration = DurationTracker.stop("camera_capture_time")
        if (duration > 0) {
            val map = HashMap<String, String>(5)
            // Durations are bucketed. For example, 1234 ms gives multiple 123 and the text
            // "1230毫秒", and 5 ms gives multiple 0 and falls to "<10毫秒". Anything above 2000 ms
            // collapses into a single bucket.
            if (duration > 2000) {
                map["时长"] = "大于2秒"
            } else {
                val multiple = (duration * 0.1f).toInt()
                if (multiple > 0) {
                    val scope = String.format(Locale.US, "%d0毫秒", multiple)
                    map["时长"] = scope
                } else {
                    map["时长"] = "<10毫秒"
                }
            }
            // The scheme reported here depends only on whether PictureData holds capture data. The
            // toast below reads ModelAdaptStrategy instead.
            map["拍照方案"] =
                if (PictureData.getInstance().data != null) "拍照" else "截屏"
            EventReporter.onEvent("camera_capture_time", map, EventType.AUTO)

            // The on-screen timing toast appears only when AppConfig.isNotRestricted() is true and
            // no sticker is applied.
            if (AppConfig.isNotRestricted()) {
                if (PictureData.getInstance().galtaRenApplied.value == null) {
                    val currentAdaptStrategyInCamera = ModelAdaptStrategy.takePicByCaptureOneFrame()
                    val msg = "" + (if (currentAdaptStrategyInCamera) "截屏方案, " else "拍照方案, ") + String.format(
                        Locale.US,
                        "拍照跳转耗时: %d毫秒",
                        duration
                    )
                    ToastUtil.showLongToast(msg)
                }
            }
        }
        // Runs even when duration is 0 or negative, so the next capture starts from a cleared
        // timer.
        DurationTracker.reset("camera_capture_time")
    }
}
