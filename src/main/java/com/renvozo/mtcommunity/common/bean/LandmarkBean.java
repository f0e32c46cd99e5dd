/*
 * Holds one landmark record: its identity, display texts and images, city grouping, lock and count
 * figures, plus ad and tracking extras that come with it. As a database entity it gets a
 * DaoSession through __setDaoSession. The lazy getters need that session: location is loaded by
 * location_id and the text link params by landmark_id. The delete, refresh and update calls need
 * it too; without it the getters return null and those calls throw. It can travel between Android
 * components as a Parcelable, but only the sixteen fields set by the full constructor are written
 * and read back. Two beans count as the same landmark when their landmark_id matches.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.business.ads.core.bean.AllReportInfoBean;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.database.greendao.DaoSession;
import com.renvozo.mtcommunity.common.database.greendao.LandmarkBeanDao;

import java.util.List;

import org.greenrobot.greendao.DaoException;

public class LandmarkBean extends BaseBean implements Parcelable {

  /** 普通地标 */
  public static final int TYPE_NORMAL_LANDMARK = 1;
  /** 城市地标项 */
  public static final int TYPE_CITY_LANDMARK = 2;

  /** 锁定状态值 */
  public static final int LOCK = 0;

  /** UI 展示类型 1: 普通类型， 2：四宫格类型 */
  public static final int UI_TYPE_FOUR_ITEM = 2;

  /** 普通地标默认的类型值 1 */
  public static final int UT_TYPE_NORMAL = 1;

  /**
   * Sole input to equals and hashCode, and the parent key used by the text link param query.
   */
  private long landmark_id;//地标id

  /**
   * Foreign key for the to-one location; getLocation compares it with location__resolvedKey to
   * decide whether to reload, and setLocation overwrites it.
   */
  private long location_id;//位置id
  private String name;//名称
  private String desc;//地标描述

  private int type;//地标类型，用于标识分类（城市，普通地标）
  private int ui_type;//ui类型

  private String cover_url;//地标封面图
  private String background_url;//地标背景图

  private long city_landmark_id;//城市地标id
  private String city_landmark_name;//城市地标名称

  /**
  锁定状态
   */
  private int lock_status;
  private int landmark_count;//参与总人数
  private int unlock_count;//未锁定人数
  private int feed_count;//地标动态数
  private long cover_feed_id;//封面动态id
  private long background_feed_id;//地标背景图动态id

  /* 前端显示的角标 */
  private String corner_mark;

  /**
   * This field and those below it, like corner_mark above, are left out of both constructors and
   * of the Parcel, so a bean rebuilt from a Parcel has them null or 0.
   */
  private String ad_type_txt;

  private AllReportInfoBean report;//上报参数

  /**
   * Null means not loaded yet; getText_link_params fills it from the DAO, and
   * resetText_link_params sets it back to null to force a new query.
   */
  private List<TextLinkParam> text_link_params;//关键字跳转信息

  private TrackingBean tracking;

  private int is_business_ad;

  private String impression_id;

  private LocationBean location;

  /** Used to resolve relations */
  private transient DaoSession daoSession;

  /** Used for active entity operations. */
  private transient LandmarkBeanDao myDao;

  /**
   * The location_id value that location was last resolved for, by a DAO load or by setLocation;
   * null means it was never resolved that way.
   */
  private transient Long location__resolvedKey;

  /**
   * Sets the same sixteen fields that writeToParcel writes; the ad, tracking and relation fields
   * stay at their defaults.
   */
  public LandmarkBean(long landmark_id, long location_id, String name, String desc,
                      int type, int ui_type, String cover_url, String background_url,
                      long city_landmark_id, String city_landmark_name, int lock_status,
                      int landmark_count, int unlock_count, int feed_count,
                      long cover_feed_id, long background_feed_id) {
    this.landmark_id = landmark_id;
    this.location_id = location_id;
    this.name = name;
    this.desc = desc;
    this.type = type;
    this.ui_type = ui_type;
    this.cover_url = cover_url;
    this.background_url = background_url;
    this.city_landmark_id = city_landmark_id;
    this.city_landmark_name = city_landmark_name;
    this.lock_status = lock_status;
    this.landmark_count = landmark_count;
    this.unlock_count = unlock_count;
    this.feed_count = feed_count;
    this.cover_feed_id = cover_feed_id;
    this.background_feed_id = background_feed_id;
  }

  public LandmarkBean() {
  }

  public long getLandmark_id() {
    return landmark_id;
  }

  public void setLandmark_id(long landmark_id) {
    this.landmark_id = landmark_id;
  }

  public long getLocation_id() {
    return this.location_id;
  }

  public void setLocation_id(long location_id) {
    this.location_id = location_id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getUi_type() {
    return ui_type;
  }

  public void setUi_type(int ui_type) {
    this.ui_type = ui_type;
  }

  public String getCover_url() {
    return cover_url;
  }

  public void setCover_url(String cover_url) {
    this.cover_url = cover_url;
  }

  public String getBackground_url() {
    return background_url;
  }

  public void setBackground_url(String background_url) {
    this.background_url = background_url;
  }

  public long getCity_landmark_id() {
    return city_landmark_id;
  }

  public void setCity_landmark_id(long city_landmark_id) {
    this.city_landmark_id = city_landmark_id;
  }

  public String getCity_landmark_name() {
    return city_landmark_name;
  }

  public void setCity_landmark_name(String city_landmark_name) {
    this.city_landmark_name = city_landmark_name;
  }

  public int getLock_status() {
    return lock_status;
  }

  public void setLock_status(int lock_status) {
    this.lock_status = lock_status;
  }

  public int getLandmark_count() {
    return landmark_count;
  }

  public void setLandmark_count(int landmark_count) {
    this.landmark_count = landmark_count;
  }

  public int getUnlock_count() {
    return unlock_count;
  }

  public void setUnlock_count(int unlock_count) {
    this.unlock_count = unlock_count;
  }

  public int getFeed_count() {
    return feed_count;
  }

  public void setFeed_count(int feed_count) {
    this.feed_count = feed_count;
  }

  public long getCover_feed_id() {
    return cover_feed_id;
  }

  public void setCover_feed_id(long cover_feed_id) {
    this.cover_feed_id = cover_feed_id;
  }

  public long getBackground_feed_id() {
    return background_feed_id;
  }

  public void setBackground_feed_id(long background_feed_id) {
    this.background_feed_id = background_feed_id;
  }

  public String getCorner_mark() {
    return corner_mark;
  }

  public void setCorner_mark(String corner_mark) {
    this.corner_mark = corner_mark;
  }

  public String getAd_type_txt() {
    return ad_type_txt;
  }

  public void setAd_type_txt(String ad_type_txt) {
    this.ad_type_txt = ad_type_txt;
  }

  public AllReportInfoBean getReport() {
    return report;
  }

  public void setReport(AllReportInfoBean report) {
    this.report = report;
  }

  public TrackingBean getTracking() {
    return tracking;
  }

  public void setTracking(TrackingBean tracking) {
    this.tracking = tracking;
  }

  public int getIs_business_ad() {
    return is_business_ad;
  }

  public void setIs_business_ad(int is_business_ad) {
    this.is_business_ad = is_business_ad;
  }

  public String getImpression_id() {
    return impression_id;
  }

  public void setImpression_id(String impression_id) {
    this.impression_id = impression_id;
  }

  /**
  * To-one relationship, resolved on first access.
  */
  public LocationBean getLocation() {
    // A location that was filled in directly, without any load or setLocation call, is returned
    // without checking it against the current location_id.
    if (location != null && location__resolvedKey == null) {
      return location;
    }
    long __key = this.location_id;
    // A load runs when nothing was resolved yet or location_id has changed since; for example,
    // resolved for 5 and then setLocation_id(7) makes the next call load key 7. If no row is
    // found, null is cached with the key, so later calls skip the query until location_id changes
    // again.
    if (location__resolvedKey == null || !location__resolvedKey.equals(__key)) {
      final DaoSession daoSession = this.daoSession;
      // Detached from a session, this returns null rather than a cached location that belongs to
      // an older key.
      if (daoSession == null) {
        return null;
      }
      // The query runs outside the lock; only the pair of assignments is synchronized, so location
      // and its resolved key change together.
      LocationBean locationNew = daoSession.getLocationBeanDao().load(__key);
      synchronized (this) {
        location = locationNew;
        location__resolvedKey = __key;
      }
    }
    return location;
  }

  /** called by internal mechanisms, do not call yourself. */
  public void setLocation(LocationBean location) {
    // Null is rejected with DaoException, leaving location, location_id and the resolved key
    // unchanged.
    if (location == null) {
      throw new DaoException(
          "To-one property 'location_id' has not-null constraint; cannot set to-one to null");
    }
    synchronized (this) {
      this.location = location;
      // location_id follows the given object, and marking it resolved keeps the next getLocation
      // from querying again.
      location_id = location.getLocation_id();
      location__resolvedKey = location_id;
    }
  }

  /**
  * To-many relationship, resolved on first access (and after reset).
  */
  public List<TextLinkParam> getText_link_params() {
    // A list already present, even an empty one, is returned without a query; only null triggers a
    // load.
    if (text_link_params == null) {
      final DaoSession daoSession = this.daoSession;
      if (daoSession == null) {
        return null;
      }
      // Children are looked up by the landmark id turned into a string; for example, landmark_id
      // 42 queries with "42".
      List<TextLinkParam> text_link_paramsNew = daoSession.getTextLinkParamDao().queryByParentFeedId3(String.valueOf(landmark_id));
      synchronized (this) {
        // Checked again under the lock so that when two threads load at once, the first list
        // stored wins and both callers return that same list.
        if(text_link_params == null) {
          text_link_params = text_link_paramsNew;
        }
      }
    }
    return text_link_params;
  }

  /** Resets a to-many relationship, making the next get call to query for a fresh result. */
  public synchronized void resetText_link_params() {
    text_link_params = null;
  }

  /**
   * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
   * Entity must attached to an entity context.
   */
  public void delete() {
    // myDao is set only by __setDaoSession with a non-null session, so delete, refresh and update
    // all throw on a bean that was constructed and never attached.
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
    this.daoSession = daoSession;
    // Passing null detaches the bean: both the relation getters and the entity calls lose their
    // DAO.
    myDao = daoSession != null ? daoSession.getLandmarkBeanDao() : null;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof LandmarkBean) {
      LandmarkBean other = (LandmarkBean) obj;
      // Only landmark_id is compared, so beans that differ in every other field are still equal.
      return other.getLandmark_id() == landmark_id;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Keeps the low 32 bits of the id, consistent with equals; for example, ids 1 and 4294967297
    // both hash to 1.
    return (int) (landmark_id);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order here must match the reads in the Parcel constructor field for field, since a
    // Parcel holds values by position only.
    dest.writeLong(this.landmark_id);
    dest.writeLong(this.location_id);
    dest.writeString(this.name);
    dest.writeString(this.desc);
    dest.writeInt(this.type);
    dest.writeInt(this.ui_type);
    dest.writeString(this.cover_url);
    dest.writeString(this.background_url);
    dest.writeLong(this.city_landmark_id);
    dest.writeString(this.city_landmark_name);
    dest.writeInt(this.lock_status);
    dest.writeInt(this.landmark_count);
    dest.writeInt(this.unlock_count);
    dest.writeInt(this.feed_count);
    dest.writeLong(this.cover_feed_id);
    dest.writeLong(this.background_feed_id);
  }

  /**
   * Reads back in the same order as writeToParcel; the fields not written stay null or 0, and no
   * DaoSession is attached.
   */
  protected LandmarkBean(Parcel in) {
    this.landmark_id = in.readLong();
    this.location_id = in.readLong();
    this.name = in.readString();
    this.desc = in.readString();
    this.type = in.readInt();
    this.ui_type = in.readInt();
    this.cover_url = in.readString();
    this.background_url = in.readString();
    this.city_landmark_id = in.readLong();
    this.city_landmark_name = in.readString();
    this.lock_status = in.readInt();
    this.landmark_count = in.readInt();
    this.unlock_count = in.readInt();
    this.feed_count = in.readInt();
    this.cover_feed_id = in.readLong();
    this.background_feed_id = in.readLong();
  }

  /**
   * Lets Android rebuild LandmarkBean objects and arrays from a Parcel through the protected
   * constructor.
   */
  public static final Parcelable.Creator<LandmarkBean> CREATOR = new Parcelable.Creator<LandmarkBean>() {
    @Override
    public LandmarkBean createFromParcel(Parcel source) {
      return new LandmarkBean(source);
    }

    @Override
    public LandmarkBean[] newArray(int size) {
      return new LandmarkBean[size];
    }
  };
}
