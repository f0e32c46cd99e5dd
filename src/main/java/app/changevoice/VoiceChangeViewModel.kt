/*
 * Fetches a list of voice options and runs a voice-conversion request, and reports each outcome
 * through the public LiveData fields that observers watch. loadVoiceList sends its results to one
 * shared list callback. A non-empty page posts an array of voices, and an empty or failed page
 * posts a list failure. startVoiceChange builds a new callback for each request and binds it to
 * that request's savePath. On success, the Base64 body is decoded and written on a background
 * executor, and then either the path or a download failure is posted. Every update uses postValue,
 * so the fields can be set from network or background threads.
 */
package app.changevoice

import android.util.Base64
import androidx.lifecycle.MutableLiveData
import com.renvozo.app.meitucamera.bean.ChangeVoiceBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import voice.VoiceChangeApi
import app.async.BackgroundExecutor
import app.file.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class VoiceChangeViewModel {
    private val voiceChangeApi = VoiceChangeApi()
    /**
     * Only non-empty arrays are posted here, so observers see null only as the initial state.
     */
    val voicesLiveData = MutableLiveData<Array<ChangeVoiceBean>?>()
    /**
     * Set to true both when the request fails and when the decoded file cannot be written, so
     * observers cannot tell the two apart.
     */
    val downloadFailLiveData = MutableLiveData<Boolean>()
    val listFailLiveData = MutableLiveData<Boolean>()
    val savedPathLiveData = MutableLiveData<String>()

    /**
     * One instance serves every loadVoiceList call.
     */
    private val listCallback: PagerResponseCallback<ChangeVoiceBean> =
        object : PagerResponseCallback<ChangeVoiceBean>() {
            override fun onPageResult(
                response: List<ChangeVoiceBean>?,
                requestAtFirstPage: Boolean, hasNextPage: Boolean,
                hasResponseCache: Boolean
            ) {
                // A page with zero items counts as a failure, and voicesLiveData keeps its
                // previous value.
                if (response == null || response.isEmpty()) {
                    listFailLiveData.postValue(true)
                    return
                }
                voicesLiveData.postValue(response.toTypedArray<ChangeVoiceBean>())
            }

            override fun handleResponseFailure(response: ResponseBean) {
                super.handleResponseFailure(response)
                listFailLiveData.postValue(true)
            }
        }

    /** Each request's file goes to the savePath it was started with. */
    private fun downloadCallback(savePath: String): BaseResponseCallback<String> =
        object : BaseResponseCallback<String>() {
            override fun handleResponseSuccess(
                responseBean: ResponseBean,
                result: String,
                hasResponseCache: Boolean
            ) {
                super.handleResponseSuccess(responseBean, result, hasResponseCache)
                // Decoding and file writing happen off the callback's thread, which is why the
                // results below use postValue.
                BackgroundExecutor.execute {
                    var fos: FileOutputStream? = null
                    var writeFailed = false
                    // The response data is Base64; write the decoded bytes to savePath.
                    try {
                        val bytes: ByteArray = Base64.decode(
                            responseBean.getData().getAsString(),
                            Base64.DEFAULT
                        )
                        // FileOutputStream truncates an existing file at savePath. A missing
                        // parent directory raises FileNotFoundException, an IOException, which
                        // leads to the failure branch.
                        fos = FileOutputStream(File(savePath))
                        fos.write(bytes, 0, bytes.size)
                        fos.flush()
                        fos.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        writeFailed = true
                    } finally {
                        // fos is still null if the stream could not be opened, and then there is
                        // nothing to close.
                        if (fos != null) {
                            try {
                                fos.flush()
                                fos.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // If the write completed and a file exists at savePath, the path is posted,
                    // and otherwise the partial file is removed and a failure is posted.
                    if (!writeFailed && FileUtils.fileExists(savePath)) {
                        savedPathLiveData.postValue(savePath)
                    } else {
                        // Removing the file keeps a truncated or partly written file from being
                        // mistaken for a result.
                        File(savePath).delete()
                        downloadFailLiveData.postValue(true)
                    }
                }
            }

            override fun handleResponseFailure(response: ResponseBean) {
                super.handleResponseFailure(response)
                downloadFailLiveData.postValue(true)
            }
        }

    fun loadVoiceList() {
        voiceChangeApi.fetchVoiceChangeList(listCallback)
    }

    fun startVoiceChange(savePath: String, voicePath: String, vcn: String) {
        // Each call gets its own callback, so several concurrent conversions each write to their
        // own savePath.
        voiceChangeApi.changeVoice(voicePath, vcn, downloadCallback(savePath))
    }
}
