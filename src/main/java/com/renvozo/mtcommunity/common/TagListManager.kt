/*
 * Holds the tag list for one source id and keyword and starts its request with load, which sends a
 * tag-detail request. TagListResponseCallback writes into this manager's internal tags, loading
 * flag and presenter callback. It posts that work through the shared main-thread handler.
 */
package com.renvozo.mtcommunity.common

import android.os.Handler
import android.os.Looper
import api.requests.TagApi
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import java.util.ArrayList

/**
 * 标签详情管理器
 */
class TagListManager private constructor(sourceId: Long, keyword: String?,
                                         callback: BaseFeedPresenter.PresenterCallback<TagBean>) {

    private var keyword: String = ""
    internal var callback: BaseFeedPresenter.PresenterCallback<TagBean>? = null

    private val tagApiRequest = TagApi()

    private var sourceId: Long = 0

    internal val tags = ArrayList<TagBean>()

    /**
     * 是否正在加载中
     */
    internal var loading = false

    init {
        this.callback = callback
        this.sourceId = sourceId
        // A null keyword is sent as an empty string.
        this.keyword = keyword?:""
    }

    /**
     * Both callbacks are built after the init block, so they see callback, sourceId and keyword
     * already set.
     */
    private val tagDetailCallback = TagDetailResponseCallback(this)

    private val tagResponseCallback: TagListResponseCallback =
        TagListResponseCallback(this)

    /**
     * 根据参数请求数据
     */
    fun load() {
        tagApiRequest.loadTagDetail(sourceId, keyword, tagDetailCallback)
    }

    companion object TagListManagerCompanion {
        /**
         * TagListResponseCallback uses this handler to move list updates and failure handling onto
         * the main thread.
         */
        internal val mainHandler = Handler(Looper.getMainLooper())

        fun create(sourceId: Long, keyword: String?,
                   callback: BaseFeedPresenter.PresenterCallback<TagBean>): TagListManager {
            return TagListManager(sourceId, keyword, callback)
        }
    }


    internal fun handleFailure(responseBean: ResponseBean?) {
        if (responseBean != null && responseBean.isNetworkError) {
        }
    }
}
