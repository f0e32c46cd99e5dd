/*
 * Turns the numeric camera trigger in a CameraConfiguration into a source label, with one set for
 * album imports and one for direct shots, and collapses any such label back to its base group.
 */
package camera2

import com.renvozo.meitupic.camera.configurable.CameraConfiguration
import camera.options.CameraOptions

/**
 * Maps camera triggers and entry names to source labels.
 */
object CameraSourceLabels {
    @JvmStatic
    fun triggerSourceLabel(cameraConfiguration: CameraConfiguration): String {
        // The control value must be a Number or the cast throws; 0 gives the first label, 1 and 2
        // share the second, and anything else falls back.
        return when ((cameraConfiguration.getNonNullControl(CameraOptions.trigger) as Number).toInt()) {
            0 -> "相机相册导入"
            1,
            2 -> "首页加号相册导入"
            else -> "其他"
        }
    }

    @JvmStatic
    fun shootSourceLabel(cameraConfiguration: CameraConfiguration): String {
        return when ((cameraConfiguration.getNonNullControl(CameraOptions.trigger) as Number).toInt()) {
            0 -> "相机直拍"
            1,
            2 -> "首页加号直拍"
            else -> "其他"
        }
    }

    fun normalizeSource(fromActivity: String): String {
        return when (fromActivity) {
            "相机",
            "相机相册导入",
            "相机直拍" -> "相机"
            "首页加号",
            "首页加号相册导入",
            "首页加号直拍" -> "首页加号"
            else -> "其他"
        }
    }
}
