/*
 * Describes a cutout material whose extra fields are built lazily from its content directory.
 * initExtraFieldsIfNeed reads the sticker folder names from disk when the material is online and
 * from app assets when it is not. It then builds thumbnail paths and parses the configuration
 * plist, keeping up to three inner effect directories and config paths. reset clears this shared
 * state before each rebuild, and mIsFullyInit caches success so later calls return early.
 * updateInnerIndex keeps the selected inner effect within the parsed count.
 */
package com.renvozo.meitupic.meltenor.core.entities

import android.text.TextUtils
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.meltenor.core.utils.parse.MTDict
import com.renvozo.pug.core.PugLog
import filter.config.PlistParser
import java.io.File
import java.io.IOException
import files.FileUtils

class CutoutImgMaterialEntity : MaterialEntity() {

    companion object {

        private val TAG = "CutoutImgMaterialEntity"

        //最多内嵌3个素材
        private val MAXINNERMATERIAL = 3

        /**
         * 是否是线稿的素材
         */
        fun isSketchMaterialId(materialId: Long): Boolean {
            // Checks the fifth decimal digit of the id. For example, 260110 has '1' at index 4 and
            // so counts as sketch; ids with four or fewer digits never do.
            val str = materialId.toString()
            if (str.length <= 4) {
                return false
            }
            return str[4] == '1'
        }

    }

    /**
     * The JVM field is transient; it is rebuilt by initExtraFieldsIfNeed rather than stored.
     */
    @Transient
    private var mInnerMeterialCount = 0

    /**
     * Volatile so that the flag written by one thread is seen by threads that call
     * isFullyInitialized.
     */
    @Volatile
    @Transient
    private var mIsFullyInit = false

    //设置是否初始化默认字体粗细
    var setDefaultValue = false

    var alpha = -1
    var thickness = -1

    var defaultThickness = -1

    //是否可以支持线条粗细的调节
    var isWidthAdjustEnable = false

    //是否可以支持颜色的调节
    var isColorAdjustEnable = false

    var undoAction = false

    var defaultColorValue: Int = 0

    var colorValue: Int = 0
        set

    fun updateSelectNext(selectNext: Boolean) {

    }

    //是否登陆后才可以使用
    val login: Boolean
        get() = threshold == 1


    val CONFIG_NAME = "configuration.plist"
    /**
     * 随机素材的目录名称
     */
    val FOLDER_STICKER = "randomImages"
    /**
     * 缩略图前缀
     */
    val PREFIX_THUMBNAIL = "thumbnail_"
    // 来自定义的plist文件中的字段
    private val ROOT_CONFIG_KEY__EFFECT = "Effect"

    /**
     * 获取当前配置文件目录
     */
    val cutoutEffectDir: String
        get() = contentDir + CONFIG_NAME

    /**
     * 线稿素材的thumbnailPath
     */
    override fun getThumbnailPath(): String {
        // Adds ".jpg" to the base path; thumbnailPathWithoutSuffix keeps the base path, which the
        // online existence check uses.
        return super.getThumbnailPath() + ".jpg"
    }

    val thumbnailPathWithoutSuffix: String
        get() = super.getThumbnailPath()

    /**
     * 是否是颜色值
     */
    val isColorEntity
        get() = colorValue != 0

    /**
     * True only when the plist yielded more than one effect.
     */
    val isMultiEffectMaterial: Boolean
        get() = mInnerMeterialCount > 1

    //有很多种空素材
    val isNoneMaterial: Boolean
        get() = materialId == 26010000L || materialId == 26020000L ||
                materialId == 26040000L || materialId == 26030000L

    /**
     * Holds the main thumbnail first, then the inner sticker thumbnails, so index 0 is never an
     * inner one.
     */
    @Transient
    private var mSubStickerThumbnail = mutableListOf<String>()

    /**
     * 内嵌素材的缩略图
     */
    val innerThumbnail: MutableList<String>
        get() = mSubStickerThumbnail

    @Transient
    var mInnerEffectDirs = mutableListOf<String>()

    @Transient
    var mInnerConfigPath = mutableListOf<String>()

    /**
     * The selected inner effect; updateInnerIndex keeps it within 0 until mInnerMeterialCount for
     * multi-effect materials.
     */
    var curInnerMaterialPosition = 0

    val curInnerSelectPosition: Int
        get() = curInnerMaterialPosition

    /**
     * 是否是线稿素材
     */
    val isSketchMaterial: Boolean
        get() = isSketchMaterialId(materialId)

    override fun isFullyInitialized(): Boolean {
        return mIsFullyInit
    }

