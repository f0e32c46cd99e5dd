/*
 * Holds one magazine record with its cover, texts, follower and feed counts, permission flags and
 * an editor, plus list bookkeeping in key, position and dataType. configBean fills that
 * bookkeeping and copies editorId from an attached editor. getEditor then uses editorId to decide
 * whether its cached editor is still current. The bean needs __setDaoSession before getEditor can
 * query or before delete, refresh and update can run. Equality and hashing use magazine_id alone.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.EditorBean;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;
import com.renvozo.mtcommunity.common.database.greendao.MagazineBeanDao;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * 文集bean
 */
public class MagazineBean extends BaseBean {

  /** 普通的列表 */
  public static final int TYPE_NORMAL = 0;
  /** 自己文集的列表 */
  public static final int TYPE_SELF = 1;


  /**
   * Built by configBean as dataType followed by magazine_id, so the same magazine shown under two
   * data types gets two keys.
   */
  private String key;//唯一主键
  private int position;//当前所在列表的位置
  private long dataType;//数据类型

  private long magazine_id;//文集id
  private String name;//文集名称
  private String cover_name_url;//文集封面
  private String desc;//文集简介
  private String cover_url;//封面图
  private int follower_count;//关注人数
  private String follower_name;//关注人名称
  private int feed_count;//文集所有动态总数
  private int is_followed;//是否已关注
  private int can_follow;//是否可关注
  private int can_contribute;//当前用户是否可向此条杂志投稿
  /**
   * Key for the to-one editor; setEditor and configBean copy it from the editor's uid.
   */
  private long editorId;
  private String background_url;//背景图

  /**
   * 0: 普通列表，1: 自己的文集列表
   */
  private int type;

  private EditorBean editor;

  /**
   * Plain list with no DAO relation: getFeeds returns what setFeeds stored, null by default.
   */
  private List<FeedBean> feeds;

  /** Used to resolve relations */
  private transient DaoSession daoSession;

  /** Used for active entity operations. */
  private transient MagazineBeanDao myDao;

  /**
   * Sets every column field; editor and feeds stay null until they are set or loaded.
   */
  public MagazineBean(String key, int position, long dataType, long magazine_id,
                      String name, String cover_name_url, String desc, String cover_url,
                      int follower_count, String follower_name, int feed_count, int is_followed,
                      int can_follow, int can_contribute, long editorId, String background_url,
                      int type) {
    this.key = key;
    this.position = position;
    this.dataType = dataType;
    this.magazine_id = magazine_id;
    this.name = name;
    this.cover_name_url = cover_name_url;
    this.desc = desc;
    this.cover_url = cover_url;
    this.follower_count = follower_count;
    this.follower_name = follower_name;
    this.feed_count = feed_count;
    this.is_followed = is_followed;
    this.can_follow = can_follow;
    this.can_contribute = can_contribute;
    this.editorId = editorId;
    this.background_url = background_url;
    this.type = type;
  }

  public MagazineBean() {
  }


  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public long getDataType() {
    return dataType;
  }

  public void setDataType(long dataType) {
    this.dataType = dataType;
  }

  public long getMagazine_id() {
    return magazine_id;
  }

