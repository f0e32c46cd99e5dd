/*
 * Holds one mask layer bitmap plus flags for whether it is an original layer, moved, deleted,
 * hidden or still needs fill and grid data. The bitmap can be written to a per-instance cache file
 * and dropped from memory, after which loadBitmap reads it back from that file. Both disk-touching
 * methods throw when called on the main thread, so they must run on a background thread. The
 * can... predicates combine the flags to decide which processing applies.
 */
package com.renvozo.meitupic.modularembellish.beans

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import com.renvozo.util.StoragePaths
import files.FileUtils
import java.io.File
import java.util.UUID
import ui.BitmapUtils

class MaskLayerItem(bitmap: Bitmap?,
                    var hasMoved: Boolean = false,
                    var hasDeleted: Boolean = false,
                    //是否需要进行填充和生成网格数据
                    var needFilledAndGrid: Boolean = true,
                    // 标记是否是原始分层
                    var originalLayer: Boolean = true) {

    // 缓存文件名
    private val identifier: String by lazy {
        // Lazily created random UUID, so the cache file name stays fixed for one item and differs
        // between items.
        UUID.randomUUID().toString()
    }

    /**
     * Only this class can replace the bitmap, which happens when saveBitmap drops it after a
     * successful save.
     */
    var bitmap = bitmap
        private set
    var path: String? = null
    var savedIdentifier: String? = null
    var dirty: Boolean = false
    private var hidden: Boolean = false
    var confirmed: Boolean = false

    /**
     * Throws IllegalArgumentException when the current thread's looper is the main looper.
     */
    private fun assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalArgumentException("call layeritem on mainthread")
        }
    }

    /**
     * Returns the in-memory bitmap when present, otherwise decodes the cache file. It returns null
     * when neither exists.
     */
    fun loadBitmap(): Bitmap? {
        assertNotMainThread()
        if (bitmap != null) {
            return bitmap
        }
        // 内存中没有时从缓存文件读取
        val path = basePath + identifier
        if (FileUtils.exists(path)) {
            return BitmapFactory.decodeFile(path)
        }
        return null
    }

    /**
     * True only for a visible original layer that was moved or deleted and still needs fill and
     * grid. This makes it mutually exclusive with canDrawGrid, which requires neither move nor
     * delete.
     */
    fun canApplyMask(): Boolean {
        return originalLayer && (hasMoved || hasDeleted) && needFilledAndGrid && !hidden
    }

    fun canDrawGrid(): Boolean {
        return originalLayer && needFilledAndGrid && !hasMoved && !hasDeleted && !hidden
    }

    val isOriginalUnmoved: Boolean
        get() = originalLayer && !hasMoved

    /**
     * Stores the current cache identifier, forcing the lazy UUID to be generated if it was not
     * yet.
     */
    fun saveIdentifier() {
        savedIdentifier = identifier
    }

    /**
     * Same conditions as canApplyMask except that needFilledAndGrid is not required.
     */
    fun canRestore(): Boolean {
        return originalLayer && (hasMoved || hasDeleted) && !hidden
    }

    /**
     * Throws if the cache file already exists, so each item can be saved only once. The in-memory
     * bitmap is dropped only when the save succeeds and recycle is true.
     */
    fun saveBitmap(recycle: Boolean) {
        assertNotMainThread()
        val path = basePath + identifier
        if (FileUtils.exists(path)) {
            throw IllegalArgumentException("error process")
        }
        if (BitmapUtils.saveBitmapToFile(bitmap, path, Bitmap.CompressFormat.PNG)) {
            if (recycle) {
                // 保存成功后释放内存中的位图
                bitmap = null
            }
        }
    }

    fun setHidden(hidden: Boolean) {
        this.hidden = hidden
    }

    fun setHasDeletedFlag(deleted: Boolean) {
        hasDeleted = deleted
    }

    fun markMoved() {
        hasMoved = true
    }

    /**
     * Ignores the cache identifier, path, savedIdentifier, dirty, hidden and confirmed; only the
     * bitmap and the four constructor flags count.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MaskLayerItem) return false

        if (bitmap != other.bitmap) return false
        if (hasMoved != other.hasMoved) return false
        if (hasDeleted != other.hasDeleted) return false
        if (needFilledAndGrid != other.needFilledAndGrid) return false
        if (originalLayer != other.originalLayer) return false

        return true
    }

    override fun hashCode(): Int {
        var result = bitmap?.hashCode() ?: 0
        result = 31 * result + (if (hasMoved) 1 else 0)
        result = 31 * result + (if (hasDeleted) 1 else 0)
        result = 31 * result + (if (needFilledAndGrid) 1 else 0)
        result = 31 * result + (if (originalLayer) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "MaskLayerItem(bitmap=$bitmap, hasMoved=$hasMoved, hasDeleted=$hasDeleted, needFilledAndGrid=$needFilledAndGrid, originalLayer=$originalLayer)"
    }

    companion object {
        private var basePath = StoragePaths.getCutoutCacheDir() + File.separator + "layer_bitmap"
    }
}
