package com.renvozo.meitupic.meltenor.core.baseentities;

import com.google.gson.annotations.SerializedName;

/**
 * One artist album of the sticker category, as the material center's sub category JSON gives it:
 * its sub category id, name and list picture.
 */
public class ArtistAlbumBean {

    @SerializedName("sub_category_id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("pre_pic")
    private String thumbnail;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
