/*
 * Holds a cached file's size, its FileBean and a list of ProxySlice ranges, and converts them to
 * and from JSON. encode writes the slices as one flat array of start and current offset pairs.
 * decode reads that array back two entries at a time and appends a new ProxySlice for each pair to
 * the existing list.
 */
package cache

import com.renvozo.chaos.dispatcher.bean.FileBean
import util.ChaosLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

internal class CacheInfo {

    var fileSize = 0

    var fileBean: FileBean? = null

    /**
     * Null until decode runs; decode always sets it to a list, even when the slice array is
     * missing or malformed.
     */
    var slices: ArrayList<ProxySlice>? = null

    override fun toString(): String {
        return "{fileSize=$fileSize,fileBean=$fileBean}"
    }

    companion object Serializer {

        fun encode(info: CacheInfo): String? {
            val jsonObj = JSONObject()
            try {
                jsonObj.put("fileSize", info.fileSize)
                jsonObj.put("fileBean", info.fileBean?.encode())
                val sliceArray = JSONArray()
                info.slices?.forEach {
                    // Only slices that have advanced are written. For example, (start 0, current
                    // 512) and (start 1024, current 1024) encode as [0,512], and the second slice
                    // is dropped.
                    if (it.currentOffset > it.startOffset) {
                        sliceArray.put(it.startOffset)
                        sliceArray.put(it.currentOffset)
                    }
                }
                jsonObj.put("slices", sliceArray)
                return jsonObj.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
                ChaosLog.logException("CacheInfo json encode", e)
            }
            return null
        }

        fun decode(info: CacheInfo, jsonObject: JSONObject) {
            info.fileSize = jsonObject.optInt("fileSize", 0)

            val fileBeanObject = jsonObject.optJSONObject("fileBean")
            if (fileBeanObject != null) {
                info.fileBean = FileBean.parse(fileBeanObject)
            }

            val sliceArray = jsonObject.optJSONArray("slices")
            if (info.slices == null) {
                info.slices = ArrayList()
            }
            // An odd length means a pair is cut off, so nothing is read and the list keeps
            // whatever it already held.
            if (sliceArray == null || sliceArray.length() == 0 || sliceArray.length() % 2 != 0) {
                if (ChaosLog.isLogEnabled()) {
                    ChaosLog.log("decode failed ! empty json array")
                }
                return
            }
            try {
                var i = 0
                while (i < sliceArray.length()) {
                    val startOff = sliceArray.getInt(i)
                    val nextStartOff = sliceArray.getInt(i + 1)
                    info.slices!!.add(ProxySlice(startOff, nextStartOff))
                    i += 2
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                if (ChaosLog.isLogEnabled()) {
                    ChaosLog.logException("CacheInfo json decode", e)
                }
            }

        }
    }
}
