/*
 * Holds a location that a landmark points to: a numeric id, a separate string real id, name,
 * coordinates, counts, city, address and an out-of-range flag. Identity for equals and hashCode
 * rests on the string real id, not on location_id.
 */
package com.renvozo.mtcommunity.common.bean;

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.util.Objects;

public class LocationBean extends BaseBean {

  private long location_id;//位置id
  private String real_location_id;//真实的位置id
  private String name;//地标位置名称
  private float lng;//经度
  private float lat;//纬度
  private int unlock_count;//参与人数
  private int feed_count;//地标动态数目

  private String city;//地标所在城市

  private int out_of_range;//标明地标位置是否超出范围，1 为超出

  private String address;//周边位置地址信息

  @Override
  public boolean equals(Object obj) {
    if(obj instanceof LocationBean) {
      LocationBean other = (LocationBean) obj;
      // Two locations match when they are the same object, when their real ids are the same
      // reference (both null included), or when a non-null real id equals the other's; otherwise
      // BaseBean's equals decides.
      if(this == other || getRealLocationId() == other.getRealLocationId()){
        return true;
      }
      if(real_location_id != null && real_location_id.equals(other.getRealLocationId())) {
        return true;
      }
    }
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    // Hashes only real_location_id, giving 0 when it is null, so equal real ids always share a
    // hash.
    return Objects.hashCode(real_location_id);
  }

  /**
   * Leaves city, address and out_of_range unset.
   */
  public LocationBean(long location_id, String real_location_id, String name,
                      float lng, float lat, int unlock_count, int feed_count) {
    this.location_id = location_id;
    this.real_location_id = real_location_id;
    this.name = name;
    this.lng = lng;
    this.lat = lat;
    this.unlock_count = unlock_count;
    this.feed_count = feed_count;
  }

  public LocationBean() {
  }

  public long getLocation_id() {
    return location_id;
  }

  public void setLocation_id(long location_id) {
    this.location_id = location_id;
  }

  /**
   * Same field as getReal_location_id; both accessor pairs read and write real_location_id.
   */
  public String getRealLocationId() { return real_location_id;  }

  public void setRealLocationId(String placeId) { this.real_location_id = placeId;  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public float getLng() {
    return lng;
  }

  public void setLng(float lng) {
    this.lng = lng;
  }

  public float getLat() {
    return lat;
  }

  public void setLat(float lat) {
    this.lat = lat;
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

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public boolean isOut_of_range() {
    // Only the value 1 means out of range; 0 or any other number reads as false.
    return out_of_range == 1;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getReal_location_id() {
    return real_location_id;
  }

  public void setReal_location_id(String real_location_id) {
    this.real_location_id = real_location_id;
  }

}
