/*
 * Collects per-session timing and size records for image editing into an ImageProcessInfo and logs
 * them. A session begins with startSession on an existing source file, which refreshes the shared
 * DeviceLabel and starts a new action list. Each editing step should call recordProcessedSize
 * before it runs, which starts a timer and notes the image size, and recordAction after it runs,
 * which stops that timer under the same function name and appends one Action. A save action
 * triggers flush and is then removed again. Every public method is synchronized on the single
 * instance, and nothing is recorded while the app performance switch is off.
 */
package com.renvozo.meitupic.monitor

import android.text.TextUtils

import app.bitmap.BitmapUtil
import app.config2.OnOffSwitchConfig
import app.device.info.DeviceInfo
import com.renvozo.core.processor.ImageInfoProcessor
import app.camera.settings.CameraSettings
import com.renvozo.image_process.ImageProcessProcedure
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.codingUtil.DurationTracker
import com.renvozo.mtxx.global.config.AppConfig
import com.renvozo.pug.core.PugLog
import com.renvozo.util.CpuInfo
import math.MathUtils2
import image.cache.QualityCache
import ui.BitmapUtils
import files.FileUtils

import java.io.File

/**
 * The private constructor limits the class to the single instance created lazily through
 * getInstance.
 */
class ImageProcessMonitor private constructor() {
    companion object {
        private const val TAG = "ImageProcessMonitor"
        private var entryExperimentEnabled = false
        private var experimentGroup = -1

        /**
         * SYNCHRONIZED mode ensures that concurrent first calls build the monitor, and with it the
         * DeviceLabel, only once.
         */
        private val instanceLazy: Lazy<ImageProcessMonitor> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ImageProcessMonitor() }

        fun getInstance() = instanceLazy.value

        fun isExperimentEnabled() = entryExperimentEnabled

        fun getExperimentGroup() = experimentGroup

