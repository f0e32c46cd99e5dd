/*
 * Pairs the user who collected a feed with the folder it went into. Gson parses both from the JSON
 * keys user and favorites, and both cross a Parcel as nested parcelables. The class has getters
 * only, so its values come from parsing or from the Parcel.
 */
package com.renvozo.mtcommunity.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

/**
 * One entry of a feed's favorites trend: a user who put the feed into one of their folders.
 */
public class FavoritesTrendsBean extends BaseBean implements Parcelable {
    @SerializedName("user")
    private UserBean userBean;
    @SerializedName("favorites")
    private FavoritesBean favoritesBean;

    public static final Creator<FavoritesTrendsBean> CREATOR = new Creator<FavoritesTrendsBean>() {
        @Override
        public FavoritesTrendsBean createFromParcel(Parcel in) {
            return new FavoritesTrendsBean(in);
        }

        @Override
        public FavoritesTrendsBean[] newArray(int size) {
            return new FavoritesTrendsBean[size];
        }
    };

    public FavoritesTrendsBean() {
    }

    /**
     * Reads the user, then the folder, the same order writeToParcel writes them. Each class loader
     * lets the nested object be rebuilt, and a null written on one side reads back as null.
     */
    protected FavoritesTrendsBean(Parcel in) {
        userBean = in.readParcelable(UserBean.class.getClassLoader());
        favoritesBean = in.readParcelable(FavoritesBean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(userBean, flags);
        dest.writeParcelable(favoritesBean, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public UserBean getUserBean() {
        return userBean;
    }

    public FavoritesBean getFavoritesBean() {
        return favoritesBean;
    }
}
