/*
 * Holds one private message as parsed from the server and as stored in the local database. A bean
 * read through greenDAO gets a DaoSession through __setDaoSession, and getText_link_params then
 * fetches the message's links on its first call when none were received. A bean built from server
 * JSON carries its links directly and has no session. Equality follows message_id once the server
 * has assigned one and falls back to object identity before that; hashCode follows the same rule
 * so the two stay consistent.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;

import java.util.List;

/**
 * One private message as the server sends it and CHAT_MSG_BEAN keeps it (localId is the row id).
 */
public class ChatMsgBean extends BaseBean {
    private Long message_id;
    private Long receiver_id;
    private Long sender_id;
    private int flow_type;
    private int type;
    private String text;
    private String pic_url;
    private String width;
    private String height;
    private String scheme;
    private Long create_time;
    private Integer status;
    /**
     * Kept apart from message_id because message_id can be null before the server has assigned
     * one, while the local row still needs its own key.
     */
    private Long localId;
    private int message_code;
    private ChatMsgExtraBean ext_info;
    /** the @-user and topic links of the text; stored with the message id as their parent id */
    private List<TextLinkParam> text_link_params;

    /** Used to resolve relations */
    private transient DaoSession daoSession;
    /** Set on rows read from the local database rather than the server; never stored. */
    private transient boolean isLocalData;

    public ChatMsgBean() {
    }

    /**
     * Fills every stored column in declared order. text_link_params and daoSession stay null and
     * isLocalData stays false, so the links are loaded only later, on demand.
     */
    public ChatMsgBean(Long message_id, Long receiver_id, Long sender_id, int flow_type, int type, String text, String pic_url, String width, String height, String scheme, Long create_time, Integer status, Long localId, int message_code, ChatMsgExtraBean ext_info) {
        this.message_id = message_id;
        this.receiver_id = receiver_id;
        this.sender_id = sender_id;
        this.flow_type = flow_type;
        this.type = type;
        this.text = text;
        this.pic_url = pic_url;
        this.width = width;
        this.height = height;
        this.scheme = scheme;
        this.create_time = create_time;
        this.status = status;
        this.localId = localId;
        this.message_code = message_code;
        this.ext_info = ext_info;
    }

    public Long getMessage_id() {
        return message_id;
    }

    public void setMessage_id(Long message_id) {
        this.message_id = message_id;
    }

    public Long getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(Long receiver_id) {
        this.receiver_id = receiver_id;
    }

    public Long getSender_id() {
        return sender_id;
    }

    public void setSender_id(Long sender_id) {
        this.sender_id = sender_id;
    }

    public int getFlow_type() {
        return flow_type;
    }

    public void setFlow_type(int flow_type) {
        this.flow_type = flow_type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPic_url() {
        return pic_url;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public Long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Long create_time) {
        this.create_time = create_time;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public int getMessage_code() {
        return message_code;
    }

    public void setMessage_code(int message_code) {
        this.message_code = message_code;
    }

    public ChatMsgExtraBean getExt_info() {
        return ext_info;
    }

    public void setExt_info(ChatMsgExtraBean ext_info) {
        this.ext_info = ext_info;
    }

    /** The links of the text: as received, or else those stored for this message. */
    public List<TextLinkParam> getText_link_params() {
        // All three conditions must hold for the database to be read. Any non-null result, even an
        // empty list, is kept and the database is not read again, so links stored later stay
        // unseen until setText_link_params(null) clears the field. A null message_id skips the
        // lookup and returns null.
        if (text_link_params == null && daoSession != null && message_id != null) {
            // The parent id is the decimal text of message_id; for example, 1024 is looked up as
            // "1024".
            text_link_params = daoSession.getTextLinkParamDao().queryByParentFeedId4(String.valueOf(message_id));
        }
        return text_link_params;
    }

    public void setText_link_params(List<TextLinkParam> text_link_params) {
        this.text_link_params = text_link_params;
    }

    /** called by the DAO when the bean is loaded or stored */
    public void __setDaoSession(DaoSession daoSession) {
        // Until this is called, getText_link_params returns only what was set on the bean. Passing
        // null detaches the bean again.
        this.daoSession = daoSession;
    }

    public boolean isLocalData() {
        return isLocalData;
    }

    public void setLocalData(boolean localData) {
        // The field is transient, so Gson neither writes it nor reads it, and it starts false on
        // every parsed bean.
        isLocalData = localData;
    }

    /** The chat screen's list finds a message by this: the same server message, once sent; else the bean itself. */
    @Override
    public boolean equals(Object o) {
        // If either side has no message id, the two beans are compared by reference, so two unsent
        // beans with the same text are different. A bean with id 7 equals any other ChatMsgBean
        // with id 7, whatever its text or status.
        if (message_id == null || !(o instanceof ChatMsgBean) || ((ChatMsgBean) o).message_id == null) {
            return this == o;
        }
        return message_id.equals(((ChatMsgBean) o).message_id);
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, and an id-less bean hashes by identity to match its
        // reference comparison. The hash changes when setMessage_id gives the bean an id, so a
        // bean held in a HashSet or used as a HashMap key must be removed before that call and
        // re-added after it.
        return message_id == null ? System.identityHashCode(this) : message_id.hashCode();
    }
}
