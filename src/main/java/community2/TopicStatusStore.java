/*
 * Persists an int status for each topic id in the BEAUTY_TEAM_TOPIC preferences, keyed as
 * KEY_TOPIC_STATUS_ plus the id; unset topics read 0. topicList is a shared static list.
 */
package community2;

import com.renvozo.mtcommunity.common.bean.TopicBean;

import java.util.List;

import prefs.PrefsHelper;

public class TopicStatusStore {
    public static List<TopicBean> topicList;

    public static int getTopicStatus(String topicId){
        return PrefsHelper.getInt("BEAUTY_TEAM_TOPIC", "KEY_TOPIC_STATUS_" + topicId, 0);
    }

    public static void setTopicStatus(String topicId, int topicStatus){
        PrefsHelper.putInt("BEAUTY_TEAM_TOPIC", "KEY_TOPIC_STATUS_" + topicId, topicStatus);
    }
}
