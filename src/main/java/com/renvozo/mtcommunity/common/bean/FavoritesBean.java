/*
 * Holds a favorites folder as Gson parses it from server JSON and carries it across a Parcel
 * between screens. Three fields take other JSON keys through @SerializedName, so the Java names
 * differ from the wire names. The Parcel form writes all eight fields, with the owner as a nested
 * UserBean. The cover list and the owner may each be null and come back null.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.util.List;

/**
 * A favorites folder: its owner, name and description, whether it is private (status 1), how
 * many feeds it holds and the covers of its newest feeds.
 */
public class FavoritesBean extends BaseBean implements Parcelable {
    private long id;
    private String name;
    @SerializedName("description")
    private String desc;
    /** 1: private, only its owner sees it */
    @SerializedName("private")
    private int status;
    /**
     * The JSON key count is the number of feeds in the folder. Because the field is a primitive,
     * it stays 0 when the key is absent.
     */
    @SerializedName("count")
    private int feedCount;
    private List<String> thumbs;
    private UserBean user;
    private long create_time;

    public static final Creator<FavoritesBean> CREATOR = new Creator<FavoritesBean>() {
        @Override
        public FavoritesBean createFromParcel(Parcel in) {
            return new FavoritesBean(in);
        }

        @Override
        public FavoritesBean[] newArray(int size) {
            return new FavoritesBean[size];
        }
    };

    public FavoritesBean() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, name, desc, status, feedCount, thumbs,
     * user, create_time. A new field must go at the same place in both methods.
     */
    protected FavoritesBean(Parcel in) {
        id = in.readLong();
        name = in.readString();
        desc = in.readString();
        status = in.readInt();
        feedCount = in.readInt();
        // A null list written by writeStringList reads back as null, not as an empty list.
        thumbs = in.createStringArrayList();
        // The UserBean class loader is passed so the nested parcelable can be rebuilt. A null user
        // written by writeParcelable reads back as null.
        user = in.readParcelable(UserBean.class.getClassLoader());
        create_time = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeInt(status);
        dest.writeInt(feedCount);
        dest.writeStringList(thumbs);
        dest.writeParcelable(user, flags);
        dest.writeLong(create_time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFeedCount() {
        return feedCount;
    }

    public void setFeedCount(int feedCount) {
        this.feedCount = feedCount;
    }

    public List<String> getThumbs() {
        return thumbs;
    }

    public void setThumbs(List<String> thumbs) {
        this.thumbs = thumbs;
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    /**
     * create_time has a getter but no setter, so it is filled only by Gson or by the Parcel
     * constructor.
     */
    public long getCreate_time() {
        return create_time;
    }
}
