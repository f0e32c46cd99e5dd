package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;

/**
 * A private-message conversation: the user it is with, its unread count and its last message.
 */
public class ConversationBean extends BaseBean {
    private Long conversation_id;
    private Integer unread_count;
    private boolean isUnfollowConversation;
    private Long uidChatWith;
    private Long message_id;
    private Long last_message_time;
    /** the user this conversation is with (uidChatWith) */
    private UserBean user;
    /** the newest message (its localId is message_id) */
    private ChatMsgBean last_message;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    public ConversationBean() {
    }

    public ConversationBean(Long conversation_id, Integer unread_count, boolean isUnfollowConversation, Long uidChatWith, Long message_id, Long last_message_time) {
        this.conversation_id = conversation_id;
        this.unread_count = unread_count;
        this.isUnfollowConversation = isUnfollowConversation;
        this.uidChatWith = uidChatWith;
        this.message_id = message_id;
        this.last_message_time = last_message_time;
    }

    public Long getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(Long conversation_id) {
        this.conversation_id = conversation_id;
    }

    public Integer getUnread_count() {
        return unread_count;
    }

    public void setUnread_count(Integer unread_count) {
        this.unread_count = unread_count;
    }

    public boolean getIsUnfollowConversation() {
        return isUnfollowConversation;
    }

    public void setIsUnfollowConversation(boolean isUnfollowConversation) {
        this.isUnfollowConversation = isUnfollowConversation;
    }

    public Long getUidChatWith() {
        return uidChatWith;
    }

    public void setUidChatWith(Long uidChatWith) {
        this.uidChatWith = uidChatWith;
    }

    public Long getMessage_id() {
        return message_id;
    }

    public void setMessage_id(Long message_id) {
        this.message_id = message_id;
    }

    public Long getLast_message_time() {
        return last_message_time;
    }

    public void setLast_message_time(Long last_message_time) {
        this.last_message_time = last_message_time;
    }

    /** The user this conversation is with: as received, or else the stored one of uidChatWith. */
    public UserBean getUser() {
        if (user == null && daoSession != null && uidChatWith != null) {
            user = daoSession.getUserBeanDao().load(uidChatWith);
        }
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
        if (user != null) {
            uidChatWith = user.getUid();
        }
    }

    /** The newest message: as received, or else the stored one of message_id. */
    public ChatMsgBean getLast_message() {
        if (last_message == null && daoSession != null && message_id != null) {
            last_message = daoSession.getChatMsgBeanDao().load(message_id);
        }
        return last_message;
    }

    /** The last message if it is already loaded, without reading the database. */
    public ChatMsgBean peakLast_Message() {
        return last_message;
    }

    public void setLast_message(ChatMsgBean last_message) {
        this.last_message = last_message;
    }

    /** called by the DAO when the bean is loaded or stored */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
