/*
 * Uploads bitmaps as one JSON batch over OkHttp. uploadBitmaps hands the list to
 * BackgroundExecutor, where prepareUpload encodes each bitmap as Base64 into an UploadItem, builds
 * the target URL and switches to the activity's UI thread to call uploadMedia. uploadMedia needs a
 * non-empty DistinguishHelper.traceId and serializes the request with the shared Gson. It adds
 * trace and SharedState headers, then enqueues an asynchronous POST. The response is parsed as
 * ErrorResponse and given to the caller's SuccessCallback.
 */
package community

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.text.TextUtils
import app.async.BackgroundExecutor
import app.bitmap.BitmapUtil
import app.callback4.SuccessCallback
import app.shared.SharedState
import app.upload2.ErrorResponse
import app.upload2.ThumbFormat
import app.upload2.UploadItem
import app.upload2.UploadRequest
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder
import com.renvozo.meitupic.modularembellish.commen.DistinguishHelper
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.pug.core.PugLog
import material.config.MaterialUrls
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException

class CutoutApi : BaseApi() {

    val tag = "CutoutApi"

    companion object {
        /**
         * Content type for the serialized UploadRequest body, parsed once and reused for every
         * call.
         */
        private val JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8")


        private fun  prepareUpload(bitmaps: List<Bitmap?>, context: Activity,api: CutoutApi) {
            val image = UploadRequest()
            // One ThumbFormat instance is shared by every item in the batch.
            val obtain = ThumbFormat()
            val size = bitmaps.size
            // One UploadItem per list entry, in list order, so item i comes from bitmaps[i]; null
            // entries go to BitmapUtil as they are.
            for (i in 0 until size) {
                val uploadItem = UploadItem()
                uploadItem.setFormat(obtain)
                uploadItem.setName(BitmapUtil.toBase64(bitmaps[i], 100))
                image.items.add(uploadItem)
            }
            val url = MaterialUrls.getCollectUrl() + "?api_key=YOUR_API_KEY&api_secret=YOUR_API_SECRET"
            // uploadMedia enqueues the network call rather than running it, so only the request
            // setup happens on the UI thread.
            context.runOnUiThread {
                api.uploadMedia(url, image,  object :SuccessCallback{
                    override fun onSuccess(`object`: Any) {

                    }
                } )
            }
        }


    }

    fun uploadMedia(url: String, uploadRequest: UploadRequest,callback: SuccessCallback) {
        // Without a trace id nothing is sent and the callback is never called; the id is required
        // for the Traceid header below.
        if (TextUtils.isEmpty(DistinguishHelper.traceId)) {
            return
        }
        val client = OkHttpClient()
        val body: String = GsonHolder.get().toJson(uploadRequest)
        PugLog.recordLevel1Format(tag, "body:$body")
        // the query string carries the API credentials, so only the path is logged
        PugLog.recordLevel1Format(tag, "url:${url.substringBefore('?')}")
        val requestBody: RequestBody? = RequestBody.create(JSON_MEDIA_TYPE, body)
        PugLog.recordLevel1Format(tag,
            "Traceid:" + DistinguishHelper.traceId + "  frontOrBack" + SharedState.limit + "   picSource：" + SharedState.count)
        val request: Request = Request.Builder()
            .url(url)
            .header("Traceid", DistinguishHelper.traceId)
            .header("osType", "android")
            .header("frontOrBack", SharedState.limit.toString() + "")
            .header("picSource", SharedState.count.toString() + "")
            .post(requestBody)
            .build()
        // OkHttp runs both callbacks on its own worker thread, not the UI thread, so
        // callback.onSuccess must switch threads before it touches views.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                PugLog.recordLevel4Format(
                    this@CutoutApi.tag,
                    "onFailure e= " + e.message
                )
            }

            override fun onResponse(call: Call, response: Response) {
                // A response without a body ends quietly; any HTTP status that has a body goes
                // through the same parsing.
                val body: ResponseBody? = response.body()
                if (null != body) {
                    try {
                        // body.string() reads and consumes the whole body. If reading or parsing
                        // throws, the catch below drops the exception and the callback is not
                        // called.
                        val faceUploadBean: ErrorResponse? = GsonHolder.get().fromJson(
                            body.string(),
                            ErrorResponse::class.java
                        )
                        PugLog.recordLevel1Format(this@CutoutApi.tag, "faceUploadBean = " + faceUploadBean?.toString())
                        callback.onSuccess(faceUploadBean)
                    } catch (e: Exception) {

                    }
                }
            }
        })
    }


    @SuppressLint("HashMapInitialCapacity")
    fun uploadBitmaps (
        activity: Activity,
        bitmaps: List<Bitmap?>,

    ) {
        // An empty list returns before any background work is scheduled.
        if (bitmaps.size <= 0) {
            return
        }
        // Captured explicitly because prepareUpload is a companion function and has no CutoutApi
        // receiver of its own.
        val api = this@CutoutApi
        BackgroundExecutor.execute(Runnable { prepareUpload(bitmaps, activity,api) })
    }

}
