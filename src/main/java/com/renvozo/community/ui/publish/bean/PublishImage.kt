/*
 * Holds one image queued for publishing, with its dimensions, location, shot time and
 * editing-effect payloads as Gson-serialized fields. The companion factories build instances
 * either from an album PhotoInfoBean or from a plain path. Local files go through applyMetadata,
 * which reads EXIF GPS and time and any picker info. A text-picture payload, when given, is
 * applied after that metadata, so it replaces the effect fields. Parceling writes and reads the
 * fields in one fixed order that both sides must keep in step.
 */
package com.renvozo.community.ui.publish.bean

import android.graphics.BitmapFactory
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.renvozo.album2.multiPic.PhotoInfoBean
import com.renvozo.album2.picker.PickerHelper
import com.renvozo.bean.textpic.TextPicData
import com.renvozo.core.MTExifCore.MTExifUserCommentManager
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder
import com.renvozo.mtcommunity.common.bean.TagInfo
import com.renvozo.mtcommunity.publish.widget.DragSortScrollView.ImageItem
import com.renvozo.pug.core.PugLog
import com.renvozo.util.LocationExifUtils
import report2.EditDetailReporter
import java.text.SimpleDateFormat
import java.util.Locale

class PublishImage constructor(@SerializedName("uri")
                                                  override var uri: String,
                                                  @SerializedName("photo_info_bean")
                                                  val photoInfoBean: PhotoInfoBean? = null,
                                                  @SerializedName("tags")
                                                  val tags: TagInfo? = null,
                                                  @SerializedName("text_pic_data")
                                                  var textPicData: TextPicData? = null,
                                                  @SerializedName("text_pic_text")
                                                  var textPicText: String? = null,
                                                  @SerializedName("is_real_shot")
                                                  val isRealShot: Boolean = false,
                                                  @SerializedName("width")
                                                  var width: Int = 0,
                                                  @SerializedName("height")
                                                  var height: Int = 0,
                                                  @SerializedName("latitude")
                                                  var latitude: Double = 0.0,
                                                  @SerializedName("longitude")
                                                  var longitude: Double = 0.0,
                                                  @SerializedName("shot_time")
                                                  var shotTime: Long = 0,
                                                  @SerializedName("file_size")
                                                  var fileSize: Int = 0,
                                                  @SerializedName("effects_type")
                                                  var effectsType: Int = 0,
                                                  @SerializedName("effects")
                                                  var effects: String? = null,
                                                  @SerializedName("effects2")
                                                  var effects2: String? = null)
    : ImageItem, Parcelable {
    companion object {

        /**
         * Takes uri and dimensions from the bean's publishPath, width and height, but reads EXIF
         * and picker metadata from srcPath rather than publishPath.
         */
        @JvmStatic
        fun newInstance(photoInfoBean: PhotoInfoBean, tags: TagInfo?): PublishImage {
            val uri = photoInfoBean.publishPath
            val width = photoInfoBean.width
            val height = photoInfoBean.height
            val isRealShot = photoInfoBean.isRealShot
            // The effects2 report is built from the bean, its tags and srcPath, with no text-pic
            // data.
            val effects2 = EditDetailReporter.buildReport(photoInfoBean, EditDetailReporter.getInstance(), tags, photoInfoBean.srcPath, null)
            val publishImage = PublishImage(uri = uri, photoInfoBean = photoInfoBean, tags = tags, isRealShot = isRealShot, width = width, height = height, effects2 = effects2)
            val srcPath = photoInfoBean.srcPath
            applyMetadata(publishImage, srcPath)
            return publishImage
        }

        @JvmStatic
        fun newInstance(uri: String): PublishImage {
            return newInstance(uri, null)
        }

        @JvmStatic
        fun newInstance(uri: String, textPicData: TextPicData?): PublishImage {
            // Uris starting with "http" are neither decoded nor scanned, so width, height,
            // location, shot time and effects all keep their defaults.
            val publishImage = if (uri.startsWith("http")) {
                PublishImage(uri)
            } else {
                // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight
                // without allocating pixels; if decoding fails both are -1 and are stored as width
                // and height.
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(uri, options)
                val publishImage = PublishImage(uri = uri, width = options.outWidth, height = options.outHeight)
                applyMetadata(publishImage, uri)
                publishImage
            }
            // This runs after applyMetadata, so effectsType 2 and the text-pic effects JSON
            // replace any picker effects (type 3) set there. It also writes uri into the caller's
            // textPicData.path.
            if (textPicData != null) {
                textPicData.path = uri
                publishImage.textPicData = textPicData
                publishImage.effectsType = 2
                publishImage.effects = textPicData.toEffectsWrapperJson()
                publishImage.textPicText = textPicData.text
                publishImage.effects2 = EditDetailReporter.buildReport(null, EditDetailReporter.getInstance(), null, null, textPicData)
            }
            return publishImage
        }

        /**
         * Latitude, longitude and shotTime are set together, and only when the file reports an
         * EXIF location; otherwise they stay 0. Picker info, when present, sets effectsType 3 and
         * stores that info as Gson JSON in effects.
         */
        private fun applyMetadata(publishImage: PublishImage, path: String) {
            val hasExifLocation = LocationExifUtils.hasExifLocation(path)
            if (hasExifLocation) {
                // If no EXIF manager comes back, each parser receives null and returns 0.
                val exifManager = MTExifUserCommentManager.readSystemExifInfoFromImage(path)
                publishImage.latitude = parseGpsCoordinate(exifManager?.systemGpsLatitudeInfo)
                publishImage.longitude = parseGpsCoordinate(exifManager?.systemGpsLongitudeInfo)
                publishImage.shotTime = parseShotTime(exifManager?.systemExifDateTime)
            }
            // arrangeSticker is called on the path before getPickerInfo reads that same path.
            PickerHelper.arrangeSticker(path)
            val mTPickerSDKInfo = PickerHelper.getPickerInfo(path)
            if (mTPickerSDKInfo != null) {
                publishImage.effectsType = 3
                publishImage.effects = GsonHolder.get().toJson(mTPickerSDKInfo)
            }
        }

        // Sums degree, minute and second parts into decimal degrees.
        private fun parseGpsCoordinate(gps: String?): Double {
            // Missing or blank input gives 0.0, the same value as "no location".
            if (gps.isNullOrBlank()) {
                return 0.0
            }
            // For example, "30° 15' 36\"" splits into three parts, summing to 30 + 15/60 + 36/3600
            // = 30.26.
            val split = " ".toRegex().split(gps)
            var value = 0.0
            for (part in split.dropLastWhile { it.isEmpty() }) {
                try {
                    value += when {
                        // Each branch drops the part's last character before parsing, so the
                        // marker must come last. A part whose number fails to parse is logged and
                        // skipped, and the sum so far is kept. Parts with none of the three
                        // markers are skipped by continue.
                        part.contains("°") -> part.substring(0, part.length - 1).toDouble()
                        part.contains("\'") -> part.substring(0, part.length - 1).toDouble() / 60
                        part.contains("\"") -> part.substring(0, part.length - 1).toDouble() / 3600
                        else -> continue
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            var spaceName = "PublishImage"
            PugLog.recordLevel2Format(spaceName, "发布：$value $gps")
            return value
        }

        private fun parseShotTime(time: String?): Long {
            if (time.isNullOrBlank()) {
                return 0
            }
            return try {
                // The EXIF-style pattern is parsed in the default time zone. The epoch
                // milliseconds are divided by 1000, so shotTime holds seconds, and any parse
                // failure returns 0.
                val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault())
                val date = format.parse(time)
                date.time / 1000
            } catch (e: Exception) {
                e.printStackTrace()
                0
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<PublishImage> = object : Parcelable.Creator<PublishImage> {
            override fun createFromParcel(source: Parcel): PublishImage {
                return PublishImage(source)
            }

            override fun newArray(size: Int): Array<PublishImage?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Reads the fifteen values positionally in exactly writeToParcel's order. uri is read with !!,
    // and isRealShot is decoded from the 1/0 int.
    constructor(source: Parcel) : this(
    source.readString()!!,
    source.readParcelable<PhotoInfoBean>(PhotoInfoBean::class.java.classLoader),
    source.readParcelable<TagInfo>(TagInfo::class.java.classLoader),
    source.readParcelable<TextPicData>(TextPicData::class.java.classLoader),
    source.readString(),
    1 == source.readInt(),
    source.readInt(),
    source.readInt(),
    source.readDouble(),
    source.readDouble(),
    source.readLong(),
    source.readInt(),
    source.readInt(),
    source.readString(),
    source.readString()
    )

    override fun describeContents() = 0

    // Null strings and parcelables are written with null markers, which readString and
    // readParcelable turn back into null. Any change to the field order here needs the same change
    // in the Parcel constructor.
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(uri)
        writeParcelable(photoInfoBean, 0)
        writeParcelable(tags, 0)
        writeParcelable(textPicData, 0)
        writeString(textPicText)
        writeInt((if (isRealShot) 1 else 0))
        writeInt(width)
        writeInt(height)
        writeDouble(latitude)
        writeDouble(longitude)
        writeLong(shotTime)
        writeInt(fileSize)
        writeInt(effectsType)
        writeString(effects)
        writeString(effects2)
    }
}