    override fun initExtraFieldsIfNeed(): Boolean {
        // An online material whose downloadStatus is not 2 has no local content to read yet.
        if (isOnline() && (downloadStatus != 2)) {
            return false
        }
        if (contentDir.isNullOrEmpty()) {
            return false
        }

        // The early return stops a second call from appending duplicate entries to the lists.
        if (isFullyInitialized()) {
            return true
        }

        // Clears lists left by an earlier failed attempt so that a retry starts empty.
        reset()

        val configPath = contentDir + CONFIG_NAME
        val stickerDir = contentDir + FOLDER_STICKER
        val assets = BaseApplication.getApplication().assets
        //随机素材目录下的文件名
        val folderLists = ArrayList<String>()

        var materialCount = 0
        if (isOnline()) {
            val stickerFolder = File(stickerDir)
            if (stickerFolder.exists()) {
                val stickerFiles = stickerFolder.listFiles()
                // Online and offline, the count covers only the collected names.
                for (i in stickerFiles.indices) {
                    //最多只能有3个素材
                    if (folderLists.size > MAXINNERMATERIAL)
                        break

                    folderLists.add(stickerFiles[i].name)
                }
                materialCount = folderLists.size
            }
        } else { //看来这是个离线素
            if (assets != null) {
                try {
                    val boots = assets.list(stickerDir)
                    boots?.let {
                        for (boot in boots) {
                            //最多只能有3个素材
                            if (folderLists.size > MAXINNERMATERIAL)
                                break

                            folderLists.add(boot)
                        }
                    }
                    materialCount = folderLists.size
                } catch (e: IOException) {
                    // On an IOException the count stays 0 and no thumbnails are added.
                    e.printStackTrace()
                }

            }
        }
        // Names that contain a dot or start with "@" are subtracted: for ["a", "b", "x.png"] the
        // count is 2.
        if (materialCount != 0) {
            for (name in folderLists) {
                if (name.contains(".") || name.startsWith("@")) {
                    materialCount--
                }
            }
            //添加一长串
            mSubStickerThumbnail.add(super.getThumbnailPath())
            //之后添加内嵌随机素材的缩略图
            for (i in 0 until materialCount) {
                //最多只能有3个素材
                if (mSubStickerThumbnail.size > MAXINNERMATERIAL)
                    break
                mSubStickerThumbnail.add(stickerDir + File.separator + PREFIX_THUMBNAIL + (i + 1))
            }
        }



        try {
            // The parsed root is indexed like a list; each entry is a dictionary whose "Effect"
            // key names an inner effect directory.
            val dict = PlistParser.parse(configPath, assets)
            if (dict != null) {
                val size = dict.size()
                for (i in 0 until size) {
                    // A value of the wrong type throws here, and the catch below then treats the
                    // material as a single effect.
                    val effectDict = dict.get(i) as MTDict<*>
                    val effectPath = effectDict.get(ROOT_CONFIG_KEY__EFFECT) as String
                    if (!TextUtils.isEmpty(effectPath)) {
                        // The pre-increment followed by the cap keeps the count at 3 for a fourth
                        // or later effect and skips adding it, so the count matches the list
                        // sizes.
                        if (++mInnerMeterialCount > MAXINNERMATERIAL) {
                            mInnerMeterialCount = MAXINNERMATERIAL
                        } else {
                            mInnerEffectDirs.add(effectPath)
                            mInnerConfigPath.add(contentDir + File.separator + effectPath + File.separator + CONFIG_NAME)
                        }
                    }
                }
            } else {
                // With no plist, the material counts as one effect.
                mInnerMeterialCount = 1
            }
        } catch (e: Exception) {
            mInnerMeterialCount = 1
        }

        //内部素材等于1的时候...就只可能是只有线条的，或者是之后有颜色的
        if (mInnerMeterialCount == 1) {
            mIsFullyInit = true
            return mIsFullyInit
        }

        PugLog.recordLevel1Format(TAG, "mInnerMeterialCount:$mInnerMeterialCount")

        // Offline materials are taken as present; online ones need the base thumbnail file on
        // disk.
        var fileExists = true
        try {
            if (isOnline()) {
                fileExists = FileUtils.exists(thumbnailPathWithoutSuffix)
            }
            mIsFullyInit = fileExists
            return fileExists
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only when the existence check throws.
        return false
    }

    /**
     * 重置mInnerMeterialCount
     */
    fun reset() {
        mInnerMeterialCount = 0
        mSubStickerThumbnail.clear()
        mInnerEffectDirs.clear()
        mInnerConfigPath.clear()
    }

    /**
     * With a count of 3, position 5 resets to 0 and position 2 is kept; single-effect materials
     * always select 0.
     */
    fun updateInnerIndex(position: Int) {
        if (isMultiEffectMaterial) {
            if (position > mInnerMeterialCount - 1) {
                curInnerMaterialPosition = 0
            } else {
                curInnerMaterialPosition = position
            }
        } else {
            curInnerMaterialPosition = 0
        }
    }

}
