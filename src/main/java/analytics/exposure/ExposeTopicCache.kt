/*
 * Holds topic exposure beans in a shared set until clear(), which reports them through
 * FeedEventReporter and then empties the set; addTopic ignores the add result.
 */
package analytics.exposure

import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.common.bean.ExposeTopicBean
import com.renvozo.mtcommunity.common.bean.impl.IExposeBean

object ExposeTopicCache {

    private val exposedTopics = mutableSetOf<IExposeBean>()

    fun addTopic(bean: ExposeTopicBean) {
        exposedTopics.add(bean)
    }

    fun clear() {
        FeedEventReporter.reportTopicExposure(exposedTopics)
        exposedTopics.clear()
    }

}
