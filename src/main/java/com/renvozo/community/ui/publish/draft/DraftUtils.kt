/*
 * Keeps post drafts in a Room database named "draft.db" and copies each draft's local images or
 * video into a draft folder under the app's external files directory. The database is built lazily
 * by getDatabase. When Room first creates the file, DraftCallback turns the feeds held in
 * CommunityDatabase into CommunityUploadFeed rows and writes them straight into the "draft" table
 * as JSON. Saving runs on BackgroundExecutor: the feed is deep-copied, its media paths are copied
 * into the draft folder and rewritten, and it is stored through the DAO under the shared lock. The
 * callback, if any, is then posted to the main thread. The public update, delete and insert
 * methods use the same lock, so their DAO calls are serialized with those background saves.
 */
package com.renvozo.community.ui.publish.draft

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import app.async.BackgroundExecutor
import app.database.CommunityDatabase
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.renvozo.album2.multiPic.PhotoInfoBean
import com.renvozo.bean.textpic.TextPicData
import com.renvozo.bean.textpic.TextPicDataVersion0
import com.renvozo.bean.textpic.TextPicRatio
import com.renvozo.community.bean.LocationBean
import com.renvozo.community.ui.publish.bean.CommunityUploadFeed
import com.renvozo.community.ui.publish.bean.PublishImage
import com.renvozo.community.ui.publish.bean.PublishVideo
import com.renvozo.community.util.runOnMainThread
import com.renvozo.library.application.BaseApplication
import app.file2.FileNameUtils
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.CreateFeedBean
import com.renvozo.mtcommunity.common.bean.PublishPhotoBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.TagInfo
import com.renvozo.music.MusicItemEntity
import com.renvozo.pug.core.PugLog
import util.FileUtils
import json.JsonUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object DraftUtils {

    /**
     * The folder path ends with "/", so buildCachePath can append a file name directly;
     * buildCachePath also uses this prefix to recognise paths that are already cached.
     */
    private val draftDir: String = Environment.getExternalStorageDirectory().toString() +
            "/Android/data/" + BaseApplication.getApplication().packageName + "/files/draft/"

    init {
        // Runs on the first access to the object, before any copy. The mkdirs result is not
        // checked: if the folder is missing, a later copy throws inside cacheMediaPath, which then
        // keeps the original path.
        File(draftDir).let { if (!it.exists()) it.mkdirs() }
    }

    /**
     * Room calls onCreate only when the database file is first created, not on later opens, so
     * existing feeds are copied in once.
     */
    private class DraftCallback : RoomDatabase.Callback() {

        override fun onCreate(db: SupportSQLiteDatabase) {
            insertExistingDrafts(db)
        }
    }

    /**
     * Returns the path the draft should keep. Remote "http" paths pass through unchanged.
     * Otherwise the file is copied once to buildCachePath's target; an existing target is reused.
     * For example, "/sdcard/DCIM/a.jpg" at time 1700 becomes draftDir + "1700_" + toFileName(path)
     * + ".jpg".
     */
    private fun cacheMediaPath(context: Context, path: String, time: Long): String {
        if (path.startsWith("http")) return path
        val cachePath = buildCachePath(path, time)
        val cacheFile = File(cachePath)
        // path equals cachePath only when it already lies inside draftDir, because buildCachePath
        // returns such paths unchanged.
        if (path != cachePath && !cacheFile.exists()) {
            try {
                if (path.startsWith("content:/")) {
                    // 从 content provider 中读取图片/视频
                    val inputStream = context.contentResolver.openInputStream(Uri.parse(path))
                    val outputStream = FileOutputStream(File(cachePath))
                    FileUtils.copy(inputStream, outputStream)
                } else {
                    val file = File(path)
                    if (!file.exists()) {
                        // A missing source file is not copied; the draft keeps the original path.
                        return path
                    }
                    val inputStream = FileInputStream(file)
                    val outputStream = FileOutputStream(File(cachePath))
                    FileUtils.copy(inputStream, outputStream)
                }
            } catch (ex: Exception) {
                // Removes a partly written copy, so the exists() check on a later save does not
                // treat it as complete.
                cacheFile.delete()
                return path
            }
        }
        return cachePath
    }

    /**
     * Writes through the raw database handle given to the Room callback, not through getDatabase.
     */
    private fun insertExistingDrafts(db: SupportSQLiteDatabase) {
        val queueFeeds = CommunityDatabase.getInstance().queryOrderedCreateFeeds()
        val failedFeeds = CommunityDatabase.getInstance().queryCreateFeeds()
        // 写入 room 数据库
        insertDraftRows(failedFeeds, db, 0)
        insertDraftRows(queueFeeds, db, 1)
    }

    /**
     * Converts each CreateFeedBean into a Draft and inserts it. A null list inserts nothing.
     */
    private fun insertDraftRows(list: List<CreateFeedBean>?, db: SupportSQLiteDatabase, type: Int) {
        if (list == null) return
        val uploadFeedList = list.map { createFeedBean ->
            val hasVideo = !createFeedBean.videoPath.isNullOrEmpty()
            // A feed with a video path gets a null image list. Otherwise it gets the built images,
            // or an empty list when there are no photos.
            val imageList = if (hasVideo) null else (buildPublishImages(createFeedBean) ?: ArrayList())
            val video = buildPublishVideo(createFeedBean)
            val feedText = createFeedBean.text?.trim()?.toString()
            val musicEntity = buildMusicEntity(createFeedBean)

            val isDisableClue = false
            val player = null
            val galleryFeed = false

            val lat = createFeedBean.lat
            // The latitude string is kept only if it parses as a Double: "31.2" stays "31.2",
            // while "abc" becomes null. The longitude below follows the same rule.
            val realLat = if (lat != null && lat.toDoubleOrNull() != null) {
                lat
            } else {
                null
            }

            val lng = createFeedBean.lng
            val realLng = if (lng != null && lng.toDoubleOrNull() != null) {
                lng
            } else {
                null
            }
            val locationId: Long = 0

            var locationBean: LocationBean? = null
            val realLocationId = createFeedBean.realLocationId
            // A LocationBean is built only when both realLocationId and location are non-empty.
            // Its coordinates fall back to 0f when they do not parse.
            if (!realLocationId.isNullOrEmpty()) {
                val location = createFeedBean.location
                if (!location.isNullOrEmpty()) {
                    val latResult = parseFloatOrZero(createFeedBean.lat)
                    val lngResult = parseFloatOrZero(createFeedBean.lng)
                    locationBean = LocationBean(
                        realLocationId, location, latResult, lngResult, "", "", 0
                    )
                }
            }
            val useAr = createFeedBean.useAr == 1
            val arId = createFeedBean.arId
            val scrawl = false
            val source = createFeedBean.source
            val sourceExt = createFeedBean.sourceExt
            val canAutoRelease = true
            val createPublishTime = createFeedBean.createPublishTime
            val from = createFeedBean.from
            val fromStr = createFeedBean.fromStr
            val isFromBubble = createFeedBean.isFromCommunityBubble()

            val activeId = createFeedBean.activeId.toString()
            val beautyTeamInfo = createFeedBean.beautyTeamInfo
            val uploadFeed = CommunityUploadFeed(
                hasVideo,
                isDisableClue,
                imageList,
                video,
                musicEntity,
                feedText,
                player,
                locationBean,
                realLat,
                realLng,
                useAr,
                arId,
                scrawl,
                source,
                sourceExt,
                createPublishTime,
                null,
                locationId,
                from,
                fromStr,
                canAutoRelease,
                isFromBubble,
                galleryFeed,
                activeId,
                beautyTeamInfo
            )
            // A draft keeps type 1 only if it was requested and the feed has a video or at least
            // one image. Every other case is stored as type 0.
            if (type == 1 && (uploadFeed.isVideo || !uploadFeed.imageList.isNullOrEmpty())) {
                // A userUid of 0 falls back to the cached login uid. If that is also 0, the draft
                // becomes type 0 with no userId set, even when type 1 was requested.
                val uid = if (createFeedBean.userUid == 0L) {
                    AccountLoginHelper.getCachedUid()
                } else {
                    createFeedBean.userUid
                }

                if (uid == 0L) {
                    Draft(0L, 0, uploadFeed.createTime, uploadFeed)
                } else {
                    Draft(0L, type, uploadFeed.createTime, uploadFeed).apply {
                        userId = uid
                    }
                }
            } else {
                Draft(0L, 0, uploadFeed.createTime, uploadFeed)
            }
        }
        uploadFeedList.map { uploadFeed ->
            val contentValues = ContentValues().apply {
                // serializeSpecialFloatingPointValues lets Gson write NaN or Infinity floats;
                // without it Gson throws on such values.
                put(
                    "upload_feed",
                    GsonBuilder().serializeSpecialFloatingPointValues().create()
                        .toJson(uploadFeed.uploadFeed, CommunityUploadFeed::class.java)
                )
                put("update_time", uploadFeed.updateTime)
                put("draft_type", uploadFeed.draftType)
                put("uid", uploadFeed.userId)
            }
            // With CONFLICT_REPLACE, a row that clashes on a unique key overwrites the existing
            // row instead of failing.
            db.insert("draft", SQLiteDatabase.CONFLICT_REPLACE, contentValues)
        }
    }

    /**
     * "12" gives 12f. Null, blank, or any string that does not parse as a number gives 0f.
     */
    private fun parseFloatOrZero(s: String?): Float {
        return s?.toFloatOrNull() ?: 0f
    }

    /**
     * Builds a map keyed by image path from a JSON array of text-picture entries. It returns null
     * for null or empty input, an empty array, or invalid JSON (which is logged). Version 0
     * entries are converted, version 1 entries are parsed directly, and other versions or
     * non-object elements are skipped. If two entries share a path, the later one wins, and the
     * map can end up empty.
     */
    private fun parseTextPicMap(textPicInfo: String?): Map<String, TextPicData>? {
        if (textPicInfo.isNullOrEmpty()) {
            return null
        }
        try {
            val coverArray = JSONArray(textPicInfo)
            if (coverArray.length() <= 0) {
                return null
            }
            val map = LinkedHashMap<String, TextPicData>()
            for (i in 0 until coverArray.length()) {
                val obj = coverArray.optJSONObject(i) ?: continue
                when (obj.optInt("version")) {
                    0 -> {
                        val oldData = JsonUtils.getGson().fromJson(obj.toString(), TextPicDataVersion0::class.java)

                        var bgFromCategory: Long = 0L
                        var bgFromColor: String? = null
                        // A built-in background stores its id as the category. A custom one stores
                        // its rect path in the colour field instead.
                        if (oldData.background != null) {
                            // 取背景id
                            if (!oldData.background.isCustomBackground) {
                                bgFromCategory = oldData.background.id
                            } else {
                                bgFromColor = oldData.background.backgroundRectPath
                            }
                        }

                        // A colorHex of "FF0000" becomes "#FF0000".
                        val textColor = if (oldData.textColor != null) {
                            "#" + oldData.textColor.colorHex
                        } else {
                            null
                        }

                        // Every ratio other than RATIO_1_1 is mapped to "9:16".
                        val ratio = if (oldData.ratio == TextPicRatio.RATIO_1_1) {
                            "1:1"
                        } else {
                            "9:16"
                        }

                        val templateId = if (oldData.template != null) {
                            oldData.template.id
                        } else {
                            0L
                        }

                        // Fields that version 0 data does not have get fixed defaults: a {0, 0}
                        // int array, 0 and null.
                        val textPicData = TextPicData(
                            oldData.text,
                            oldData.path,
                            oldData.textScale,
                            intArrayOf(0, 0),
                            ratio,
                            templateId,
                            textColor,
                            0,
                            bgFromCategory,
                            bgFromColor,
                            null
                        )

                        map[textPicData.path] = textPicData
                    }
                    1 -> {
                        val textPicData = JsonUtils.getGson().fromJson(obj.toString(), TextPicData::class.java)
                        map[textPicData.path] = textPicData
                    }
                }
            }
            return map
        } catch (e: JSONException) {
            PugLog.recordThrowable("DraftUtil", e)
        }
        return null
    }

    /**
     * Music is attached only when musicId > 0.
     */
    private fun buildMusicEntity(createFeedBean: CreateFeedBean): MusicItemEntity? {
        if (createFeedBean.musicId > 0) {
            val entity = MusicItemEntity()
            entity.materialId = createFeedBean.musicId
            entity.source = createFeedBean.musicSource
            entity.name = createFeedBean.musicName
            entity.singer = createFeedBean.musicSinger

            val musicOp = createFeedBean.musicOp
            // start_time, duration and volume are set only when musicOp is non-empty and parses. A
            // parse error leaves the entity's defaults for those fields.
            if (!TextUtils.isEmpty(musicOp)) {
                try {
                    val obj = JSONObject(musicOp)
                    entity.startTime = obj.optLong("start_time")
                    // musicDuration is divided by 1000, so 15000 gives 15.0f.
                    entity.duration = createFeedBean.musicDuration / 1000.0f
                    entity.musicVolume = obj.optInt("volume")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return entity
        }
        return null
    }

    /**
     * Returns null when there are no photos. The photo's text-picture data is looked up by
     * originalPath. Its uri is originalPath, or uploadPath when originalPath is null.
     */
    private fun buildPublishImages(createFeedBean: CreateFeedBean): List<PublishImage>? {
        if (createFeedBean.publishPhotos == null || createFeedBean.publishPhotos.isEmpty()) {
            return null
        }
        val textPicMap = parseTextPicMap(createFeedBean.textPicInfo)

        val publishPhotos = createFeedBean.publishPhotos ?: return null
        val photos = ArrayList<PublishPhotoBean>()
        for (publishPhoto in publishPhotos) {
            // 避免图片uri为空
            if (!publishPhoto.originalPath.isNullOrEmpty() || !publishPhoto.uploadPath.isNullOrEmpty()) {
                photos.add(publishPhoto)
            } else {
                break
            }
        }
        return photos.map { photo ->
            val textPicData = textPicMap?.get(photo.originalPath)
            val uri = photo.originalPath ?: photo.uploadPath

            val uriBean = PhotoInfoBean()
            uriBean.srcPath = uri
            uriBean.processedPath = uri
            uriBean.width = photo.width
            uriBean.height = photo.height

            val tagInfo =
                photo.tagList?.let { TagInfo().apply { list = it } }
            val text = textPicData?.text
            // Only a from value of 10 marks the image as coming from the community.
            val isFromCommunity = createFeedBean.from == 10
            PublishImage(
                uri,
                uriBean,
                tagInfo,
                textPicData,
                text,
                isFromCommunity,
                photo.width,
                photo.height,
                photo.latitudeDouble,
                photo.longitudeDouble,
                photo.shotTime,
                0,
                photo.effectsType,
                photo.effects,
                photo.effects2,
            )
        }
    }

    /**
     * Returns null unless videoPath is non-empty.
     */
    private fun buildPublishVideo(createFeedBean: CreateFeedBean): PublishVideo? {
        var tagInfo: TagInfo? = null
        if (!TextUtils.isEmpty(createFeedBean.videoTag)) {
            // Each tag object must contain "text", "x", "y" and "left". A missing key or malformed
            // JSON throws out of this method.
            val array = JsonUtils.getGson().fromJson(createFeedBean.videoTag, JsonArray::class.java)
            val tagBeans = array.map { element ->
                val bean = TagBean()
                val o = element.asJsonObject
                bean.tagName = o["text"].asString
                bean.x = o["x"].asFloat
                bean.y = o["y"].asFloat
                bean.left = o["left"].asInt
                bean
            }
            tagInfo = TagInfo().apply {
                list = tagBeans
            }
        }

        return if (!createFeedBean.videoPath.isNullOrEmpty()) {
            // If textPicInfo is null or splits into fewer than two parts, magicPhotoInfo is used.
            // Otherwise the second part is used.
            val cameraParams = createFeedBean.textPicInfo?.split(Regex("\b"))
            PublishVideo(
                createFeedBean.videoPath,
                createFeedBean.videoCoverPath,
                0,
                createFeedBean.width.toIntOrNull() ?: 0,
                createFeedBean.height.toIntOrNull() ?: 0,
                createFeedBean.duration.toLongOrNull() ?: 0,
                tagInfo,
                createFeedBean.text,
                0,
                createFeedBean.effectId.toInt(),
                if ((cameraParams?.size ?: 0) < 2) {
                    createFeedBean.magicPhotoInfo
                } else {
                    cameraParams?.getOrNull(1)
                },
                createFeedBean.effects2,
                (createFeedBean.source == "12"),
            )
        } else {
            null
        }
    }

    /**
     * Holds the cached database. It is null until the first getDatabase call.
     */
    private var database: DraftDatabase? = null

    private fun createDatabase(): DraftDatabase {
        return Room.databaseBuilder(
            BaseApplication.getApplication(),
            DraftDatabase::class.java,
            "draft.db"
        ).addCallback(DraftCallback()).build()
    }

    private val lock = ReentrantLock()

    /**
     * Double-checked creation: the field is tested again inside synchronized(lock), so two racing
     * callers build the database only once. The final elvis only turns the nullable field into a
     * non-null return.
     */
    fun getDatabase(): DraftDatabase {
        if (database == null) {
            synchronized(lock) {
                if (database == null) {
                    // 创建草稿数据库
                    database = createDatabase()
                }
            }
        }

        return (database ?: throw NullPointerException(
            "null cannot be cast to non-null type com.renvozo.community.ui.publish.draft.DraftDatabase"
        ))
    }

    private fun buildCachePath(path: String, time: Long): String {
        if (path.startsWith("http")) {
            return path
        }
        if (path.startsWith(draftDir)) {
            return path
        }
        val dotIndexInPath = path.lastIndexOf('.')
        val slaIndexInPath = path.lastIndexOf(File.separator)
        var ext = if (dotIndexInPath > slaIndexInPath && !path.startsWith("content:/")) {
            path.substring(dotIndexInPath)
        } else {
            ""
        }
        return "$draftDir${time}_${FileNameUtils.toFileName(path)}$ext"
    }

    /**
     * Returns at once; the copy and the database write happen on BackgroundExecutor.
     */
    private fun saveFeedInBackground(
        context: Context,
        id: Long = 0L,
        type: Int,
        uploadFeed: CommunityUploadFeed,
        callback: (() -> Unit)? = null
    ) {
        BackgroundExecutor.execute { processAndSaveFeed(uploadFeed, id, type, context, callback) }
    }

    /**
     * All media in one save share the same time prefix, so their cached copies are grouped by that
     * timestamp.
     */
    private fun processAndSaveFeed(uploadFeed: CommunityUploadFeed, id: Long, type: Int, context: Context, callback: (() -> Unit)?) {
        val time = System.currentTimeMillis()

        // 深拷贝
        val feed = UploadFeedConverter.fromJson2(UploadFeedConverter.toJson3(uploadFeed))!!

        // uploadMedias must line up with the media: index 0 is the video and index 1 the cover, or
        // one entry per image in order. A shorter list throws IndexOutOfBoundsException. The
        // uploadPath of each rewritten entry is cleared.
        if (feed.isVideo) {
            feed.video?.uri?.let {
                feed.video?.uri = cacheMediaPath(context, it, time)
                feed.uploadMedias[0].localPath = feed.video?.uri
                feed.uploadMedias[0].uploadPath = null
            }
            feed.video?.coverUri?.let {
                feed.video?.coverUri = cacheMediaPath(context, it, time)
                feed.uploadMedias[1].localPath = feed.video?.coverUri!!
                feed.uploadMedias[1].uploadPath = null
            }
        } else {
            feed.imageList?.forEachIndexed { index, image ->
                image.uri = cacheMediaPath(context, image.uri, time)
                feed.uploadMedias[index].localPath = image.uri
                feed.uploadMedias[index].uploadPath = null
            }
        }
        // 将 feed 持久化
        lock.withLock {
            // An existing id with type 0 updates that draft through saveDraft. Everything else
            // goes through createDraft. For example, saveDraftWithCallback with draftId 42
            // updates, and with draftId 0 creates.
            if (id > 0 && type == 0) {
                getDatabase().draftDao().saveDraft(id, type, feed)
            } else {
                getDatabase().draftDao().createDraft(id, type, feed)
            }
        }

        // The callback runs on the main thread only after the database write has finished.
        runOnMainThread {
            callback?.invoke()
        }
    }

    /**
     * The returned id is the current time, and it is used as the draft id. It is returned before
     * the background write finishes, so the row may not exist yet.
     */
    fun saveDraft(context: Context, uploadFeed: CommunityUploadFeed): Long {
        val time = System.currentTimeMillis()
        saveFeedInBackground(context, time, 1, uploadFeed)
        return time
    }

    fun saveDraftWithCallback(context: Context, uploadFeed: CommunityUploadFeed, draftId: Long, callback: (() -> Unit)?) {
        saveFeedInBackground(context, draftId, 0, uploadFeed, callback)
    }

    /**
     * This and the following methods run on the caller's thread, holding the same lock as the
     * background saves.
     */
    fun updateDraftFeed(id: Long, type: Int, uploadFeed: CommunityUploadFeed) {
        lock.withLock {
            getDatabase().draftDao().saveDraft(id, type, uploadFeed)
        }
    }

    fun updateDraftFeedStatus(id: Long, type: Int, uploadFeed: CommunityUploadFeed, updateTime: Boolean) {
        lock.withLock {
            getDatabase().draftDao().updateDraft(id, type, uploadFeed, updateTime)
        }
    }

    fun deleteDraft(id: Long) {
        lock.withLock {
            getDatabase().draftDao().deleteDraftById(id)
        }
    }

    fun insertDraft(draftEntity: Draft) {
        lock.withLock {
            getDatabase().draftDao().insertDraft(draftEntity)
        }
    }

    fun updateDraft(draftEntity: Draft) {
        lock.withLock {
            getDatabase().draftDao().updateDrafts(draftEntity)
        }
    }
}
