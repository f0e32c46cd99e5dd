package app.community.recommend

import com.renvozo.mtcommunity.common.bean.RecommendUserBean

/**
 * 推荐用户item
 * @property [userId]      推荐用户id
 * @property [recommendUser]  用户数据
 */
class RecommendUserItem(val userId: Long, val recommendUser: RecommendUserBean)