  public void setMagazine_id(long magazine_id) {
    this.magazine_id = magazine_id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCover_name_url() {
    return cover_name_url;
  }

  public void setCover_name_url(String cover_name_url) {
    this.cover_name_url = cover_name_url;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public String getCover_url() {
    return cover_url;
  }

  public void setCover_url(String cover_url) {
    this.cover_url = cover_url;
  }

  public int getFollower_count() {
    return follower_count;
  }

  public void setFollower_count(int follower_count) {
    this.follower_count = follower_count;
  }

  public String getFollower_name() {
    return follower_name;
  }

  public void setFollower_name(String follower_name) {
    this.follower_name = follower_name;
  }

  public int getFeed_count() {
    return feed_count;
  }

  public void setFeed_count(int feed_count) {
    this.feed_count = feed_count;
  }

  public int getIs_followed() {
    return is_followed;
  }

  public void setIs_followed(int is_followed) {
    this.is_followed = is_followed;
  }

  public int getCan_follow() {
    return can_follow;
  }

  public void setCan_follow(int can_follow) {
    this.can_follow = can_follow;
  }

  public int getCan_contribute() {
    return can_contribute;
  }

  public void setCan_contribute(int can_contribute) {
    this.can_contribute = can_contribute;
  }

  public long getEditorId() {
    return this.editorId;
  }

  public void setEditorId(long editorId) {
    this.editorId = editorId;
  }

  public String getBackground_url() {
    return background_url;
  }

  public void setBackground_url(String background_url) {
    this.background_url = background_url;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  /**
  * To-one relationship, resolved on first access.
  */
  public EditorBean getEditor() {
    // A cached editor is returned while its uid matches editorId. If an earlier load found nothing
    // for the same editorId, the result is null and no query runs until editorId changes.
    if (editor == null || editor.getUid() != this.editorId) {
      long __key = this.editorId;
      // A load is skipped when the last resolved key already equals editorId. Example: the cached
      // editor has uid 4 and editorId is changed to 9; the resolved key is 4, so key 9 is loaded
      // and both editor and the resolved key are replaced.
      if (editor__resolvedKey == null || !editor__resolvedKey.equals(__key)) {
        final DaoSession daoSession = this.daoSession;
        // Without a session the call returns null, even if an editor for an older key is cached.
        if (daoSession == null) {
          return null;
        }
        EditorBean editorNew = daoSession.getEditorBeanDao().load(__key);
        // The query runs unlocked; the lock only makes editor and its resolved key change as a
        // pair.
        synchronized (this) {
          editor = editorNew;
          editor__resolvedKey = __key;
        }
      }
    }
    return editor;
  }

  /** called by internal mechanisms, do not call yourself. */
  public void setEditor(EditorBean editor) {
    // Null is rejected and nothing changes; a valid editor also sets editorId and marks it
    // resolved, so the next getEditor returns it without a query.
    if (editor == null) {
      throw new DaoException(
          "To-one property 'editorId' has not-null constraint; cannot set to-one to null");
    }
    synchronized (this) {
      this.editor = editor;
      editorId = editor.getUid();
      editor__resolvedKey = editorId;
    }
  }

  /**
   * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
   * Entity must attached to an entity context.
   */
  public void delete() {
    // myDao is non-null only after __setDaoSession with a real session, so a freshly constructed
    // bean throws here, as it does in refresh and update.
    if (myDao == null) {
      throw new DaoException("Entity is detached from DAO context");
    }
    myDao.delete(this);
  }

  /**
   * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
   * Entity must attached to an entity context.
   */
  public void refresh() {
    if (myDao == null) {
      throw new DaoException("Entity is detached from DAO context");
    }
    myDao.refresh(this);
  }

  /**
   * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
   * Entity must attached to an entity context.
   */
  public void update() {
    if (myDao == null) {
      throw new DaoException("Entity is detached from DAO context");
    }
    myDao.update(this);
  }

  /**
   * called by internal mechanisms, do not call yourself.
   */
  public void __setDaoSession(DaoSession daoSession) {
    // Null detaches the bean from both the editor lookup and the entity calls.
    this.daoSession = daoSession;
    myDao = daoSession != null ? daoSession.getMagazineBeanDao() : null;
  }

  /**
   * The editorId value the cached editor was last loaded or set for; null until the first load or
   * setEditor.
   */
  private transient Long editor__resolvedKey;

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof MagazineBean) {
      MagazineBean other = (MagazineBean) obj;
      // Only magazine_id counts; key, position and every other field are ignored.
      return other.getMagazine_id() == magazine_id;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Low 32 bits of magazine_id, matching equals.
    return (int) (magazine_id);
  }

  public List<FeedBean> getFeeds() {
    return feeds;
  }

  public void setFeeds(List<FeedBean> feeds) {
    this.feeds = feeds;
  }

  /**
   * Example: dataType 3 and magazine_id 120 give the key "3120". It must run after magazine_id is
   * set, since the key reads it. The editor field is read directly rather than through getEditor,
   * so no database load happens here; when it is null, editorId keeps its old value.
   */
  public static void configBean(MagazineBean bean, long dataType, int position) {
    bean.setDataType(dataType);
    bean.setPosition(position);
    bean.setKey(String.valueOf(dataType) + bean.getMagazine_id());
    EditorBean editorBean = bean.editor;
    if (editorBean != null) {
      bean.setEditorId(editorBean.getUid());
    }
  }
}
