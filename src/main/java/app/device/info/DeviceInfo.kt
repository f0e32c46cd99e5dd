package app.device.info

import android.app.ActivityManager
import android.content.Context
import android.view.Display
import android.view.WindowManager
import java.io.File

/**
 * Device information. The memory related information is the TOTAL memory reported by the android system,
 * not the available (free) one.
 */
class DeviceInfo(context: Context) {

    private val context: Context
    private val display: Display

    /**
     * Number of available processors.
     */

    val cpuCount: Int
        get() = Runtime.getRuntime().availableProcessors()

    /**
     * Total memory (in bytes).
     */

    val totalMemory: Long
        get() {
            val info = ActivityManager.MemoryInfo()
            // A null ActivityManager yields 0, so totalMemoryMb also reads 0.0.
            return (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?)?.run {
                getMemoryInfo(info)
                info.totalMem
            } ?: 0L
        }

    /**
     * Total memory (in mb).
     */

    val totalMemoryMb: Float
        get() = bytesToMb(totalMemory)

    init {
        this.context = context
        this.display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).getDefaultDisplay()
    }

    fun bytesToMb(bytes: Long): Float {
        // This uses binary megabytes, so 3221225472 bytes gives 3072.0.
        return bytes.toFloat() / (1024 * 1024)
    }

    companion object {

        private val androidDataDir: File

        init {
            // Uses the ANDROID_DATA environment variable, falling back to /data when it is unset.
            androidDataDir = getEnvDir("ANDROID_DATA", "/data")
        }

        private fun getEnvDir(varName: String, defaultPath: String): File {
            val path = System.getenv(varName)
            return File(path ?: defaultPath)
        }
    }
}
