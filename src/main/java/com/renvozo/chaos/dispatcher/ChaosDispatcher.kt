/*
 * Picks the URL a video cache proxy should download for one source by consulting a dispatch table.
 * The caller enters through dispatch(). It reads the stored dispatch state for the file key and
 * then does one of four things: falls back to a stored or source URL, runs requestDispatch (cached
 * JSON or a network fetch), runs retryDispatch (renew first, then fetch), or returns the item
 * unchanged. Fetched tables are parsed and stored by handleDispatchResponse. resolvePlayUrl turns
 * the table into a concrete URL and records it as the last download URL. All methods share the
 * mutable fields sourceUrl, dispatchUrl, dispatchBean, urlSelector and urlPrefixIndex. A 403
 * answer triggers renewal through the callback supplied by ChaosConfig.
 */
package com.renvozo.chaos.dispatcher

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import cache.SourceListener
import com.danikula.videocache.BitrateNotFoundException
import com.danikula.videocache.ProxyCacheException
import com.danikula.videocache.lib3.GsonFactory
import com.danikula.videocache.lib3.OkHttpClientHolder
import com.danikula.videocache.lib3.UrlUtils
import com.danikula.videocache.lib3.db.DispatchResultEntity
import com.danikula.videocache.lib3.db.UrlDownloadEntity
import com.renvozo.chaos.ChaosConfig
import com.renvozo.chaos.dispatcher.bean.DispatchBean
import com.renvozo.chaos.dispatcher.bean.FileBean
import com.renvozo.chaos.dispatcher.bean.RenewRequest
import com.renvozo.chaos.dispatcher.strategy.StrategyFactory
import app.callback3.OkHttpSourceFactory
import app.callback3.SourceFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import dispatch.quality.QualityDispatcher
import app.trace.ProxyEventListener
import util.ChaosLog
import com.renvozo.chaos.ChaosUtils
import app.videocache.VideoCacheStore
import java.io.IOException

/**
 * Holds the dispatch state for a single constructor URL; every private method reads and rewrites
 * the same fields, so their call order matters.
 */
