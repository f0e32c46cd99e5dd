/*
 * Holds one sticker or text sticker placed on a video timeline: its time range through ClipRange,
 * the clips it is anchored to, its placement and size in the view, and the path of its rendered
 * bitmap. fromTextEntity creates a new sticker from a TextEntity or refreshes an existing one, and
 * leaves the live TextEntity and bitmap in transient fields that are not serialized. The editable
 * text pieces of textEntity are copied to and from the serializable textEditInfoList by the two
 * sync methods, so text edits can outlive serialization. A transient bit set built from the FLAG_
 * constants records which properties were changed. equals, hashCode and toString use only the
 * constructor properties, so the transient state never affects them.
 */
package com.renvozo.videoedit.edit.bean

import android.graphics.Bitmap
import androidx.annotation.Keep
import com.renvozo.library.uxkit.widget.DragImageLocationInfo
import com.renvozo.meitupic.meltenor.core.entities.TextEntity
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextUtils
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ListUtils
import java.io.Serializable
import java.util.UUID
import app.video.timeline.ClipRange
import app.video.timeline.TimelineSegment

/**
 * Kotlin's generated copy() only carries the constructor properties, so a copy starts with the
 * body's transient fields at their initial values and shares the same textEditInfoList instance.
 */
@Keep
data class VideoSticker(

        var id: String,

        var materialId: Long = 0,

        var categoryId: Long = 0,

        var contentDir: String,

        /**
         * 0 普通贴纸, 1 文字贴纸
         */
        var type: Int = 0,

        /**
         *在视频中的起始与结束时间, 单位毫秒
         */
        override var start: Long = 0,
        override var duration: Long = 0,

        /**
         * 被添加到的那个视频ClipId，可以为空串
         */
        var videoClipId: String,

        /**
         * videoSticker在所依附clip中的偏移时间
         */
        var videoClipOffsetMs: Long,

        /**
         *videoSticker可以跨越多个clip，记录其在起始与结束clip中的相对时间
         */
        override var startVideoClipOffsetMs: Long = -1,
        override var endVideoClipId: String = "",

        override var endVideoClipOffsetMs: Long = 0,

        /**
         * 相对View中心坐标(e.g.: [0.5, 0,5])
         */
        var relativeCenterX: Float = 0.5f,
        var relativeCenterY: Float = 0.5f,

        /**
         * 贴纸或气泡文字的原始尺寸
         */
        var srcWidth: Int = 0,
        var srcHeight: Int = 0,

        var rotate: Float = 0f,
        var scale: Float = 0.33f,
        var isFlipHorizontal: Boolean = false,

        /**
         * 生成此VideoSticker时相关的视频舞台尺寸
         */
        var forOutputWidth: Int = 0,

        var forContentLeftInView: Float = 0f,
        var forContentTopInView: Float = 0f,
        var forContentRightInView: Float = 0f,
        var forContentBottomInView: Float = 0f,

        var dragImageLocationInfo: DragImageLocationInfo? = null,

        /**
         * 贴纸或气泡文字最终渲染的 位图文件路径
         */
        var bitmapPath: String? = null,

        /** 用于序列化的代理 */
        var textEditInfoList: ArrayList<VideoUserEditedTextEntity>? = null,

        var textDefaultSubCategoryId: Long = 0,

        var tagColor: Int = 0,

        var topicScheme: String? = null
) : Serializable, ClipRange {
    /**
     * 来自TextEntity的背景位图
     */
    @Transient
    var bitmap: Bitmap? = null

    /**
     * Source of the editable text pieces read and written by the text methods below. It is not
     * serialized, so it is null after deserialization, and those methods then do nothing until it
     * is set again.
     */
    @Transient
    var textEntity: TextEntity? = null

    @Transient
    var tagLineView: TimelineSegment? = null

    /**
     * Bit set of FLAG_ values. markChanged sets bits, and clearChanging or clearAllChangingMarks
     * clear them. After deserialization it reads 0, which means no changes.
     */
    @Transient
    private var _changeSet: Int = 0

    @Transient
    var track_visible: Boolean = true

    /**
     * 表示当前贴纸属于哪一个组
     */
    @Transient
    var groupId: Int? = null

    /**
     * Has no storage of its own and aliases videoClipId, so ClipRange's start clip and the clip
     * the sticker is attached to are the same value, and writing either one changes both.
     */
    override var startVideoClipId: String
        get() = videoClipId
        set(value) {
            videoClipId = value
        }

    /**
     * Clears every flag at once, so hasAnyChanging returns false afterwards.
     */
    fun clearAllChangingMarks() {
        _changeSet = 0
    }

    /**
     * Clears only the given bits; for example, 0x0D (center, scale, range) with
     * clearChanging(0x04) becomes 0x09. Several flags can be OR-ed into a single call.
     */
    fun clearChanging(change: Int) {
        _changeSet = _changeSet and change.inv()
    }

    /**
     * Replaces the contents of list with the text of every editable piece, in order. If there is
     * no textEntity or it has no pieces, list is left untouched rather than cleared.
     */
    fun getUserInputTextsInto(list: ArrayList<String>) {
        textEntity?.userOptEditableTextPieces?.let { pieces ->
            if (pieces.size >= 1) {
                list.clear()
                pieces.forEach {
                    list.add(it.text)
                }
            }
        }
    }

    /**
     * True when at least one FLAG_ bit is still set.
     */
    fun hasAnyChanging(): Boolean {
        return _changeSet != 0
    }

    /**
     * True only if every bit in change is set. With 0x03 set, hasChanged(0x03) is true but
     * hasChanged(0x05) is false, and hasChanged(0) is always true.
     */
    fun hasChanged(change: Int): Boolean {
        return (_changeSet and change) == change
    }

    /**
     * A type value other than 0 or 1 makes both this and isTypeText false.
     */
    val isTypeSticker: Boolean
        get() = type == 0

    val isTypeText: Boolean
        get() = type == 1

    /**
     * OR-ing makes marking the same flag twice harmless.
     */
    fun markChanged(change: Int) {
        _changeSet = _changeSet or change
    }

    /**
     * Writes strings into the pieces by index and stops at the shorter of the two. With 3 strings
     * and 2 pieces, only pieces 0 and 1 change and the third string is ignored; extra pieces keep
     * their text.
     */
    fun setUserInputTextsFrom(list: ArrayList<String>) {
        textEntity?.userOptEditableTextPieces?.let { pieces ->
            if (pieces.size >= 1) {
                val pieceCount = list.size
                for (idx in 0 until pieceCount) {
                    if (idx < pieces.size) {
                        pieces[idx].text = list[idx]
                    } else {
                        break
                    }
                }
            }
        }
    }

    /**
     * Restores text and style from textEditInfoList onto the editable pieces of textEntity. The
     * log records the identity hash of the pieces list and the calling thread id.
     */
    fun syncTextEditInfoListToTextEntity() {
        val pieces = textEntity?.userOptEditableTextPieces
        PugLog.recordLevel2Format("TextEntity", "syncTextEditInfoListToTextEntity, %d, at thread %d", System.identityHashCode(pieces), Thread.currentThread().id)

        if (pieces == null || pieces.size < 1) {
            return
        }

        // A list created here is empty, so no piece is changed on this call.
        if (textEditInfoList == null) {
            textEditInfoList = ArrayList<VideoUserEditedTextEntity>(pieces.size)
        }

        // 列表容量不足时换成足够容量的新列表
        textEditInfoList?.let { smallInfos ->
            if (smallInfos.size < pieces.size) {
                val theList = ArrayList<VideoUserEditedTextEntity>(pieces.size)
                theList.addAll(smallInfos)

                textEditInfoList = theList
            }
        }

        // Only indexes present in the list are applied. With 3 pieces and 2 entries, pieces 0 and
        // 1 receive text, colour, alpha, bold, shadow, stroke and font, and piece 2 keeps its
        // values.
        textEditInfoList?.let { theList ->
            if (ListUtils.isNotEmpty(pieces)) {
                pieces.forEachIndexed { index, materialResponse ->
                    if (ListUtils.isValidIndex(theList, index)) {
                        materialResponse.text = theList[index].text

                        val utei = theList[index]
                        materialResponse.textColor = utei.textColor
                        materialResponse.textAlpha = utei.textAlpha
                        materialResponse.isBold = utei.isBold
                        materialResponse.showShadow = utei.showShadow
                        materialResponse.textStrokeWidth = utei.textStrokeWidth
                        materialResponse.textStrokeColor = utei.textStrokeColor
                        materialResponse.fontName = utei.fontName
                    }
                }
            }
        }
    }

    /**
     * 从textEntity体系中拷贝值到video内部维护的一个简单结构中
     */
    fun syncTextEntityToTextEditInfoList() {
        // Rebuilds textEditInfoList as one entry per editable piece, in order. With no pieces the
        // list is cleared. If textEditInfoList is null nothing is recorded, so it relies on
        // fromTextEntity having created the list.
        val pieces = textEntity?.userOptEditableTextPieces
        if (pieces == null || pieces.size < 1) {
            textEditInfoList?.clear()
            return
        }

        textEditInfoList?.let { anzList ->
            anzList.clear()
            pieces.forEach { piece ->
                anzList.add(VideoUserEditedTextEntity(
                    piece.text, piece.textColor, piece.textAlpha,
                    piece.isBold, piece.showShadow, piece.textStrokeWidth, piece.textStrokeColor, piece.fontName
                ))
            }
        }
    }

    companion object {
        private const val serialVersionUID = 1L

        /**
         * Used by fromTextEntity when no duration is passed.
         */
        const val VIDEO_STICKER_DURATION_DEFAULT: Long = 3000 // millis.
        const val VIDEO_STICKER_DURATION_MIN: Long = 33 // millis.

        //圆心坐标是否更改过，包括移动、缩放
        const val FLAG_CENTER_POINT = 0x01

        //角度是否更改过
        const val FLAG_ROTATE = 0x02

        //缩放是否更改过
        const val FLAG_SCALE = 0x04

        //起始帧位置是否更改过
        const val FLAG_RANGE = 0x08

        //是否水平翻转过
        const val FLAG_FLIPPED = 0x10

        //内容是否更改过，比如文字时间
        const val FLAG_CONTENT = 0x20

        /**
         * Reuses existingVideoSticker when given, keeping its id, placement and clip anchoring.
         * Otherwise it builds one with a random UUID id, an empty videoClipId and offset 0. A
         * TextEntity type of 2 maps to sticker type 1, and a null duration becomes 3000 ms.
         */
        fun fromTextEntity(textEntity: TextEntity, newStartMs: Long, newDurationMs: Long?, existVideoSticker: VideoSticker?): VideoSticker {
            val videoSticker: VideoSticker =
                if (null != existVideoSticker) {
                    existVideoSticker.apply {
                        materialId = textEntity.materialId
                        categoryId = textEntity.categoryId
                        contentDir = textEntity.contentDir
                        // TextEntity类型为2时作为文字贴纸(1)，否则为普通贴纸(0)
                        type = if (textEntity.type == 2) 1 else 0
                        this.start = newStartMs
                        duration = newDurationMs
                            ?: VIDEO_STICKER_DURATION_DEFAULT
                    }
                } else {
                    VideoSticker(
                        UUID.randomUUID().toString(),
                        textEntity.materialId,
                        textEntity.categoryId,
                        textEntity.contentDir,
                        if (textEntity.type == 2) 1 else 0,
                        newStartMs,
                        newDurationMs ?: VIDEO_STICKER_DURATION_DEFAULT,
                        "",
                        0
                    )
                }

            videoSticker.bitmapPath = textEntity.backgroundImagePath
            // Runs before the flip and size values of textEntity are read below. It only applies
            // to plain stickers (type 0) that have no background bitmap.
            if (videoSticker.type == 0 && null == textEntity.backgroundBitmap) {
                textEntity.resetUserOptTempParams()
            }

            videoSticker.bitmap = textEntity.backgroundBitmap
            // With a background bitmap, the size comes from the srcWidth and srcHeight of the
            // entity. A plain sticker without one keeps its previous size, which is 0 for a new
            // sticker.
            if (null != textEntity.backgroundBitmap) {
                videoSticker.srcWidth = textEntity.srcWidth
                videoSticker.srcHeight = textEntity.srcHeight
            } else {
                //气泡文字时，这是背景的尺寸；普通文字时，是文字内容的尺寸
                if (videoSticker.type == 1) {
                    // Prefers the first editable piece and falls back to the first uneditable
                    // piece.
                    val cellTpc = if (textEntity.userOptEditableTextPieces.size > 0)
                        textEntity.userOptEditableTextPieces[0]
                    else
                        textEntity.userOptUneditableTextPieces[0]
                    cellTpc.let { piece ->

                        if (null == piece?.contentFrame) {
                            // Lays the piece out first when it has no contentFrame, so its size
                            // can be read on the next lines.
                            StickerTextUtils.getInstance().relayoutPiece(textEntity, piece)
                        }

                        // toInt drops the fraction, so a frame 120.7 wide gives srcWidth 120.
                        videoSticker.srcWidth = piece.contentFrame.width().toInt()
                        videoSticker.srcHeight = piece.contentFrame.height().toInt()
                    }
                }
            }

            videoSticker.isFlipHorizontal = textEntity.isUserOptHorizontalFlip
            videoSticker.textEntity = textEntity
            videoSticker.topicScheme = textEntity.topicScheme

            // Replaces any earlier list with an empty one sized for the editable pieces, which
            // discards the entries of a reused sticker. syncTextEntityToTextEditInfoList fills it
            // later.
            videoSticker.textEditInfoList = ArrayList(textEntity.userOptEditableTextPieces?.size ?: 0)

            return videoSticker
        }
    }

    /**
     * Compares every constructor property. Floats are compared with compareTo, so NaN equals NaN
     * while 0.0 and -0.0 differ. Transient fields such as textEntity, bitmap and groupId are
     * ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoSticker) return false

        if (id != other.id) return false
        if (materialId != other.materialId) return false
        if (categoryId != other.categoryId) return false
        if (contentDir != other.contentDir) return false
        if (type != other.type) return false
        if (start != other.start) return false
        if (duration != other.duration) return false
        if (videoClipId != other.videoClipId) return false
        if (videoClipOffsetMs != other.videoClipOffsetMs) return false
        if (startVideoClipOffsetMs != other.startVideoClipOffsetMs) return false
        if (endVideoClipId != other.endVideoClipId) return false
        if (endVideoClipOffsetMs != other.endVideoClipOffsetMs) return false
        if (relativeCenterX.compareTo(other.relativeCenterX) != 0) return false
        if (relativeCenterY.compareTo(other.relativeCenterY) != 0) return false
        if (srcWidth != other.srcWidth) return false
        if (srcHeight != other.srcHeight) return false
        if (rotate.compareTo(other.rotate) != 0) return false
        if (scale.compareTo(other.scale) != 0) return false
        if (isFlipHorizontal != other.isFlipHorizontal) return false
        if (forOutputWidth != other.forOutputWidth) return false
        if (forContentLeftInView.compareTo(other.forContentLeftInView) != 0) return false
        if (forContentTopInView.compareTo(other.forContentTopInView) != 0) return false
        if (forContentRightInView.compareTo(other.forContentRightInView) != 0) return false
        if (forContentBottomInView.compareTo(other.forContentBottomInView) != 0) return false
        if (dragImageLocationInfo != other.dragImageLocationInfo) return false
        if (bitmapPath != other.bitmapPath) return false
        if (textEditInfoList != other.textEditInfoList) return false
        if (textDefaultSubCategoryId != other.textDefaultSubCategoryId) return false
        if (tagColor != other.tagColor) return false
        if (topicScheme != other.topicScheme) return false

        return true
    }

    /**
     * Combines the same properties as equals with multiplier 31. The float hashes agree with
     * compareTo, so objects that are equal always hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + materialId.hashCode()
        result = 31 * result + categoryId.hashCode()
        result = 31 * result + contentDir.hashCode()
        result = 31 * result + type
        result = 31 * result + start.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + videoClipId.hashCode()
        result = 31 * result + videoClipOffsetMs.hashCode()
        result = 31 * result + startVideoClipOffsetMs.hashCode()
        result = 31 * result + endVideoClipId.hashCode()
        result = 31 * result + endVideoClipOffsetMs.hashCode()
        result = 31 * result + relativeCenterX.hashCode()
        result = 31 * result + relativeCenterY.hashCode()
        result = 31 * result + srcWidth
        result = 31 * result + srcHeight
        result = 31 * result + rotate.hashCode()
        result = 31 * result + scale.hashCode()
        result = 31 * result + (if (isFlipHorizontal) 1 else 0)
        result = 31 * result + forOutputWidth
        result = 31 * result + forContentLeftInView.hashCode()
        result = 31 * result + forContentTopInView.hashCode()
        result = 31 * result + forContentRightInView.hashCode()
        result = 31 * result + forContentBottomInView.hashCode()
        result = 31 * result + (dragImageLocationInfo?.hashCode() ?: 0)
        result = 31 * result + (bitmapPath?.hashCode() ?: 0)
        result = 31 * result + (textEditInfoList?.hashCode() ?: 0)
        result = 31 * result + textDefaultSubCategoryId.hashCode()
        result = 31 * result + tagColor
        result = 31 * result + (topicScheme?.hashCode() ?: 0)
        return result
    }

    /**
     * Lists only the constructor properties, and textEditInfoList is printed through the toString
     * of its elements.
     */
    override fun toString(): String {
        return "VideoSticker(id=$id, materialId=$materialId, categoryId=$categoryId, contentDir=$contentDir, type=$type, start=$start, duration=$duration, videoClipId=$videoClipId, videoClipOffsetMs=$videoClipOffsetMs, startVideoClipOffsetMs=$startVideoClipOffsetMs, endVideoClipId=$endVideoClipId, endVideoClipOffsetMs=$endVideoClipOffsetMs, relativeCenterX=$relativeCenterX, relativeCenterY=$relativeCenterY, srcWidth=$srcWidth, srcHeight=$srcHeight, rotate=$rotate, scale=$scale, isFlipHorizontal=$isFlipHorizontal, forOutputWidth=$forOutputWidth, forContentLeftInView=$forContentLeftInView, forContentTopInView=$forContentTopInView, forContentRightInView=$forContentRightInView, forContentBottomInView=$forContentBottomInView, dragImageLocationInfo=$dragImageLocationInfo, bitmapPath=$bitmapPath, textEditInfoList=$textEditInfoList, textDefaultSubCategoryId=$textDefaultSubCategoryId, tagColor=$tagColor, topicScheme=$topicScheme)"
    }

}
