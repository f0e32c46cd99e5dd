/*
 * Gathers recommended-user exposure beans in a shared set, dropping ones equal to a held bean;
 * clear() reports the set through FeedEventReporter, then empties it.
 */
package analytics.exposure

import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.common.bean.ExposeRecommendUserBean
import com.renvozo.mtcommunity.common.bean.impl.IExposeBean

object ExposeRecommendUserCache {

    private val exposedUsers = mutableSetOf<IExposeBean>()

    fun addUser(bean: ExposeRecommendUserBean): Boolean {
        return exposedUsers.add(bean)
    }

    fun clear() {
        FeedEventReporter.reportUserExposure(exposedUsers)
        exposedUsers.clear()
    }

}
