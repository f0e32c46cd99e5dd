/*
 * Reads a beauty-effect JSON file from the app assets when the object is constructed. It stores a
 * version, a config path, blur and face-colour values, and a map of face entries keyed by face_id.
 * getInstance keeps the object only if parsing set a version, so a load that fails is returned
 * uncached and the next call tries again. Each asset path is built by putting the same directory
 * prefix in front of a file name taken from the JSON.
 */
package app.beauty.material

import app.assets.AssetReader
import com.renvozo.video.material.beatuy.BeatuyFaceBean
import com.renvozo.pug.core.PugLog
import java.io.IOException
import org.json.JSONObject

class BeatuyMaterial {

    companion object {
        private var instance: BeatuyMaterial? = null

        @Synchronized
        fun getInstance(): BeatuyMaterial? {

            if (instance == null) {
                val material = BeatuyMaterial()
                // If version is still null, the IOException branch ran. The object is returned to
                // this caller but not stored, so the next call builds a new one and reads the
                // asset again.
                if (material.version == null) {
                    return material
                }
                instance = material
            }

            return instance
        }
    }


    private val tag = "BeatuyMaterial"

    /**
     * 资源版本号
     */
    var version: String? = null
        private set

    var configPath: String? = null
        private set

    /**
     * Filled only by the constructor loop, one entry per face_list element.
     */
    private val faceMap = mutableMapOf<Int, BeatuyFaceBean>()

    var blurValue = 0
        private set

    var faceColorValue = 0
        private set

    /**
     * Returns the live backing map, so callers that change it change this instance's faces.
     */
    val faces:MutableMap<Int, BeatuyFaceBean>
    get() = faceMap


    init {

        try {

            val path: String = "MelteNor/video_edit_beatuy/" + "video_edit_beatuy.json"

            val jsonText = AssetReader.readAsset(path)

            PugLog.recordLevel4Format(tag, "BeatuyMaterial date -> " + jsonText)

            var jsonObj = JSONObject(jsonText)

            var index = 0

            version = jsonObj.getString("beatuy_version")

            configPath = "MelteNor/video_edit_beatuy/" + jsonObj.getString("beatuy_config")

            blurValue = jsonObj.getInt("beatuy_blur_value")

            faceColorValue = jsonObj.getInt("beatuy_facecolor_value")


            val faceJSONArray = jsonObj.getJSONArray("face_list")

            val faceListCount = faceJSONArray.length()

            while (index < faceListCount) {

                var jObj = faceJSONArray[index] as JSONObject

                val faceId = jObj.getInt("face_id")
                val resourceFaceId = jObj.getInt("face_id")
                val name = jObj.getString("face_name")
                val cnName = jObj.getString("face_cn_name")
                val configPath = "MelteNor/video_edit_beatuy/" + jObj.getString("configPath")
                val savePath = "MelteNor/video_edit_beatuy/" + jObj.getString("configuration")

                val faceBean = BeatuyFaceBean(
                        resourceFaceId,
                        name,
                        cnName,
                        configPath,
                        savePath)

                // If two entries share a face_id, the later one replaces the earlier one in the
                // map.
                faceMap[faceId] = faceBean

                index++

            }

        } catch (e: IOException) {

            // Only IOException is handled here. A JSONException from a missing key or a malformed
            // file leaves the constructor uncaught.
            e.printStackTrace()
        }
    }
}