        /**
         * True only when a positive experiment group is set and the experiment is enabled. Their
         * initial values, false and -1, make this false. Each call writes a log line.
         */
        fun isEntryExperiment() = (getExperimentGroup() > 0 && isExperimentEnabled()).also {
            PugLog.recordLevel3Format(TAG, "isEntryExperiment = $it")
        }
    }

    /**
     * 处理过程信息
     */
    private var processInfo: ImageProcessInfo? = null

    /**
     * 处理原图路径
     */
    private var sourcePath: String? = null

    /**
     * 保存取景宽高
     */
    private var processedSize: IntArray? = null

    /**
     * 原图是否纯黑图
     */
    private var originalPureBlack = false

    /**
     * 硬件标签
     */
    private val deviceLabel: ImageProcessInfo.DeviceLabel

    init {
        // Runs once per instance. The DeviceLabel keeps these hardware and quality values, and
        // startSession later updates only gpu, outputQuality and abCode.
        val defaultQuality = QualityCache.getPicQuality().qualityName
        val outputQuality = AppConfig.getInstance().picQuality.qualityName

        // 可用内存动态计量
        val availableMemory = MathUtils2.roundToLong(Runtime.getRuntime().maxMemory() / 1024f / 1024f)

        val deviceInfo = DeviceInfo(BaseApplication.getApplication())
        // The CPU hardware name falls back to an empty string when unknown. The heap limit is
        // converted from bytes to whole megabytes, so 536870912 bytes becomes "512". abCode starts
        // empty until a session sets it.
        deviceLabel = ImageProcessInfo.DeviceLabel(
            CpuInfo.getHardware() ?: "",
            deviceInfo.cpuCount.toString(),
            availableMemory.toString(),
            MathUtils2.roundToLong(deviceInfo.totalMemoryMb).toString(),
            CameraSettings.sGlInfo, defaultQuality, outputQuality, ""
        )
    }

    @Synchronized
    fun startSession(srcPath: String) {
        // Both checks return before any state changes. A failed start therefore leaves the
        // previous session's report in place, and recordAction keeps appending to it.
        if (!OnOffSwitchConfig.isAppPerformanceOpen()) {
            PugLog.recordLevel3Format(TAG, "ImageProcessMonitor switch off!")
            return
        }

        if (!FileUtils.exists(srcPath)) {
            PugLog.recordLevel4Format(TAG, "$srcPath file not exist!")
            return
        }

        this.sourcePath = srcPath

        // Under the experiment, outputQuality holds the group number as text instead of a quality
        // name. The same condition chooses abCode 8058 or 8057.
        if (isEntryExperiment()) {
            deviceLabel.outputQuality = experimentGroup.toString()
        } else {
            deviceLabel.outputQuality = AppConfig.getInstance().picQuality.qualityName
        }
        deviceLabel.gpu = CameraSettings.sGlInfo
        deviceLabel.abCode = if (isEntryExperiment()) "8058" else "8057"

        // A new report with an empty list replaces any earlier one, so actions never carry over
        // between sessions. deviceLabel is the same shared object in every session.
        this.processInfo = ImageProcessInfo(
            "图片处理",
            "metric",
            deviceLabel, ArrayList()
        )

        PugLog.recordLevel1Format(TAG, "initReset " + srcPath)
        PugLog.recordLevel1Format(TAG, this.processInfo!!.toString())
    }

    @Synchronized
    fun recordAction(function: String, materialId: String?, savePath: String?, procedure: ImageProcessProcedure?) {
        // Each value keeps its default unless a branch below determines it: jpg format, no error
        // code, and -1 for sizes and file size.
        var errorCode = ""                      // 察觉到哪里出现问题
        var imgFormat = "jpg"                   // 文件格式
        // The timer started by recordProcessedSize under this function name is stopped before the
        // early returns below, so it is stopped even when no action is recorded.
        var processTime = DurationTracker.stop(function)                    // 处理耗时
        var success = 1                         // 是否成功
        var inputWidth = -1                     // 输入宽高
        var inputHeight = -1
        var outputWidth = -1                    // 输出宽高
        var outputHeight = -1
        var fileSize: Long = -1                 // 输出文件大小

        if (!OnOffSwitchConfig.isAppPerformanceOpen()) {
            PugLog.recordLevel3Format(TAG, "ImageProcessMonitor switch off!")
            return
        }

        // startSession must have succeeded first; otherwise the step is dropped.
        if (this.processInfo == null) {
            PugLog.recordLevel4Format(TAG, "mImageProcessInfo data lost~")
            return
        }

        val isImport = "导入图片" == function
        when {
            isImport -> {
                // Import. Input size and format come from the source file, output size from the
                // pipeline's current bitmap. Success is 0 only when the source file is missing.
                if (FileUtils.exists(sourcePath)) {
                    // 导入成功，记录导入的图片格式，文件大小
                    val imageType = BitmapUtil.getImageTypeFromPath(sourcePath)
                    val size = BitmapUtils.getImageSize(sourcePath)
                    if (!TextUtils.isEmpty(imageType)) {
                        imgFormat = imageType
                    }
                    inputWidth = size[0]
                    inputHeight = size[1]

                    procedure?.mProcessPipeline?.current()?.let { bitmap ->

                        outputWidth = bitmap.width
                        outputHeight = bitmap.height

                        bitmap?.let {
                            // This is the only place originalPureBlack is set. It keeps its value
                            // until the next import, so later steps are compared against the last
                            // imported image.
                            originalPureBlack = ImageInfoProcessor.isPureBlackColor(bitmap);
                            PugLog.recordLevel2Format(TAG, "IMAGE_INPUT mIsOriginalImagePureBlack = $originalPureBlack");
                        }
                    }

                    fileSize = File(sourcePath).length()
                    success = 1
                } else {
                    success = 0
                }
            }
            "保存图片" == function -> {
                // Save. Both sizes come from the saved file, so input and output are reported as
                // equal.
                if (FileUtils.exists(savePath)) {
                    // 保存成功，记录文件大小，记录输出图片的宽高
                    fileSize = File(savePath).length()
                    val size = BitmapUtils.getImageSize(savePath)
                    outputWidth = size[0]
                    outputHeight = size[1]
                    inputWidth = outputWidth
                    inputHeight = outputHeight
                    success = 1
                } else {
                    success = 0
                }
            }
            else -> {
                // Any other step. Output size is the current bitmap's size. Input size is the last
                // size captured by recordProcessedSize, or the output size when none was captured.
                // For example, a crop from 4000x3000 to 3000x3000 reports input 4000x3000 and
                // output 3000x3000.
                procedure?.mProcessPipeline?.current()?.let { bitmap ->

                    outputWidth = bitmap.width
                    outputHeight = bitmap.height
                    if (processedSize != null) {
                        inputWidth = processedSize!![0]
                        inputHeight = processedSize!![1]
                    } else {
                        inputWidth = outputWidth
                        inputHeight = outputHeight
                    }

                    success = 1

                    // A black result counts as a failure with error 黑图 only when the imported
                    // original was not already black, so a black source is not blamed on every
                    // later step.
                    if (!originalPureBlack && ImageInfoProcessor.isPureBlackColor(bitmap)) {
                        PugLog.recordLevel4Format(TAG, "$function isPureBlackColor == true");
                        errorCode = "黑图"
                        success = 0
                    }
                } ?: let {
                    // When there is no pipeline bitmap the step still counts as a success, with
                    // all sizes left at -1.
                    success = 1
                }
            }
        }

        val action = ImageProcessInfo.Action(
            ImageProcessInfo.ActionLabel(imgFormat, errorCode, function),
            ImageProcessInfo.ActionMetric(
                processTime,
                success,
                inputWidth,
                inputHeight,
                outputWidth,
                outputHeight,
                fileSize
            ),
            ImageProcessInfo.ActionBaggage(materialId)
        )

        // The action is appended to the current session's list. processInfo was checked non-null
        // above, under the same lock.
        this.processInfo?.actions?.add(action)

        PugLog.recordLevel1Format(TAG, action.toString())

        // The save action stays in the list only while flush runs. Removing the last element
        // afterwards keeps repeated saves from piling up in the session.
        if ("保存图片" == function) {
            flush()
            this.processInfo?.actions?.apply {
                removeAt(this.size - 1)
            }
        }
    }

    @Synchronized
    fun recordProcessedSize(
        function: String,
        procedure: ImageProcessProcedure?
    ) {
        // Starts the timer that recordAction stops, so both calls must pass the same function
        // string.
        DurationTracker.start(function)

        // Snapshot of the image size before the step, read by recordAction's fallback branch. A
        // null procedure clears any earlier snapshot.
        processedSize = if (procedure != null) {
            intArrayOf(procedure.getProcessedImage().width, procedure.getProcessedImage().height)
        } else {
            null
        }
    }

    /**
     * Called by recordAction after each save, while the save action is still the last entry in the
     * list.
     */
    @Synchronized
    fun flush() {
    }
}