class ChaosDispatcher(
    val context: Context,
    url: String,
) {
    /**
     * Keeps the constructor value even after renewals rewrite sourceUrl and dispatchUrl.
     */
    private val originUrl: String = url

    /** 调度时的URL */
    var dispatchUrl: String? = null
        /**
         * Written only by updateSourceUrl, and only when the parsed URL has a url query parameter;
         * otherwise it keeps its previous value, which starts as null.
         */
        private set

    /** 调度最终结果 */
    private var dispatchBean: DispatchBean? = null
    /**
     * Built from dispatchBean.urls, either lazily in requestDispatch or afresh each time
     * handleDispatchResponse parses a table with a non-empty url list; while it is null, package
     * selection yields -1 and the public error/result hooks fall back.
     */
    private var urlSelector: QualityDispatcher? = null

    /** 播放的是哪个套餐组 */
    private var urlPrefixIndex: Int = 0

    /** 视频源 */
    private var sourceUrl: String = url
    private var cacheProxy: SourceListener? = null
    /**
     * One shared client for every dispatch and renewal request made by requestDispatch,
     * renewDispatch and retryDispatch.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClientHolder.getClient()
    }

    /**
     * Handed to ChaosConfig.initialize at the start of each requestDispatch call.
     */
    private val httpProvider: SourceFactory by lazy {
        OkHttpSourceFactory(context, null)
    }

    init {
        // Splits the constructor URL at once, so sourceUrl (and dispatchUrl, if a url query
        // parameter exists) are ready before dispatch() computes the file key.
        updateSourceUrl(url)
    }

    /**
     * 检查 bitrate & codec 是否在调度表中
     */
    @Throws(BitrateNotFoundException::class)
    private fun checkBitrate(url: String, listener: ProxyEventListener?, bean: FileBean) {
        // A bitrate of 0 skips all checks and leaves optimalFile as it is.
        if (bean.bitrate == 0) {
            //使用默认
            return
        }
        // Without a loaded table nothing is checked and nothing is thrown.
        val dispatch = dispatchBean
        if (dispatch != null) {
            val strategyProvider = StrategyFactory.getStrategy()
            val strategySupport = StrategyFactory.getStrategySupport()
            val files = dispatch.files
            // -1 asks the strategy to choose optimalFile from device level, network environment
            // and per-URL extra parameters; this branch never throws.
            if (bean.bitrate == -1) {
                //参数
                val deviceLevel = strategySupport.getDeviceLevel()
                val networkEnv = strategySupport.getNetworkEnv()
                val extraParams = strategySupport.getExtraParams(url)
                dispatch.optimalFile = strategyProvider.getBestFileBean(networkEnv, extraParams, deviceLevel, files)
            } else {
                //校验指定的码率out索引文件是否存在
                var isExist = false
                // An explicit bitrate must match a file on both codec and bitrate; a request whose
                // codec is null can never match, so it always ends in the exception below.
                if (files != null && files.isNotEmpty()) {
                    for (file in files) {
                        if (bean.codec != null && bean.codec == file.codec && bean.bitrate == file.bitrate) {
                            isExist = true
                            break
                        }
                    }
                }
                if (!isExist) {
                    listener?.onBitrateFileError("${bean.bitrate}")
                    // Clearing the table means the next requestDispatch reloads it from the stored
                    // JSON or from the network.
                    dispatchBean = null
                    throw BitrateNotFoundException(bean.filename)
                }
            }

            //变更通知
            val optimalFile = dispatch.optimalFile
            if (optimalFile != null) {
                listener?.onBitrateChange(optimalFile.codec, "${optimalFile.bitrate}")
            }
        }
    }

    /**
     * 返回播放URL
     */
    @Throws(BitrateNotFoundException::class)
    private fun resolvePlayUrl(bean: DispatchBean, item: DispatchItem, forbiddenState: Boolean): String {
        // The file key is sourceUrl with its first segment stripped. When a last download URL is
        // stored, the branches #1 to #5 below either return or throw, and the package/prefix logic
        // after them is never reached.
        val fileName = UrlUtils.stripFirstSegment(sourceUrl)
        val urlBeans = bean.urls
        val files = bean.files

        // 寻找播放地址，来源有三：
        // 1 套餐prefix+filename
        // 2 套餐backupUrl
        // 3 上次下载地址
        val lastDownloadUrl: String? = VideoCacheStore.getLastDownloadUrl(context, fileName)
        // Reset so that only the prefix path further down can report a chosen file; every last-URL
        // branch returns with it null.
        item.fileBean = null
        ChaosLog.d("FileName:$fileName getPlayUrl lastUrl:$lastDownloadUrl ,urlPrefixIndex:$urlPrefixIndex")

        if (lastDownloadUrl != null && lastDownloadUrl.isNotEmpty()) {
            val lastSource = UrlUtils.stripFirstSegment(lastDownloadUrl)
            // The two sources match when both URLs are equal after the first segment is stripped,
            // even if their hosts differ.
            if (lastSource == fileName) {
                //有上次的下载地址且源相同：
                // 1 使用调度结果的sourceUrl
                // 2 尝试从套餐中取相同文件的地址
                // 3 使用上次的地址
                ChaosLog.d("Current Source Url:$sourceUrl , will replace to new Source Url:${dispatchBean?.sourceUrl}")
                // This reads the field instead of the parameter, but both callers pass the current
                // dispatchBean, so the two are the same object.
                val bestPlayableUrl = dispatchBean?.sourceUrl
                if (bestPlayableUrl != null) {
                    val newDownloadEntity = UrlDownloadEntity(fileName, bestPlayableUrl)
                    VideoCacheStore.saveLastDownloadUrl(context, newDownloadEntity)
                    ChaosLog.d("#1 Dispatch Url Result: newUrl:$bestPlayableUrl")
                    return bestPlayableUrl
                }
                // Looks for a package whose url, with its first segment stripped, equals the last
                // source.
                if (!urlBeans.isNullOrEmpty()) {
                    for (urlBean in urlBeans) {
                        val portUrl = urlBean.url
                        if (portUrl != null && UrlUtils.stripFirstSegment(portUrl) == lastSource) {
                            VideoCacheStore.saveLastDownloadUrl(context, UrlDownloadEntity(fileName, portUrl))
                            ChaosLog.d("#2 Dispatch Url Result: newUrl:$portUrl")
                            return portUrl
                        }
                    }
                }

                // 使用上次地址
                ChaosLog.d("#3 use last url $lastDownloadUrl")
                // Returned without being saved again, because it is already the stored value.
                return lastDownloadUrl
            }

            //源发生了变化：
            // 1 尝试files中包含上次文件名的地址
            // 2 尝试从套餐中取相同文件的地址
            if (!files.isNullOrEmpty()) {
                for (fileBean in files) {
                    val filename = fileBean.filename
                    if (filename != null && filename.trim().contains(lastSource)) {
                        val newUrl = lastDownloadUrl.substring(0, lastDownloadUrl.indexOf(lastSource)) + filename.trim()
                        VideoCacheStore.saveLastDownloadUrl(context, UrlDownloadEntity(fileName, newUrl))
                        ChaosLog.d("#4 Dispatch Url Result: newUrl:$newUrl")
                        return newUrl
                    }
                }
            }
            if (!urlBeans.isNullOrEmpty()) {
                for (urlBean in urlBeans) {
                    val portUrl = urlBean.url
                    if (portUrl != null && UrlUtils.stripFirstSegment(portUrl) == lastSource) {
                        VideoCacheStore.saveLastDownloadUrl(context, UrlDownloadEntity(fileName, portUrl))
                        ChaosLog.d("#5 Dispatch Url Result: newUrl:$portUrl")
                        return portUrl
                    }
                }
            }

            // Propagates out through requestDispatch or retryDispatch and then out of dispatch().
            throw BitrateNotFoundException("url was changed")
        }

        var customUrlPrefix: String? = null
        var customTempUrl: String? = null
        // The range check also covers -1, which is set when no selector exists.
        if ((urlPrefixIndex > -1) && urlBeans != null && urlBeans.isNotEmpty() && urlPrefixIndex < urlBeans.size) {
            customUrlPrefix = urlBeans[urlPrefixIndex].url_prefix
            customTempUrl = urlBeans[urlPrefixIndex].url
        }
        //为空时,默认拼接异常，兜底一下
        if (customUrlPrefix == null || forbiddenState) {
            val parse = Uri.parse(sourceUrl)
            customUrlPrefix = "http://${parse.host}/"

            if (customTempUrl != null && forbiddenState) {
                //转发状态下需要用前缀资源地址
                val fileName2 = UrlUtils.stripFirstSegment(customTempUrl)
                val indexOfSuffix = customTempUrl.indexOf("?")
                customTempUrl = if (indexOfSuffix == -1) {
                    "$customUrlPrefix$fileName2"
                } else {
                    customUrlPrefix + fileName2 + customTempUrl.substring(indexOfSuffix)
                }
            }
        }

        //没有前缀时使用源地址
        if (customUrlPrefix == null) {
            VideoCacheStore.saveLastDownloadUrl(context, UrlDownloadEntity(fileName, sourceUrl))
            VideoCacheStore.saveDispatchState2(context, fileName, 3)
            ChaosLog.w("Dispatch Url Result: No Prefix. Use source url:$sourceUrl")
            return sourceUrl
        }

        // With no file list, the package url (possibly rebuilt above) wins; otherwise the code
        // falls back to sourceUrl and state 3, which the next dispatch() treats as needing no
        // dispatch.
        if (files == null) {
            if (customTempUrl != null) {
                VideoCacheStore.saveLastDownloadUrl(context, UrlDownloadEntity(fileName, customTempUrl))
                ChaosLog.w("Dispatch Url Result: Use backupUrl:$customTempUrl")
                return customTempUrl
            }
            VideoCacheStore.saveLastDownloadUrl(context, UrlDownloadEntity(fileName, sourceUrl))
            VideoCacheStore.saveDispatchState2(context, fileName, 3)
            ChaosLog.w("Dispatch Url Result: No backupUrl. Use source url:$sourceUrl")
            return sourceUrl
        }

        // The strategy's optimalFile is kept only if 1080p is allowed or the file is not 1080, and
        // only if it has a non-empty filename.
        var targetFileName: String? = null
        var matchFile: FileBean? = bean.optimalFile
        if (matchFile != null) {
            val filename = matchFile.filename
            //满足低版本的过滤条件 || 满足强制过滤1080的开关
            if ((ChaosConfig.support1080P || matchFile.resolution != 1080) && filename != null && filename.isNotEmpty()) {
                targetFileName = filename
            } else {
                matchFile = null
            }
        }
        // The loop keeps overwriting its choice, so the last eligible file wins. For example, with
        // resolutions [720, 480, 1080] and 1080p disabled, 720 is taken, then replaced by 480, and
        // 1080 is skipped, so 480 is chosen.
        if (targetFileName == null) {
            // 取最后一个可用的文件
            for (fileBean in files) {
                val filename = fileBean.filename
                if ((ChaosConfig.support1080P || fileBean.resolution != 1080) && filename != null && filename.isNotEmpty()) {
                    targetFileName = filename
                    matchFile = fileBean
                }
            }
        }
        // Stays null when no file passed the filter, including when optimalFile was rejected and
        // no listed file qualified.
        item.fileBean = matchFile

        val newTargetUrl: String
        if (targetFileName != null) {
            // Prefix and filename are joined directly, with no separator added, so the prefix must
            // supply the trailing slash.
            newTargetUrl = customUrlPrefix + targetFileName
            VideoCacheStore.saveLastDownloadUrl(context, UrlDownloadEntity(fileName, newTargetUrl))
        } else {
            //找不到就用上面准备的backupUrl或者原视频源
            newTargetUrl = customTempUrl ?: sourceUrl
            VideoCacheStore.saveLastDownloadUrl(context, UrlDownloadEntity(fileName, newTargetUrl))
            // State 3 is stored only when the fallback is the raw source, not when it is a package
            // url.
            if (newTargetUrl == sourceUrl) {
                VideoCacheStore.saveDispatchState2(context, fileName, 3)
            }
        }

        ChaosLog.d("Dispatch Url Result: Use newUrl:$newTargetUrl")
        return newTargetUrl
    }

    @Throws(BitrateNotFoundException::class)
    private fun requestDispatch(listener: ProxyEventListener?, bitrateBean: FileBean, item: DispatchItem): DispatchItem {
        // Loads the cached table, builds the selector, optionally renews, fetches from the network
        // when needed, checks the bitrate and resolves the URL. Any path that does not end with a
        // table falls back to sourceUrl with state 3.
        val start = System.currentTimeMillis()
        val fileName = UrlUtils.stripFirstSegment(sourceUrl)
        ChaosConfig.initialize(context, httpProvider)
        // If this is null (no url query parameter and no renewal), even a table loaded from cache
        // is ignored and the source fallback at the end is used.
        var resultUrl: String? = dispatchUrl
        //本地协议文件
        if (dispatchBean == null) {
            val resultEntity: DispatchResultEntity? = VideoCacheStore.getDispatchResult2(context, fileName)
            val json = resultEntity?.json
            //载入调度
            if (json != null) {
                try {
                    // A stored sourceUrl in the cached table replaces this.sourceUrl, so
                    // resolvePlayUrl may compute a different file key than the fileName used here.
                    dispatchBean = DispatchBean.parse(JSONObject(json), sourceUrl)
                    dispatchBean?.sourceUrl?.run {
                        sourceUrl = this
                    }
                    ChaosLog.d("Read dispatch cache Result:" + dispatchBean + " , sourceUrl:" + sourceUrl)
                    setDispatchInfo(listener, 3, (System.currentTimeMillis() - start).toInt())
                    VideoCacheStore.saveDispatchState2(context, fileName, 2)
                } catch (th: Throwable) {
                    // A parse failure only logs; dispatchBean stays null, so the network path
                    // below runs.
                    if (ChaosLog.isEnabled()) ChaosLog.e("DispatchBean.parse fail.", th)
                }
            }
        }

        if (urlSelector == null) {
            val urls = dispatchBean?.urls
            if (urls != null && urls.isNotEmpty()) {
                urlSelector = QualityDispatcher(urls)
            }
        }

        // When the selector reports its flag, a 403 renewal is requested; its URL replaces
        // resultUrl and may be null. renewDispatchUrl also updates sourceUrl and dispatchUrl.
        val renewState = urlSelector?.consumeTopQualityFlag() ?: false
        if (renewState) {
            resultUrl = renewDispatchUrl(403, sourceUrl, createDispatchCallback(sourceUrl))
        }

        if (resultUrl != null) {
            //联网调度
            if (dispatchBean == null || renewState) {
                var retry: Boolean
                var index = 0
                // 调度失败时最多请求2次
                do {
                    retry = false
                    try {
                        val request = Request.Builder().url(resultUrl).get().build()
                        val response: Response = httpClient.newCall(request).execute()
                        val resultCode = response.code()
                        ChaosLog.d("File $fileName Dispatch ResultCode:$resultCode")
                        // Any non-200 answer is closed and reported with code 2 before the 403
                        // branch runs.
                        if (resultCode != 200) {
                            response.close()
                            setDispatchInfo(listener, 2, (System.currentTimeMillis() - start).toInt())
                        }

                        if (resultCode == 200) {
                            handleDispatchResponse(listener, start, response, fileName, sourceUrl)
                        } else if (resultCode == 403) {
                            // Renews and, on success, fetches the renewed URL inside that call. A
                            // retry still requests the same resultUrl.
                            renewDispatch(listener, start, originUrl, fileName, sourceUrl)
                            if (dispatchBean == null) {
                                retry = true
                            }
                        }
                    } catch (th: IOException) {
                        ChaosLog.e("File $fileName get dispatch result fail. ", th)
                        retry = true
                    }
                    if (retry) {
                        index++
                    }
                } while (retry && index < 2)

                //校验指定的码率out索引文件是否存在
                if (dispatchUrl != null) {
                    // Checks against dispatchUrl, which a renewal may have changed; this can throw
                    // BitrateNotFoundException out of dispatch().
                    checkBitrate(dispatchUrl!!, listener, bitrateBean)
                }
            }

            val currentBean = dispatchBean
            if (currentBean != null) {
                //选择套餐索引
                urlPrefixIndex = urlSelector?.select(item) ?: -1
                //优化播放URL
                item.url = resolvePlayUrl(currentBean, item, renewState)
                return item
            }
        }

        ChaosLog.d("fileName:$fileName setLast Download url:$sourceUrl")
        // Reached when no dispatch URL exists or no table could be obtained; state 3 makes later
        // dispatch() calls skip dispatching.
        VideoCacheStore.saveLastDownloadUrl(context, UrlDownloadEntity(fileName, sourceUrl))
        VideoCacheStore.saveDispatchState2(context, fileName, 3)
        return DispatchItem(sourceUrl)
    }

    private fun renewDispatch(listener: ProxyEventListener?, start: Long, url: String, fileName: String, current: String) {
        //终止转发
        notifyProxyEnd(listener)

        // onForbidden is reported first. The callback then receives the shielded current URL with
        // status 403; any exception it throws leaves requestUrl null, and nothing further is done.
        var requestUrl: String? = null
        try {
            requestUrl = createDispatchCallback(current)?.let { callBack: DispatchCallback ->
                callBack.renew(RenewRequest((current.let { url: String -> ChaosUtils.shield(url) })), 403)?.getUrl()
            }
        } catch (th: Throwable) {
            // 回调异常时不再续期
        }
        if (requestUrl != null) {
            // A renewed URL rewrites sourceUrl and dispatchUrl before it is requested, so later
            // key computations use the new source.
            updateSourceUrl(requestUrl)
        }
        if (TextUtils.isEmpty(requestUrl)) {
            return
        }
        try {
            val request = Request.Builder().url(requestUrl!!).get().build()
            val response: Response = httpClient.newCall(request).execute()
            val resultCode = response.code()
            // Only a 200 answer changes the table; other codes are closed and IOExceptions are
            // ignored.
            if (resultCode == 200) {
                handleDispatchResponse(listener, start, response, fileName, current)
            } else {
                response.close()
            }
        } catch (th: IOException) {
            // 续期请求失败时忽略
        }
    }

    @Throws(IOException::class)
    private fun handleDispatchResponse(listener: ProxyEventListener?, start: Long, response: Response, fileName: String, current: String) {
        // Reading the body consumes it. The JSON needs at least one key: its first key goes to
        // DispatchBean.parse together with the whole body, and an empty object changes nothing.
        val it: String? = response.body()?.string()
        if (it != null) {
            try {
                val resultUrl = JSONObject(it)
                val iterator: MutableIterator<String> = resultUrl.keys()
                if (iterator.hasNext()) {
                    val str: String = iterator.next()
                    dispatchBean = DispatchBean.parse(it, str)
                    // Replaces the stored result and sets state 2, so the next dispatch() goes
                    // through requestDispatch and reads this cache.
                    VideoCacheStore.deleteDispatchResult2(context, fileName)
                    VideoCacheStore.saveDispatchState2(context, fileName, 2)

                    //保存下次的播放记录
                    dispatchBean?.let { bean ->
                        VideoCacheStore.saveDispatchResult2(context, DispatchResultEntity(fileName, GsonFactory.getGson().toJson(bean), -1))
                        // Code 1 is reported only when parsing produced a table; the stored form
                        // is the Gson serialization of the bean, which requestDispatch later reads
                        // back with DispatchBean.parse.
                        setDispatchInfo(listener, 1, (System.currentTimeMillis() - start).toInt())
                    }

                    ChaosLog.d("$fileName new dispatch result:$dispatchBean ")
                    if (dispatchBean?.urls?.isNotEmpty() == true) {
                        urlSelector = QualityDispatcher(dispatchBean!!.urls)
                    }
                }
            } catch (e: Throwable) {
                if (ChaosLog.isEnabled()) ChaosLog.e("handleDispatch fail", e)
                // Reports code 2 for malformed JSON or any parse failure.
                setDispatchInfo(listener, 2, (System.currentTimeMillis() - start).toInt())
            }
        }
    }

    /**
     * 重试调度
     */
    @Throws(BitrateNotFoundException::class)
    private fun retryDispatch(listener: ProxyEventListener?, item: DispatchItem): DispatchItem {
        // The key is taken before renewal, so stored results stay under the pre-renewal file name
        // while sourceUrl moves on.
        val fileName = UrlUtils.stripFirstSegment(sourceUrl)
        val requestUrl: String? = renewDispatchUrl(403, sourceUrl, createDispatchCallback(sourceUrl))
        val startTime = System.currentTimeMillis()

        // Without a renewed URL the item comes back untouched: url is sourceUrl, or null when a
        // positive bitrate was requested.
        if (requestUrl != null) {
            var retry: Boolean
            var index = 0
            // 调度失败时最多请求2次
            do {
                retry = false
                try {
                    val request = Request.Builder().url(requestUrl).get().build()
                    val response: Response = httpClient.newCall(request).execute()
                    val resultCode = response.code()

                    if (resultCode != 200) {
                        response.close()
                        setDispatchInfo(listener, 2, (System.currentTimeMillis() - startTime).toInt())
                    }

                    if (resultCode == 200) {
                        handleDispatchResponse(listener, startTime, response, fileName, sourceUrl)
                    } else if (resultCode == 403) {
                        renewDispatch(listener, startTime, originUrl, fileName, sourceUrl)
                        if (dispatchBean == null) {
                            retry = true
                        }
                    }
                } catch (th: IOException) {
                    ChaosLog.e("request dispatch http fail. ", th)
                    retry = true
                }
                if (retry) {
                    index++
                }
            } while (retry && index < 2)

            val data = dispatchBean
            if (data != null) {
                // -1 skips package selection, and forbiddenState true forces the prefix built from
                // the source host.
                urlPrefixIndex = -1
                item.url = resolvePlayUrl(data, item, true)
            }
        }
        return item
    }

    private fun notifyProxyEnd(listener: ProxyEventListener?) {
        listener?.onForbidden()
    }

    /**
     * Renews through the companion helper; only a non-empty result updates sourceUrl and
     * dispatchUrl, and any result, including null, is returned.
     */
    private fun renewDispatchUrl(statusCode: Int, urlForDispatch: String, dispatchCallBack: DispatchCallback?): String? {
        val newDispatchUrl = performRenewRequest(statusCode, urlForDispatch, dispatchCallBack)

        if (newDispatchUrl != null && !TextUtils.isEmpty(newDispatchUrl)) {
            updateSourceUrl(newDispatchUrl)
        }
        return newDispatchUrl
    }

    /**
     * Logs when no listener exists; codes are 1 after a fresh network table, 2 on failure and 3
     * after reading the cached table.
     */
    private fun setDispatchInfo(listener: ProxyEventListener?, code: Int, scheduleTime: Int) {
        if (listener == null) {
            ChaosLog.w("setDispatchInfo $code fail.proxyProcessor is null.")
        }
        listener?.setSchedule(code, scheduleTime)
    }

    /**
     * 取调度地址中的url参数作为视频源，并将https替换为http
     */
    private fun updateSourceUrl(urlForDispatch: String) {
        // dispatchUrl is set only when a url parameter exists; in every case sourceUrl becomes
        // that parameter, or the whole URL, converted to http.
        val playUri = Uri.parse(urlForDispatch)
        val sourceUrl = playUri.getQueryParameter("url")
        if (sourceUrl != null) {
            dispatchUrl = urlForDispatch
        }
        this.sourceUrl = toHttpScheme(sourceUrl ?: urlForDispatch)
        ChaosLog.d("DispatchUrl:$dispatchUrl , source:${this.sourceUrl}")
    }

    private fun toHttpScheme(url: String): String {
        return if (url.startsWith("https:")) "http:" + url.substring(6) else url
    }

    /**
     * 调度入口
     */
    @Throws(ProxyCacheException::class)
    fun dispatch(provider: SourceFactory, listener: ProxyEventListener?, bitrateBean: FileBean, h: SourceListener?): DispatchItem {
        // Computed by updateSourceUrl, so init or a renewal must have produced a non-empty value.
        if (TextUtils.isEmpty(sourceUrl)) {
            throw ProxyCacheException("dispatch fail. source url is null")
        }

        val fileName = UrlUtils.stripFirstSegment(sourceUrl)
        this.cacheProxy = h

        // The stored state and last URL are keyed by the file name computed from sourceUrl before
        // the lock is taken.
        synchronized(this) {
            val dispatchState = VideoCacheStore.getDispatchState2(context, fileName) //fileName为文件的cacheKey
            val lastDownloadUrl = VideoCacheStore.getLastDownloadUrl(context, fileName) //fileName为文件的cacheKey
            // A positive bitrate starts with a null url, so only a resolved table URL fills it;
            // otherwise the source is the default.
            val item = DispatchItem(if (bitrateBean.bitrate > 0) null else sourceUrl)
            ChaosLog.d("fileName:$fileName Dispatch State is:$dispatchState and lastPlayUrl:$lastDownloadUrl ")

            when (dispatchState) {
                //初始状态-依条件立即调度
                0 -> {
                    // Offline, the last URL is returned without changing state; if none exists,
                    // the source is recorded with state 3.
                    if (provider.isOffline()) {
                        ChaosLog.w("No Network.Last Play Url is:$lastDownloadUrl")
                        //无网络 使用上次的下载地址
                        if (lastDownloadUrl != null) {
                            return DispatchItem(lastDownloadUrl)
                        } else {
                            VideoCacheStore.saveLastDownloadUrl(context, UrlDownloadEntity(fileName, sourceUrl))
                            VideoCacheStore.saveDispatchState2(context, fileName, 3)
                            return DispatchItem(sourceUrl)
                        }
                    }

                    return requestDispatch(listener, bitrateBean, item)
                }
                //内存/数据库命中
                2 -> {
                    return requestDispatch(listener, bitrateBean, item)
                }
                //需重新调度
                4 -> {
                    // State 4 renews before fetching instead of first trying the cached table.
                    return retryDispatch(listener, item)
                }
                //无需调度
                3 -> {
                }
                else -> {
                    VideoCacheStore.saveLastDownloadUrl(context, UrlDownloadEntity(fileName, sourceUrl))
                    VideoCacheStore.saveDispatchState2(context, fileName, 3)
                }
            }

            return item
        }
    }

    fun getBitrateIndex(item: DispatchItem?, timeout: Int): Int {
        // Delegates to the selector's onError with the item's index and timeout; -1 when either
        // item or selector is missing.
        return if (item != null && urlSelector != null) urlSelector!!.onError(item.index, timeout) else -1
    }

    fun isDispatchValid(dispatchResult: DispatchItem, netTime: Int, contentSize: Long): Boolean {
        // True when there is no selector; false only when the selector's onResult returns false.
        return urlSelector?.onResult(dispatchResult.index, netTime, contentSize) != false
    }

    companion object {
        /**
         * Looks up a callback for the given tag from ChaosConfig's factory; a null tag yields null
         * without consulting the factory.
         */
        @JvmStatic
        fun createDispatchCallback(tag: String?): DispatchCallback? {
            return if (tag != null) ChaosConfig.getDispatchCallbackFactory().getCallback(tag) else null
        }

        /**
         * Without a callback it logs and returns null. Otherwise it sends the shielded source URL
         * with the status code and returns the URL of the renewal answer, or null.
         */
        @JvmStatic
        fun performRenewRequest(statusCode: Int, sourceUrl: String, dispatchCallBack: DispatchCallback?): String? {
            val callback = dispatchCallBack
            if (callback == null) {
                if (ChaosLog.isEnabled()) {
                    ChaosLog.w("--------- performRenewRequest fail.dispatchCallBack is null.")
                }
                return null
            }
            val request = RenewRequest(ChaosUtils.shield(sourceUrl))
            return callback.renew(request, statusCode)?.getUrl()
        }
    }
}
