package com.renvozo.mtcommunity.common.bean;

import com.google.gson.Gson;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * The extra counts of a shared-topic message (how many feeds the topic has, how often it was
 * viewed), kept as JSON text in the EXT_INFO column of CHAT_MSG_BEAN.
 */
public class ChatMsgExtraBean extends BaseBean {
    private long feed_count;
    private long display_view_count;

    public long getFeed_count() {
        return feed_count;
    }

    public long getDisplay_view_count() {
        return display_view_count;
    }

    /** JSON text in the table, the bean in the entity */
    public static class ChatMsgExtraConverter implements PropertyConverter<ChatMsgExtraBean, String> {
        private static final Gson GSON = new Gson();

        @Override
        public ChatMsgExtraBean convertToEntityProperty(String databaseValue) {
            if (databaseValue == null || databaseValue.isEmpty()) {
                return null;
            }
            return GSON.fromJson(databaseValue, ChatMsgExtraBean.class);
        }

        @Override
        public String convertToDatabaseValue(ChatMsgExtraBean entityProperty) {
            return GSON.toJson(entityProperty);
        }
    }
}
